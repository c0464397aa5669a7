/*
 * Wraps a COM repository object whose concrete kind is not yet known, so callers can read its
 * object type and then convert it with as() to the typed interface that ObjectType names;
 * Repository uses it this way for tree selections. The GUID is not read directly but is obtained
 * after converting the object to an identifiable one.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.IUnkownRepositoryObject;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepositoryObject;

public class RepositoryObject extends AbstractProxyWrapper<ComIRepositoryObject> implements
		IUnkownRepositoryObject {

	IFactory factory;

	public RepositoryObject(ComIRepositoryObject proxy) {
		super(proxy);

		this.factory = new FactoryReference();
	}

	@Override
	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

	public IGuid getGuid() {
		try {
			// A failed conversion surfaces as a RuntimeException wrapping the
			// EAInterfaceException, since getGuid declares no checked exception.
			return as(IIdentifiableRepositoryObject.class).getGuid();
		} catch (EAInterfaceException e) {
			// TODO: @JNA introduce throws EaInterfaceException
			throw new RuntimeException("Internal Error", e);
		}
	}

}
