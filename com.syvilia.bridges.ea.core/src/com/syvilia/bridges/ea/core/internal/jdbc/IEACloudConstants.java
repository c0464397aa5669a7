package com.syvilia.bridges.ea.core.internal.jdbc;

/**
 * Constants of the Pro Cloud Server connection.
 */
public interface IEACloudConstants {

	/** Protocols a Pro Cloud Server is reached by, the default first. */
	String[] PROTOCOLS = { "http", "https" }; //$NON-NLS-1$ //$NON-NLS-2$
}
