/*
 * Indexed collection of repository objects. Callers read getCount, fetch items with GetAt, create
 * items with AddNew and can call Refresh.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface
public interface ComICollection extends IUnknown {
	/**
	 * Count and the GetAt index are both Java short, which caps each at 32767.
	 */
	@ComProperty
	short getCount();
	
	@ComMethod
	ComIRepositoryObject GetAt(short index);
	
	/**
	 * New and fetched items come back typed only as ComIRepositoryObject, so getObjectType tells
	 * which ComEObjectType they are.
	 */
	@ComMethod
	ComIRepositoryObject AddNew(String name, String type);

	@ComMethod
	void Refresh();
}
