/*
 * Adapts a COM parameter proxy to the IParameter interface, reading its name, GUID and object type
 * from the proxy on each call, with nothing cached. The GUID comes from a FactoryReference created
 * per instance, and the object type is mapped by removing "ot" from the proxy's enum name.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IParameter;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIParameter;

public class Parameter extends AbstractProxyWrapper<ComIParameter> implements
		IParameter {

	IFactory factory;

	public Parameter(ComIParameter proxy) {
		super(proxy);

		this.factory = new FactoryReference();
	}

	public String getName() {
		return getProxy().getName();
	}

	@Override
	public IGuid getGuid() {
		String value = getProxy().getElementGUID();
		// Built from the element GUID string that the proxy reports.
		return this.factory.createGuid(value);
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

}
