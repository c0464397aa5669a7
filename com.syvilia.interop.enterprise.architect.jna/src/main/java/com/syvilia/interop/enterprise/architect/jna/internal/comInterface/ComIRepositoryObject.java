/*
 * Common base for the repository wrappers, giving each one the ObjectType property mapped onto
 * ComEObjectType so that a generic result can be classified.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface
public interface ComIRepositoryObject extends IUnknown {
	@ComProperty
	public ComEObjectType getObjectType();
}
