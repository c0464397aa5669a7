package com.syvilia.interop.enterprise.architect.jna.internal;

import com.sun.jna.platform.win32.COM.util.IUnknown;

/**
 * Proxy wrapper interface
 *
 * @param <T> type of proxy wrapped
 */
public interface IProxyWrapper<T extends IUnknown> {
	/**
	 * Gives access to the underlying JNA COM proxy this object wraps.
	 */
	T getProxy();
}
