package com.syvilia.interop.enterprise.architect;

/**
 * The GUID identifying an object in an EA repository.
 */
public interface IGuid {
	/**
	 * Exposes the current GUID's string value (i.e: a value in the form of:
	 * "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}")
	 */
	String asString();
}
