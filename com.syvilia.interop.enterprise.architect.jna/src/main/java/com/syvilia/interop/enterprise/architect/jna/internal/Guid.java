/*
 * Holds a GUID string as given. Null or empty values are rejected with a RuntimeException, and by
 * default so is any value not shaped as braces around groups of 8-4-4-4-12 characters. Equality
 * and hashing use that string and are case-sensitive.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.IGuid;

import java.util.regex.Pattern;

public class Guid implements IGuid {

	/**
	 * Each dot matches any character except a line terminator, so only the layout is checked, not
	 * the hex digits.
	 */
	private static final Pattern GUID_PATTERN = Pattern.compile("\\{........\\-....\\-....\\-....\\-............\\}");
	String value;

	public Guid(String value) {
		this(value, true);
	}

	public Guid(String value, boolean checkIsValid) {
		if ((value == null) || value.isEmpty() || (checkIsValid && !GUID_PATTERN.matcher(value).matches())) {
			throw new RuntimeException("Invalid Guid value");
		}

		this.value = value;
	}

	public String asString() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Guid) {
			Guid other = (Guid) obj;
			return value.equals(other.value);
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		return value.hashCode();
	}
	
	@Override
	public String toString() {
		return this.value;
	}
}
