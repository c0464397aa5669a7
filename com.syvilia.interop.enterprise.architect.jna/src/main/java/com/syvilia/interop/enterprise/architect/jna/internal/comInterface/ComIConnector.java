/*
 * Typed view of a connector with GUID and name reads, a read-write SupplierID property and an
 * Update call whose boolean result is returned as is.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface(iid="{00020400-0000-0000-C000-000000000046}")
public interface ComIConnector extends ComIRepositoryObject {
	@ComProperty
	String getConnectorGUID();
	
	@ComProperty
	String getName();
	
	/**
	 * getSupplierID and setSupplierID address the same SupplierID property as a Java long.
	 */
	@ComProperty
	long getSupplierID();
	
	@ComProperty
	void setSupplierID(long value);
	
	@ComMethod
	boolean Update();
}
