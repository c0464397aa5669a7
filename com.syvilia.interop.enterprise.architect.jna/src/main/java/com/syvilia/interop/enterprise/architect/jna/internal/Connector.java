/*
 * Wraps a JNA connector proxy and reads its name, its GUID as an IGuid built by the factory field,
 * and its object type mapped onto ObjectType.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIConnector;

public class Connector extends AbstractProxyWrapper<ComIConnector> implements IConnector {
	
	IFactory factory = new FactoryReference();
	
	public Connector(ComIConnector proxy) {
		super(proxy);
	}

	public String getName() {
		return getProxy().getName();
	}

	public IGuid getGuid(){
		String value = getProxy().getConnectorGUID();
		return factory.createGuid(value);
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		// The first ot is stripped from the COM enum's string form and the remainder must name an
		// ObjectType constant exactly; a null type from the proxy throws NullPointerException.
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}
}
