package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Access to an EA model in an MSSQL database through mssql-jdbc.
 */
public class MSSQLAccess implements ITestableDBDriver {

	/** JDBC driver class of mssql-jdbc. */
	public static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$

	/** The EA schema, a resource of this bundle. */
	public static final String SCHEMA = "/schema/ea-schema.sql"; //$NON-NLS-1$

	/** Loads the driver class so that DriverManager knows it. */
	public static void loadDriver() throws SQLException {
		try {
			// Initialising the class registers the driver with DriverManager. A missing class
			// becomes SQLException, so callers handle a single exception type.
			Class.forName(DRIVER);
		} catch (ClassNotFoundException e) {
			throw new SQLException("MSSQL driver not found", e);
		}
	}

	/**
	 * Builds {@code jdbc:sqlserver://<server>:<port>;databaseName=<database>;...}
	 * with the credentials (Windows authentication without login) and the add-on.
	 * 
	 * @param server {@code <host>}, {@code <host>:<port>} or {@code <host>,<port>}
	 */
	@Override
	public ConnectionUrl buildConnectionUrl(String login, String pwd, String server, String database, String urlAddon, Properties info) {
		// A blank server or database gives a ConnectionUrl whose url is null, not an exception.
		if (isEmpty(server) || isEmpty(database))
			return new ConnectionUrl(null);
		// The comma form is normalised, so "db,1433" becomes "db:1433".
		final StringBuilder url = new StringBuilder("jdbc:sqlserver://").append(server.trim().replace(',', ':')) //$NON-NLS-1$
				.append(";databaseName=").append(database.trim()).append(';'); //$NON-NLS-1$
		// Without a login, Windows authentication is used and any password is ignored.
		if (isEmpty(login))
			url.append("integratedSecurity=true;"); //$NON-NLS-1$
		else
			url.append("user=").append(login).append(";password=").append(pwd == null ? "" : pwd).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The add-on gets exactly one trailing ';'. Both "loginTimeout=10" and "loginTimeout=10;"
		// yield "loginTimeout=10;".
		if (!isEmpty(urlAddon))
			url.append(urlAddon.trim()).append(urlAddon.trim().endsWith(";") ? "" : ";"); //$NON-NLS-1$ //$NON-NLS-2$
		// Every property in info is also written into the URL as a name=value; pair.
		if (info != null)
			for (String name : info.stringPropertyNames())
				url.append(name).append('=').append(info.getProperty(name)).append(';');
		return new ConnectionUrl(url.toString());
	}

	/**
	 * Connects; a database without the EA schema gets it, one without a root
	 * package gets the base model, each only when the user agrees.
	 */
	@Override
	public void testConnection(String url, BooleanSupplier askApplySchema, BooleanSupplier askInitBaseModel, Properties info,
			Consumer<String> subTask) throws Exception {
		loadDriver();
		subTask.accept("Connecting to database...");
		try (Connection connection = DriverManager.getConnection(url, info == null ? new Properties() : info)) {
			subTask.accept("Checking EA model schema...");
			// An existing t_package table is taken as proof that the EA schema is present.
			try (ResultSet tables = connection.getMetaData().getTables(null, null, "t_package", null)) { //$NON-NLS-1$
				if (!tables.next()) {
					if (!askApplySchema.getAsBoolean())
						throw new SQLException("The database does not have the EA model schema applied.");
					subTask.accept("Applying EA model schema...");
					applySchema(connection);
				}
			}
			subTask.accept("Checking EA base model...");
			try (Statement statement = connection.createStatement();
					ResultSet roots = statement.executeQuery("SELECT COUNT(*) FROM t_package WHERE Parent_ID = 0")) { //$NON-NLS-1$
				roots.next();
				if (roots.getInt(1) == 0) {
					if (!askInitBaseModel.getAsBoolean())
						throw new SQLException("The database does not have an EA base model.");
					subTask.accept("Initializing EA base model...");
					// The new root takes the next Package_ID (1 in an empty table) and a random
					// upper-case GUID in braces.
					statement.executeUpdate("INSERT INTO t_package (Package_ID, Name, Parent_ID, ea_guid) " //$NON-NLS-1$
							+ "SELECT COALESCE(MAX(Package_ID), 0) + 1, 'Model', 0, '{" //$NON-NLS-1$
							+ UUID.randomUUID().toString().toUpperCase() + "}' FROM t_package"); //$NON-NLS-1$
				}
			}
		}
	}

	/** Creates the tables of the EA schema, long texts as NVARCHAR(MAX). */
	private static void applySchema(Connection connection) throws SQLException, IOException {
		try (Statement statement = connection.createStatement()) {
			for (String sql : readSchema())
				statement.execute(sql.replace(" MEMO", " NVARCHAR(MAX)")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** @return the statements of the EA schema (without comments) */
	public static List<String> readSchema() throws IOException {
		final String text;
		try (InputStream in = MSSQLAccess.class.getResourceAsStream(SCHEMA)) {
			// Comment lines are removed before splitting, so a ';' in a comment cannot split a
			// statement. Every remaining ';' ends a statement, including one inside a string
			// literal.
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final List<String> statements = new ArrayList<>();
		for (String sql : text.split(";")) //$NON-NLS-1$
			if (!sql.isBlank())
				statements.add(sql.trim());
		return statements;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
