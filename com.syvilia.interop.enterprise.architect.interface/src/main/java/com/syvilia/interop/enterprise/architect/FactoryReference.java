/*
 * Forwards each IFactory call to the factory currently held by Activator.INSTANCE. The factory is
 * looked up again on every call rather than cached, so a realisation registered or removed later
 * takes effect at once. Instances hold no state of their own, and EALink creates a new one for
 * each operation.
 */
package com.syvilia.interop.enterprise.architect;

import com.syvilia.interop.enterprise.architect.internal.Activator;

/**
 * A wrapper which propagates method calls to the underlying
 * {@link IFactory} realisation provided by the {@link Activator}.
 */
public class FactoryReference implements IFactory {
	private static final String ERROR_NOT_PROVIDED = "No EA Interface realisation provided";

	/**
	 * When no realisation is registered this throws an unchecked RuntimeException, so even methods
	 * declaring EAInterfaceException fail this way; EALink.cleanupCall catches Exception to
	 * discard it.
	 */
	private IFactory getFactory() {
		final IFactory eaFactory = Activator.INSTANCE.getEaFactory();
		if (eaFactory == null) {
			throw new RuntimeException(ERROR_NOT_PROVIDED);
		}
		return eaFactory;
	}

	@Override
	public void disposeAll() {
		getFactory().disposeAll();
	}

	/**
	 * Lets callers test for a realisation without triggering the RuntimeException that the
	 * delegating methods throw when none is present.
	 */
	public boolean isRealised() {
		if (Activator.INSTANCE.getEaFactory() != null) {
			return true;
		}
		return false;
	}

	@Override
	public IGuid createGuid(String value) {
		return getFactory().createGuid(value);
	}

	@Override
	public IGuid createGuid(String value, boolean checkIsValid) {
		return getFactory().createGuid(value, checkIsValid);
	}

	@Override
	@Deprecated
	public IApplication createApplication() throws EAInterfaceException {
		return getFactory().createApplication();
	}

	@Override
	public IApplication fetchApplication() throws EAInterfaceException {
		return getFactory().fetchApplication();
	}

	@Override
	public IRepository createRepository() throws EAInterfaceException {
		return getFactory().createRepository();
	}

	@Override
	public IRepository fetchRepository(String connectionString)
			throws EAInterfaceException {
		return getFactory().fetchRepository(connectionString);
	}

	@Override
	public IRepository fetchOrCreateRepository(String connectionString)
			throws EAInterfaceException {
		return getFactory().fetchOrCreateRepository(connectionString);
	}

	@Override
	public IRepository fetchRepository(EAConnectionString connectionString)
			throws EAInterfaceException {
		return getFactory().fetchRepository(connectionString);
	}

	@Override
	public IRepository fetchOrCreateRepository(
			EAConnectionString connectionString) throws EAInterfaceException {
		return getFactory().fetchOrCreateRepository(connectionString);
	}

}
