/*
 * Typed view of a repository attribute that reads its GUID and name and can call Update. It
 * inherits getObjectType from ComIRepositoryObject.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface(iid="{00020400-0000-0000-C000-000000000046}")
public interface ComIAttribute extends ComIRepositoryObject {
	@ComProperty
	String getAttributeGUID();
	
	@ComProperty
	String getName();
	
	/**
	 * Invoked by method name, and the COM call's boolean result is returned unchanged.
	 */
	@ComMethod
	boolean Update();
}
