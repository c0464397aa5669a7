/*
 * Typed view of a package with a numeric ID, a GUID, a read-write name, child packages and
 * elements as collections, and Update. Because getPackages returns a ComICollection, nested
 * packages are reached one level per call.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface(iid="{00020400-0000-0000-C000-000000000046}")
public interface ComIPackage extends ComIRepositoryObject {
	/**
	 * Read as a long, the same type as the packageID parameter of ComIRepository.RefreshModelView.
	 */
	@ComProperty
	long getPackageID();
	
	@ComProperty
	String getPackageGUID();
	
	@ComProperty
	String getName();
	
	@ComProperty
	void setName(String value);
	
	@ComProperty
	ComICollection getPackages();
	
	@ComProperty
	ComICollection getElements();
	
	@ComMethod
	boolean Update();
}
