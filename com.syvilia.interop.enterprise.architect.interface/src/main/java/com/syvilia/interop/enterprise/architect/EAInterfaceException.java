/*
 * Checked exception that factory and repository calls raise on failure, carrying a message and an
 * optional cause.
 */
package com.syvilia.interop.enterprise.architect;

public class EAInterfaceException extends Exception {
	private static final long serialVersionUID = 2134417410763379718L;

	public EAInterfaceException(String message) {
		super(message);
	}

	public EAInterfaceException(String message, Throwable cause) {
		super(message, cause);
	}
}
