/*
 * Adapts a COM project proxy to IProject; only the object type is read from the proxy, while the
 * name and GUID accessors return null.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IProject;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIProject;

public class Project extends AbstractProxyWrapper<ComIProject> implements IProject {

	public Project(ComIProject proxy) {
		super(proxy);
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		// The enum name, minus its first "ot", must exactly match an ObjectType constant, or
		// valueOf throws IllegalArgumentException.
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

	public String getName() {
		// TODO Implement me
		return null;
	}

	@Override
	public IGuid getGuid() {
		// TODO Implement me
		return null;
	}

}
