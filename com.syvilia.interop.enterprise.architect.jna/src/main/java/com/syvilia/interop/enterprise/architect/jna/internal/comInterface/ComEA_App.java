/*
 * Declares the COM class registered as EA.App. The annotation's class ID and program ID let the
 * JNA COM factory create the object, and the interface adds no members beyond IUnknown.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.sun.jna.platform.win32.COM.util.annotation.ComObject;

@ComObject(clsId = "{3A9E4F92-8D27-495B-8B22-1D702B3F0C83}", progId = "EA.App")
public interface ComEA_App extends IUnknown {
}
