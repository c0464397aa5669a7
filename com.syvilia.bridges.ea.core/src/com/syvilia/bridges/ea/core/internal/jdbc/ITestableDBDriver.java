package com.syvilia.bridges.ea.core.internal.jdbc;

import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A database driver whose connection can be tested from a wizard.
 */
public interface ITestableDBDriver {

	/** A connection URL built from the user's input. */
	public static class ConnectionUrl {

		/** The URL, {@code null} if the parameters are invalid. */
		public final String url;

		public ConnectionUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * Builds the connection URL.
	 * 
	 * @param info further connection properties added to the URL, may be {@code null}
	 */
	ConnectionUrl buildConnectionUrl(String login, String pwd, String server, String database, String urlAddon, Properties info);

	/**
	 * Tests the connection; fails with an exception telling why it could not be established.
	 * 
	 * @param askApplySchema asks the user whether the EA schema shall be applied to a database without it
	 * @param askInitBaseModel asks the user whether the EA base model shall be created in a database without it
	 * @param info further connection properties, may be {@code null}
	 * @param subTask shows the progress
	 */
	void testConnection(String url, BooleanSupplier askApplySchema, BooleanSupplier askInitBaseModel, Properties info,
			Consumer<String> subTask) throws Exception;
}
