package com.syvilia.bridges.ea.core.utils;

import java.util.Collection;
import java.util.StringJoiner;

/**
 * Joins the string values of collections.
 */
public class JoinStr {

	/** @return the values joined with the separator */
	public static String join(String separator, Collection<?> values) {
		final StringJoiner joiner = new StringJoiner(separator);
		for (Object value : values)
			joiner.add(String.valueOf(value));
		return joiner.toString();
	}

	/** @return the values joined with {@code ", "} */
	public static String join(Collection<?> values) {
		return join(", ", values); //$NON-NLS-1$
	}
}
