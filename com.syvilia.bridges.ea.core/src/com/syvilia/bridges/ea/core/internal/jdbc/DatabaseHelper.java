package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.interop.enterprise.architect.EAEncryption;

/**
 * Helpers for database configurations.
 */
public class DatabaseHelper {

	/** @return the value encoded as EA does (as stored for passwords in properties files); an empty value stays empty */
	public static String enc(String plain) {
		return plain == null || plain.isEmpty() ? plain : EAEncryption.encode(plain);
	}
}
