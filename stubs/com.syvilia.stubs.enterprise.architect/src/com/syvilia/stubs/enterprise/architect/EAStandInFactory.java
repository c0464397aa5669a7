/*
 * Stand-in for Enterprise Architect's COM automation (EA.App / EA.Repository) as
 * FactoryRealisation of com.syvilia.interop.enterprise.architect.jna reaches it:
 * EA is a Windows program and cannot run here. The running EA instances are
 * kept in memory; GUIDs are those of the jna bundle.
 */
package com.syvilia.stubs.enterprise.architect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.IApplication;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.jna.internal.Guid;

/**
 * An {@link IFactory} whose EA instances live in memory, contributed to
 * <code>interop_ea_factory</code> for hosts where FactoryRealisation cannot run.
 */
public class EAStandInFactory implements IFactory {

	/** The running EA instances, as the running object table lists them. */
	static final List<EAStandInRepository> RUNNING = new CopyOnWriteArrayList<>();

	/** Nothing to release: the instances keep running, like EA processes after their COM proxies are disposed. */
	@Override
	public void disposeAll() {
	}

	@Override
	public IGuid createGuid(String value) {
		return new Guid(value);
	}

	@Override
	public IGuid createGuid(String value, boolean checkIsValid) {
		return new Guid(value, checkIsValid);
	}

	@Override
	public IApplication createApplication() throws EAInterfaceException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IApplication fetchApplication() throws EAInterfaceException {
		throw new UnsupportedOperationException();
	}

	/** Starts a new EA instance with no file open. */
	@Override
	public IRepository createRepository() throws EAInterfaceException {
		EAStandInRepository rep = new EAStandInRepository();
		RUNNING.add(rep);
		return rep;
	}

	@Override
	public IRepository fetchRepository(String connectionString) throws EAInterfaceException {
		return fetchRepository(new EAConnectionString(connectionString));
	}

	@Override
	public IRepository fetchOrCreateRepository(String connectionString) throws EAInterfaceException {
		return fetchOrCreateRepository(new EAConnectionString(connectionString));
	}

	/** The running instance whose repository's connection string equals the given one, as FactoryRealisation compares. */
	@Override
	public IRepository fetchRepository(EAConnectionString connectionString) throws EAInterfaceException {
		for (EAStandInRepository rep : RUNNING) {
			if (connectionString.equals(rep.getConnectionString())) {
				return rep;
			}
		}
		throw new EAInterfaceException("No Repository '" + connectionString + "' found in a running instance of EA.App");
	}

	@Override
	public IRepository fetchOrCreateRepository(EAConnectionString connectionString) throws EAInterfaceException {
		try {
			return fetchRepository(connectionString);
		} catch (EAInterfaceException e) {
			// repository not open
		}
		IRepository rep = createRepository();
		rep.openFile(connectionString.getConnectionString());
		return rep;
	}
}
