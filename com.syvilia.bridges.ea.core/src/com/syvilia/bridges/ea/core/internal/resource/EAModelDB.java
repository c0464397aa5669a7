package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.utils.IDumpDatabase;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * JDBC access to the database of an EA model: an Access {@code .eap} file
 * (UCanAccess) or an MSSQL database named by an EA shortcut or properties
 * file (mssql-jdbc). Changes are only stored by {@link #commit()}.
 */
public class EAModelDB implements IDumpDatabase {

	/** JDBC driver class of UCanAccess. */
	public static final String ACCESS_DRIVER = "net.ucanaccess.jdbc.UcanaccessDriver"; //$NON-NLS-1$
	/** JDBC URL prefix of UCanAccess. */
	public static final String ACCESS_URL_PREFIX = "jdbc:ucanaccess://"; //$NON-NLS-1$

	private final Connection connection;
	private final boolean access;

	/**
	 * Opens the model named by the path (model file, EA shortcut or properties file).
	 * 
	 * @param osPath the file's path in the OS
	 * @param readOnly whether the database is opened read-only
	 * @param user the login to use, {@code null} = the one of the model file
	 * @param password the password to use, {@code null} = the one of the model file
	 * @param urlAddOn addition to the connection URL of a remote database, {@code null} = the one of the model file
	 * @param info further JDBC connection properties, may be {@code null}
	 */
	public EAModelDB(String osPath, boolean readOnly, String user, String password, String urlAddOn, Properties info) throws SQLException {
		final EAConnectionString connectionString = new EAConnectionString(osPath);
		final Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		if (connectionString.isFile()) {
			access = true;
			try {
				Class.forName(ACCESS_DRIVER);
			} catch (ClassNotFoundException e) {
				throw new SQLException("UCanAccess driver not found", e);
			}
			if (user != null)
				props.setProperty("user", user);
			if (password != null)
				props.setProperty("password", password);
			connection = DriverManager.getConnection(ACCESS_URL_PREFIX + connectionString.getFile() + ";immediatelyReleaseResources=true", props);
		} else if (connectionString.getEADatabaseType() == EADatabaseType.MSSQL) {
			access = false;
			final String pwd = password != null ? password : getPassword(osPath, connectionString);
			final String url = new MSSQLAccess().buildConnectionUrl(user != null ? user : connectionString.getUserId(), pwd,
					connectionString.getServer(), connectionString.getInitialCatalog(),
					urlAddOn != null ? urlAddOn : connectionString.getUrlAddOn(), null).url;
			MSSQLAccess.loadDriver();
			connection = DriverManager.getConnection(url, props);
		} else
			throw new SQLException("Unsupported EA database type: " + connectionString.getEADatabaseType());
		connection.setAutoCommit(false);
		connection.setReadOnly(readOnly);
	}

	/** The password of a properties file is stored encoded, that of a shortcut file as it is. */
	private static String getPassword(String osPath, EAConnectionString connectionString) {
		final String password = connectionString.getPassword();
		if (password == null)
			return null;
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(osPath)))) {
			final String firstLine = reader.readLine();
			if (firstLine != null && firstLine.startsWith(EAConnectionString.SHORTCUT_FILE_PREFIX))
				return password;
		} catch (IOException e) {
			return password; // a connection string, not a file
		}
		return EAEncryption.decode(password);
	}

	/**
	 * @param where SQL condition, {@code null} = all rows
	 * @return the rows, each keyed by the column names exactly as given
	 */
	public List<Map<String, Object>> select(String table, String where, String[] columns) throws SQLException {
		final List<String> quoted = new ArrayList<>();
		for (String column : columns)
			quoted.add(quote(column));
		final String sql = "SELECT " + String.join(", ", quoted) + " FROM " + table + (where == null ? "" : " WHERE " + where);
		final List<Map<String, Object>> rows = new ArrayList<>();
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				final Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 0; i < columns.length; i++)
					row.put(columns[i], rs.getObject(i + 1));
				rows.add(row);
			}
		}
		return rows;
	}

	/** @return the column's value in the first row selected, or {@code null} if there is none */
	public Object selectSingle(String table, String where, String column) throws SQLException {
		final List<Map<String, Object>> rows = select(table, where, new String[] { column });
		return rows.isEmpty() ? null : rows.get(0).get(column);
	}

	/**
	 * Sets the columns to the values in the rows the condition selects.
	 * 
	 * @return the number of rows updated
	 */
	public int update(String table, String where, Map<String, ?> values) throws SQLException {
		final List<String> assignments = new ArrayList<>();
		for (String column : values.keySet())
			assignments.add(quote(column) + " = ?");
		final String sql = "UPDATE " + table + " SET " + String.join(", ", assignments) + (where == null ? "" : " WHERE " + where);
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			int i = 1;
			for (Object value : values.values())
				statement.setObject(i++, value);
			return statement.executeUpdate();
		}
	}

	/** Column names in brackets, so that names like {@code Default} work; expressions as they are. */
	private static String quote(String column) {
		return column.matches("\\w+") ? "[" + column + "]" : column;
	}

	/** @return the number of rows deleted */
	public int delete(String table, String where) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate("DELETE FROM " + table + (where == null ? "" : " WHERE " + where));
		}
	}

	/**
	 * @param literal an SQL string literal, e.g. {@code 'abc'}
	 * @return the SQL expression of the (1-based) position of the literal in the column, 0 if not contained
	 */
	public String sqlIndexOf(String column, String literal) {
		return (access ? "LOCATE(" : "CHARINDEX(") + literal + ", " + column + ")";
	}

	/**
	 * Runs an SQL statement. The rows of a query are passed to the consumer,
	 * the column names first.
	 * 
	 * @return the update count, or -1 for a query
	 */
	public int execute(String sql, Consumer<List<Object>> rows) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			if (!statement.execute(sql))
				return statement.getUpdateCount();
			try (ResultSet rs = statement.getResultSet()) {
				final ResultSetMetaData meta = rs.getMetaData();
				final List<Object> row = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.add(meta.getColumnLabel(i));
				rows.accept(row);
				while (rs.next()) {
					row.clear();
					for (int i = 1; i <= meta.getColumnCount(); i++)
						row.add(rs.getObject(i));
					rows.accept(row);
				}
			}
			return -1;
		}
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	/** Closes the database, dropping changes not committed. */
	public void close() throws SQLException {
		if (!connection.isClosed()) {
			if (!connection.isReadOnly())
				connection.rollback();
			connection.close();
		}
	}

	/** @return name and version of the JDBC driver in use */
	public String getCurrentDriver() {
		try {
			return connection.getMetaData().getDriverName() + " " + connection.getMetaData().getDriverVersion();
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	@Override
	public void dumpDatabase(OutputStream out, String encoding, boolean withRows, IProgressMonitor monitor) throws IOException {
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, encoding));
		try {
			final TreeSet<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
				while (rs.next())
					tables.add(rs.getString("TABLE_NAME"));
			}
			for (String table : tables) {
				if (monitor != null) {
					if (monitor.isCanceled())
						break;
					monitor.subTask(table);
				}
				writer.println("TABLE " + table);
				final boolean[] header = { true };
				execute("SELECT * FROM " + table, row -> {
					if (header[0] || withRows) {
						final List<String> values = new ArrayList<>();
						for (Object value : row)
							values.add(String.valueOf(value).replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t"));
						writer.println(String.join("\t", values));
					}
					header[0] = false;
				});
				writer.println();
			}
		} catch (SQLException e) {
			throw new IOException("Dumping the database failed: " + e.getMessage(), e);
		}
		writer.flush();
		if (writer.checkError())
			throw new IOException("Writing the dump failed");
	}
}
