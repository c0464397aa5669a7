/*
 * Base for the wrappers that hold one JNA COM proxy and expose it through getProxy. The as method
 * converts a wrapper to another repository interface by querying the same COM object for the
 * matching Com interface and wrapping the result. Equality, hash code and string form all delegate
 * to the proxy, so two wrappers of the same class over equal proxies are equal.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.IAttribute;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.IMethod;
import com.syvilia.interop.enterprise.architect.IPackage;
import com.syvilia.interop.enterprise.architect.IParameter;
import com.syvilia.interop.enterprise.architect.IProject;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIAttribute;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIConnector;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIElement;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIMethod;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIPackage;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIParameter;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIProject;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepository;

/**
 * Abstract Proxy Wrapper
 *
 * @param <T>
 *            Type of COM type
 */
public abstract class AbstractProxyWrapper<T extends IUnknown> implements IProxyWrapper<T> {

	/**
	 * Set only by the constructor; this class has no setter, and subclasses reach it through
	 * getProxy.
	 */
	private T proxy;

	public AbstractProxyWrapper(T proxy) {
		this.proxy = proxy;
	}

	public T getProxy() {
		return proxy;
	}

	/**
	 * casting an object to provide the wrapped methods of a derived type for
	 * this object. The returned interface will use the same proxy as this
	 * object.
	 * 
	 * @param interfaceType
	 *            the IRepositoryObject interface that should be derived from
	 *            this object
	 * @return the object as a derived type. Returns null if the object does not
	 *         implement the interface
	 * @throws EAInterfaceException
	 *             the assigned interface type is not supported
	 */
	public <I extends IIdentifiableRepositoryObject> I as(Class<I> interfaceType) throws EAInterfaceException {

		// Each branch follows the same steps: query the proxy for the Com interface that matches
		// the requested type, then wrap a non-null result in the concrete wrapper. For example,
		// as(IElement.class) on a Package wrapper queries ComIElement and returns null if the
		// query yields null.
		if (interfaceType.equals(IAttribute.class)) {
			ComIAttribute comAttribute = getProxy().queryInterface(ComIAttribute.class);
			return comAttribute == null ? null : (I) new Attribute(comAttribute);
		}

		if (interfaceType.equals(IConnector.class)) {
			ComIConnector comConnector = getProxy().queryInterface(ComIConnector.class);
			return comConnector == null ? null : (I) new Connector(comConnector);
		}

		if (interfaceType.equals(IElement.class)) {
			ComIElement comElement = getProxy().queryInterface(ComIElement.class);
			return comElement == null ? null : (I) new Element(comElement);
		}

		if (interfaceType.equals(IMethod.class)) {
			ComIMethod comMethod = getProxy().queryInterface(ComIMethod.class);
			return comMethod == null ? null : (I) new Method(comMethod);
		}

		if (interfaceType.equals(IPackage.class)) {
			ComIPackage comPackage = getProxy().queryInterface(ComIPackage.class);
			return comPackage == null ? null : (I) new Package(comPackage);
		}

		if (interfaceType.equals(IParameter.class)) {
			ComIParameter comParameter = getProxy().queryInterface(ComIParameter.class);
			return comParameter == null ? null : (I) new Parameter(comParameter);
		}

		if (interfaceType.equals(IProject.class)) {
			ComIProject comProject = getProxy().queryInterface(ComIProject.class);
			return comProject == null ? null : (I) new Project(comProject);
		}

		if (interfaceType.equals(IRepository.class)) {
			ComIRepository comRepository = getProxy().queryInterface(ComIRepository.class);
			return comRepository == null ? null : (I) new Repository(comRepository);
		}

		// Any type outside the eight listed, including IIdentifiableRepositoryObject itself, ends
		// here.
		throw new EAInterfaceException("Cannot convert object to " + interfaceType);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		// An exact class match is required, so an Element and a Package over the same COM object
		// are not equal even if their proxies compare equal.
		if (obj.getClass().equals(this.getClass())) {
			@SuppressWarnings("unchecked")
			IProxyWrapper<T> other = (IProxyWrapper<T>) obj;
			return this.getProxy().equals(other.getProxy());
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the proxy, matching equals; with a null proxy this method, equals and
		// toString throw NullPointerException.
		return this.getProxy().hashCode();
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "{ " + proxy.toString() + " }";

	}
}
