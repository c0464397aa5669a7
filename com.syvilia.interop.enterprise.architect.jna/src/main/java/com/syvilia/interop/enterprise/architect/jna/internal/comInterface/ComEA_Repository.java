/*
 * Declares the COM class registered as EA.Repository. The annotation's class ID and program ID let
 * the JNA COM factory create the object, and the interface adds no members beyond IUnknown.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.sun.jna.platform.win32.COM.util.annotation.ComObject;

@ComObject(clsId = "{67F4E0FA-46A7-4255-B084-69A9433D08C3}", progId = "EA.Repository")
public interface ComEA_Repository extends IUnknown {
}
