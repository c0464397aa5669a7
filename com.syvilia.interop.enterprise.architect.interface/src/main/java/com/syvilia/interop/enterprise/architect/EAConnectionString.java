/*
 * Parses and builds database connection descriptors. A constructor either assembles a connection
 * string from server, port, user, password, database and type, or takes one argument that may be a
 * raw connection string, a file path, a shortcut file whose first line starts with the shortcut
 * prefix, or a small properties file describing a remote database. Every path ends with a stored
 * connection string, a lower-case-keyed property map (or a single path entry for plain files), an
 * optional name and a password kept apart, and then validateConnectionProperties checks the map.
 * Text after "ConnectEx=" is decoded by EAEncryption before splitting, and getConnectionString can
 * re-encode the part after "Connect=". Equality and hashing go by the property map, so differently
 * written strings for the same target can compare equal.
 */
package com.syvilia.interop.enterprise.architect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are immutable once constructed. The password lives outside connectionProps, so it
 * never enters hashCode, and it enters equals only through an exact match of the stored strings.
 */
public class EAConnectionString {

	private static final String DB_TYPE = "DBType";

	private static final String USER_ID = "User ID";

	private static final String PASSWORD = "Password";

	private static final String INTEGRATED_SECURITY = "Integrated Security";

	private static final String DATA_SOURCE = "Data Source";

	private static final String PROTOCOL = "protocol";

	private static final String INITIAL_CATALOG = "Initial Catalog";

	/**
	 * Marks where the plain part begins; getConnectionString(true) encodes everything after it,
	 * and getPlainConnectionString puts it back after decoding.
	 */
	private static final String CONNECT_PLAIN = "Connect=";

	private static final String CONNECT_PROVIDER = "Connect=Provider";

	private static final String CONNECT_CLOUD = "Connect=Cloud";

	/**
	 * Marker for an encoded remainder; getPlainConnectionString replaces it and what follows with
	 * "Connect=" plus the decoded text.
	 */
	private static final String CONNECT_ENCRYPTED = "ConnectEx=";

	public static final String SHORTCUT_FILE_PREFIX = "EAConnectString:";

	/**
	 * Key of the only entry in the map of a file-based instance; validateConnectionProperties
	 * accepts a one-entry map only when it holds this key.
	 */
	private static final String FILE_PATH_PROP = "path";

	/**
	 * Applied to one ";"-separated segment. Groups: protocol word, address (lazily up to
	 * ",port:"), and port digits. For example
	 * "Connect=Cloud=protocol:https,address:host1,port:443" gives https, host1, 443.
	 */
	private static final Pattern CONNECT_CLOUD_PATTERN = Pattern.compile(
			CONNECT_CLOUD + "=protocol:(\\w+),address:(.+?),port:(\\d+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Groups: 1 DBType digits, 2 optional Provider segment, 3 host, 4 optional port after "," or
	 * ":", 5 database after "@", 6 UID, 7 PWD. "DBType=1;SRC=db01,1433@model;UID=u;PWD=p;" gives
	 * 1, db01, 1433, model, u and p; the lazy host group stops before ",1433" because the optional
	 * port and "@" can then match.
	 */
	private static final Pattern CONNECT_EA16_PATTERN = Pattern.compile(
			";?(?:" + CONNECT_PLAIN + ")?" + DB_TYPE + "=(\\d+);(Provider=[^;]+;)?SRC=([^@]+?)(?:[,:](\\d+))?@([^;]+);.*(?:UID=(.*?);).*(?:PWD=(.*?);).*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Splitting keeps only these five lower-case keys plus the password. For every type except
	 * CLOUD, validation requires the map to have exactly five entries, so the password and other
	 * extra keys are removed before the map is frozen.
	 */
	private static final Set<String> RELEVANT_CONNECTION_STRING_KEYS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(DB_TYPE.toLowerCase(), USER_ID.toLowerCase(), INTEGRATED_SECURITY.toLowerCase(),
					DATA_SOURCE.toLowerCase(), INITIAL_CATALOG.toLowerCase())));

	/**
	 * Files smaller than this are read as shortcut or properties files; larger existing files are
	 * kept as plain database file paths.
	 */
	private static final int KB_128 = 128 * 1024;

	/**
	 * Splits "name --- connection" with whitespace on both sides of three dashes. Group 1 is the
	 * name and group 2 the rest; because group 1 is greedy, with several separators the name runs
	 * up to the last one.
	 */
	private static final Pattern PATTERN_CONNECTION_STRING_AND_NAME = Pattern.compile("(.+)\\s+\\-{3}\\s+(.+)");

	/**
	 * The greedy first group makes the split happen at the last "," or ":" followed only by
	 * digits: "db01:1433" and "db01,1433" both give db01 and 1433, while "db01" does not match.
	 */
	private static final Pattern PATTERN_SERVER_AND_PORT = Pattern.compile("(.+)[:,](\\d+)");
	/**
	 * Takes an "http:" or "https:" prefix off a server, case-insensitively; "https:host1" gives
	 * https and host1.
	 */
	private static final Pattern PATTERN_PROTOCOL_AND_SERVER = Pattern.compile("(https?):(.+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Keys read from a remote database properties file. PROP_DRIVER and PROP_CONNECTION_URL_ADDON
	 * are also used as temporary map keys and removed again before validation.
	 */
	public static final String PROP_SERVER = "server";
	public static final String PROP_DATABASE = "database";
	public static final String PROP_LOGIN = "login";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_DRIVER = "driver";
	public static final String PROP_CONNECTION_URL_ADDON = "connectionURLAddon";

	/**
	 * Enumeration of all known database types in Enterprise Architect.
	 * dbType corresponds the integer used in 'DBType=3;' in the connection
	 * string.
	 *
	 */
	public static enum EADatabaseType {

		/**
		 * Each constant holds the number written after "DBType=", the provider written after
		 * "Connect=Provider=", and the port used when none is given. Order matters in
		 * getDatabaseTypeFromDriver, which takes the first constant whose name is contained in the
		 * driver string, so a driver containing "mysql" yields MYSQL, not MYSQL2.
		 */
		MYSQL(0, "MSDASQL.1","3306"),
		MSSQL(1, "SQLOLEDB.1","1433"),
		ORACLE(3, "OraOLEDB.Oracle.1","1521"),
		POSTGRES(4, "MSDASQL.1","5432"),
		MYSQL2(10, "SSDB","3306"),
		/**
		 * SQLITE has no default port, so getPortFromServer returns null for it when the server
		 * string names none.
		 */
		SQLITE(11, "SL3",null),
		FIREBIRD(137, "FIREBIRD","3050"),

		/**
		 * Type to be used if the connection string has
		 * "Connect=Cloud=protocol:...,address:...,port:...".
		 */
		CLOUD(1337, "CLOUD","804");

		public final int dbType;
		public final String connectProvider;
		public final String defaultPort;

		private EADatabaseType(int dbType, String connectProvider,String defaultPort) {
			this.dbType = dbType;
			this.connectProvider = connectProvider;
			this.defaultPort = defaultPort;
		}

		/**
		 * Linear scan over the constants; a number with no constant, such as 2, gives null.
		 */
		public static EADatabaseType valueOfDbType(int dbType) {
			for (EADatabaseType databaseType : EADatabaseType.values()) {
				if (databaseType.dbType == dbType) {
					return databaseType;
				}
			}
			return null;
		}

		/**
		 * nameOrInt can be a database type name such as 'MSSQL'
		 * (case-insensitive) or an integer representation such as '1'.
		 * If it is neither, the method returns null.
		 */
		public static EADatabaseType valueOfDbType(String nameOrInt) {
			if (nullOrEmpty(nameOrInt)) {
				return null;
			}
			for (EADatabaseType databaseType : EADatabaseType.values()) {
				// The name is compared ignoring case but the number as exact text, so "mssql" and
				// "1" both give MSSQL, while "01" gives null.
				if (databaseType.name().equalsIgnoreCase(nameOrInt)
						|| String.valueOf(databaseType.dbType).equals(nameOrInt)) {
					return databaseType;
				}
			}
			return null;
		}

	}

	/**
	 * Text returned by getConnectionString; for files and shortcuts that point to a file it is the
	 * path as given, and for parsed strings it may still be the encoded ConnectEx form.
	 */
	private final String connectionString;
	/**
	 * Either the single FILE_PATH_PROP entry or lower-case connection keys, with null values for
	 * absent user or integrated security so the key count stays fixed.
	 */
	private final Map<String, String> connectionProps;
	/**
	 * Optional label; when set, getConnectionString prefixes it with " --- ".
	 */
	private final String name;
	private final String password;
	/**
	 * URL add-on and driver are set only by the eight-argument constructor or from a remote
	 * database properties file.
	 */
	private final String urlAddOn;
	private final String dbDriver;

	/**
	 * Splits a port off the server first: "db01:1433" becomes server db01 and port 1433, while
	 * "db01" gets the default port of the type. A null server throws here before the main
	 * constructor runs.
	 */
	public EAConnectionString(String server, String user, String password, String database,
			EADatabaseType databaseType) {
		this(getServerWithoutPort(server), getPortFromServer(server, databaseType), user,
				password, database, databaseType);
	}

	private static String getServerWithoutPort(String server) {
		if (server == null){
			throw new IllegalArgumentException("Server must not be null");
		}
		Matcher matcher = PATTERN_SERVER_AND_PORT.matcher(server);
		// "db01,1433" gives "db01"; a server without a trailing numeric port is returned
		// unchanged.
		return matcher.matches() ? matcher.group(1) : server;
	}

	private static String getPortFromServer(String server, EADatabaseType databaseType) {
		if (server == null){
			throw new IllegalArgumentException("Server must not be null");
		}
		Matcher matcher = PATTERN_SERVER_AND_PORT.matcher(server);
		// An explicit port wins over the default; with no port and no type the result is null, and
		// the main constructor then rejects the null type.
		if (matcher.matches()){
			return matcher.group(2);
		}
		if (databaseType != null){
			return databaseType.defaultPort;
		}
		return null;
	}

	public EAConnectionString(String server, String port, String user, String password, String database,
			EADatabaseType databaseType) {
		this(server, port, user, password, database, databaseType, null, null);
	}

	public EAConnectionString(String server, String port, String user, String password, String database,
			EADatabaseType databaseType, String connectionUrlAddOn, String dbDriver) {
		if (server == null || database == null || databaseType == null) {
			throw new IllegalArgumentException(
					"server, database, and databaseType must not be null");
		}
		// The protocol prefix is stripped for the data source and the name, but
		// buildConnectionString gets the original server so the cloud branch can read the protocol
		// from it.
		Matcher matcher = PATTERN_PROTOCOL_AND_SERVER.matcher(server);
		String plainServer = matcher.matches() ? matcher.group(2) : server;
		// An empty port falls back to the type default: "db01" with MSSQL gives "db01,1433".
		String serverAndPort = plainServer + "," + (nullOrEmpty(port) ? databaseType.defaultPort : port);
		boolean userSpecified = !nullOrEmpty(user);
		Map<String, String> props = new HashMap<String, String>();
		// A missing user is stored as a null value, not left out, because validation counts keys.
		props.put(USER_ID.toLowerCase(), userSpecified ? user : null);
		props.put(DATA_SOURCE.toLowerCase(), serverAndPort);
		props.put(INITIAL_CATALOG.toLowerCase(), database);
		props.put(DB_TYPE.toLowerCase(), String.valueOf(databaseType.dbType));
		// CLOUD maps get no integrated security key and so hold four keys; validation skips the
		// key count for CLOUD. For other types SSPI is set exactly when no user is given, which
		// satisfies the exclusive-or check in validation.
		if (databaseType != EADatabaseType.CLOUD) {
			// TODO UNKNOWN: Can integrated security also be set to "no" if a
			// user is specified?
			props.put(INTEGRATED_SECURITY.toLowerCase(), userSpecified ? null : "SSPI");
		}
		this.connectionString = buildConnectionString(user, password, server, nullOrEmpty(port) ? databaseType.defaultPort : port, database, databaseType);
		this.connectionProps = Collections.unmodifiableMap(props);
		// The name joins the protocol-free server and the database, e.g. "db01_model".
		this.name = String.format("%s_%s", plainServer, database);
		this.password = password;
		this.urlAddOn = connectionUrlAddOn;
		this.dbDriver = dbDriver;
		// Runs after every field is set; it throws IllegalArgumentException when, for instance, a
		// type other than MSSQL or CLOUD has no user, or a password comes without a user.
		validateConnectionProperties(this.connectionProps, password);
	}

	/**
	 * osPathOrConnectionString can be a path to a local database file (SQLite,
	 * Access), a remote database file (*.eapx, *.qeax), a connection string
	 * (Connect=...), or a shortcut. The latter case are lines starting with
	 * {@value #SHORTCUT_FILE_PREFIX} followed by a connection string or the
	 * path to an eapx, qeax, or database file.
	 */
	public EAConnectionString(final String osPathOrConnectionString) {
		if (nullOrEmpty(osPathOrConnectionString)) {
			throw new IllegalArgumentException("Argument must not be null or empty");
		}
		// The name is split off before any other test, so "Prod --- path" works for files and
		// shortcuts as well as for connection strings.
		Map.Entry<String, String> nameAndConnectionString = extractNameFromConnectionString(osPathOrConnectionString);
		String osPathOrConnectionStringWithoutName = nameAndConnectionString.getValue();

		String preliminaryName = nameAndConnectionString.getKey();
		String preliminaryUrlAddOn = null;
		String preliminaryDbDriver = null;
		// Try for direct connect string first
		if (isValidConnectionString(osPathOrConnectionStringWithoutName)) {
			// A string that passes the connection string tests is used before any file lookup; it
			// is kept as given, while the map comes from the decoded text.
			this.connectionString = osPathOrConnectionStringWithoutName;
			Map<String, String> props = splitConnectionString(osPathOrConnectionStringWithoutName);
			// Removing the password leaves exactly the five relevant keys for the count check.
			this.password = props.remove(PASSWORD.toLowerCase());
			this.connectionProps = Collections.unmodifiableMap(props);
		}
		else {
			// Null for a missing path or a directory, in which case the input is rejected.
			File file = getFileFromPath(osPathOrConnectionStringWithoutName);
			if (file == null) {
				throw new IllegalArgumentException(
						"Unknown format or file not found (file or EA connection string expected): " + osPathOrConnectionString);
			}
			// Remote database file or shortcut?
			if (isRemoteDatabaseConfigFile(file)) {
				// A small file is a shortcut or a properties file; its file name becomes the name
				// unless the input already carried one.
				preliminaryName = nullOrEmpty(preliminaryName) ? file.getName() : preliminaryName;
				String shortcutFileFirstLine = getShortcutFileFirstLine(file);
				// Is shortcut?
				if (shortcutFileFirstLine != null) {
					Map.Entry<String, String> shortcutNameAndConnectionString = extractNameFromConnectionString(shortcutFileFirstLine);
					// A name on the shortcut line overrides both the file name and a name given
					// with the path.
					if (!nullOrEmpty(shortcutNameAndConnectionString.getKey())) {
						preliminaryName = shortcutNameAndConnectionString.getKey();
					}
					String shortcutConnectionStringWithoutName = shortcutNameAndConnectionString.getValue();

					// Is connection string?
					if (isValidConnectionString(shortcutConnectionStringWithoutName)) {
						this.connectionString = shortcutConnectionStringWithoutName;
						Map<String, String> props = splitConnectionString(shortcutConnectionStringWithoutName);
						this.password = props.remove(PASSWORD.toLowerCase());
						this.connectionProps = Collections.unmodifiableMap(props);
					}
					// Is file?
					else {
						// Only one level of shortcut is followed: the stored string stays the
						// shortcut path, but the map holds the linked file's absolute path, so
						// getFile returns the target.
						File linkedFile = getFileFromPath(shortcutConnectionStringWithoutName);
						if (linkedFile == null) {
							throw new IllegalArgumentException(
									"Unknown format or file '" + shortcutFileFirstLine + "' in shortcut file (file or EA connection string expected): " + osPathOrConnectionString);
						}
						this.connectionString = osPathOrConnectionStringWithoutName;
						this.password = null;
						this.connectionProps = Collections.singletonMap(FILE_PATH_PROP, linkedFile.getAbsolutePath());
					}
				}
				// Remote database config file
				else {
					// readRemoteDatabaseConfigFile fills the map; the password, URL add-on and
					// driver are taken out so only the five counted keys remain.
					Map<String, String> props = new HashMap<>();
					this.connectionString = readRemoteDatabaseConfigFile(file, props);
					this.password = props.remove(PASSWORD.toLowerCase());
					preliminaryUrlAddOn = props.remove(PROP_CONNECTION_URL_ADDON);
					preliminaryDbDriver = props.remove(PROP_DRIVER);
					this.connectionProps = Collections.unmodifiableMap(props);
				}
			}
			// File
			else {
				// Files of 128 KiB or more are kept as plain database file paths.
				this.connectionString = osPathOrConnectionStringWithoutName;
				this.password = null;
				this.connectionProps = Collections.singletonMap(FILE_PATH_PROP, file.getAbsolutePath());
			}
		}
		// The name stays null when none was given and the input was neither a small file nor a
		// named string.
		this.name = preliminaryName;
		this.urlAddOn = preliminaryUrlAddOn;
		this.dbDriver = preliminaryDbDriver;
		validateConnectionProperties(this.connectionProps, this.password);
	}

	/**
	 * @return if the connectionString ends with --- .+, returns the content of
	 *         the match group and the rest of the string. Otherwise, the key is
	 *         null and the value equals the connectionString argument
	 */
	private Map.Entry<String, String> extractNameFromConnectionString(String connectionString) {
		// matches() needs the whole input to fit; "Prod --- DBType=1;..." gives the entry ("Prod",
		// "DBType=1;...") with both parts trimmed, and input without the separator gives (null,
		// input).
		Matcher matcher = PATTERN_CONNECTION_STRING_AND_NAME.matcher(connectionString);
		if (matcher.matches()) {
			String name = matcher.group(1).trim();
			String connectionStringWithoutName = matcher.group(2).trim();
			return new AbstractMap.SimpleImmutableEntry<>(name, connectionStringWithoutName);
		}
		return new AbstractMap.SimpleImmutableEntry<>(null, connectionString);
	}

	private static String buildConnectionString(String user, String password, String server, String port,
			String database, EADatabaseType databaseType) {
		if (databaseType == EADatabaseType.CLOUD) {
			// The protocol follows the port: a port ending in "805" or exactly "443" gives https,
			// anything else (including the CLOUD default "804") http.
			String protocol = port != null && (port.endsWith("805") || "443".equals(port))
					? "https"
					: "http";
			String plainServer = server;
			Matcher matcher = PATTERN_PROTOCOL_AND_SERVER.matcher(server);
			// An explicit "http:" or "https:" prefix on the server overrides the protocol derived
			// from the port.
			if (matcher.matches()) {
				protocol = matcher.group(1);
				plainServer = matcher.group(2);
			}
			// The database is written under Data Source, which splitConnectionStringCloud maps
			// back to the initial catalog. Server "https:host1", port 443 and database model give
			// ";Connect=Cloud=protocol:https,address:host1,port:443;Data Source=model;DSN=model;".
			return String.format(";%sCloud=protocol:%s,address:%s,port:%s;%s=%s;DSN=%s;", CONNECT_PLAIN, protocol,
					plainServer, port, DATA_SOURCE, database, database);
		} else {
			// A null type writes DBType=-1 and an empty provider; validation later rejects it
			// because no constant has that number.
			int dbType = databaseType == null ? -1 : databaseType.dbType;
			String connectProvider = databaseType == null ? "" : databaseType.connectProvider;
			if (nullOrEmpty(user)) {
				// Gives e.g. "DBType=1;Connect=Provider=SQLOLEDB.1;Integrated
				// Security=SSPI;Initial Catalog=model;Data Source=db01,1433;Persist Security
				// Info=False;LazyLoad=1;". "Connect=" never starts the string, which
				// getConnectionString(true) needs to encode the remainder.
				return String.format(
						"%s=%d;%s=%s;%s=SSPI;%s=%s;%s=%s,%s;Persist Security Info=False;LazyLoad=1;",
						DB_TYPE, dbType, CONNECT_PROVIDER, connectProvider, INTEGRATED_SECURITY,
						INITIAL_CATALOG, database, DATA_SOURCE, server, port);
			} else {
				// With a user but no password the password segment is empty and the text holds
				// ";;", which splitting ignores.
				return String.format(
						"%s=%d;%s=%s;%s=%s;%s;%s=%s;%s=%s,%s;Persist Security Info=False;LazyLoad=1;", DB_TYPE,
						dbType, CONNECT_PROVIDER, connectProvider, USER_ID, user,
						nullOrEmpty(password) ? "" : PASSWORD + "=" + password,
						INITIAL_CATALOG, database, DATA_SOURCE, server, port);
			}
		}
	}

	/**
	 * A shortcut file is a file that starts with
	 * {@value #SHORTCUT_FILE_PREFIX} followed by a connection string or the
	 * path to a remote database file (or local SQLite/Access files ONLY when
	 * .NET/Windows is used of course!). This method returns the connection
	 * string / path if the file starts with the marker. Otherwise it returns
	 * null.
	 */
	private static String getShortcutFileFirstLine(File file) {
		// The prefix test is case-sensitive; an unreadable or empty file gives null and is then
		// treated as a properties file.
		String firstLine = readFirstLine(file);
		if (firstLine == null) {
			return null;
		}
		if (firstLine.startsWith(SHORTCUT_FILE_PREFIX)) {
			return firstLine.substring(SHORTCUT_FILE_PREFIX.length());
		}
		return null;
	}

	private static String readRemoteDatabaseConfigFile(File file, Map<String, String> props) {
		Properties properties = loadProperties(file);
		// Missing properties read as empty strings, and every value is trimmed.
		String database = properties.getProperty(PROP_DATABASE,"").trim();
		String user = properties.getProperty(PROP_LOGIN,"").trim();
		String password = properties.getProperty(PROP_PASSWORD,"").trim();
		String driver = properties.getProperty(PROP_DRIVER,"").trim();
		// The type comes from the driver text and falls back to the double file extension.
		EADatabaseType databaseType = getDatabaseTypeFromDriver(driver, file.getName());
		String serverAndPort = properties.getProperty(PROP_SERVER,"").trim();
		// "db01:5432" gives db01 and 5432; a server without port takes the type default.
		String server = getServerWithoutPort(serverAndPort);
		String port = getPortFromServer(serverAndPort, databaseType);
		String serverAndPortWithComma = server + "," + port;
		String connectionURLAddon = properties.getProperty(PROP_CONNECTION_URL_ADDON,"").trim();

		// Blank values are stored as null so the key set is the same whatever the file contains;
		// SSPI is set exactly when no login is given.
		props.put(USER_ID.toLowerCase(), nullOrEmpty(user) ? null : user);
		props.put(PASSWORD.toLowerCase(), nullOrEmpty(password) ? null : password);
		props.put(INTEGRATED_SECURITY.toLowerCase(), nullOrEmpty(user) ? "SSPI" : null);
		props.put(DATA_SOURCE.toLowerCase(), serverAndPortWithComma);
		props.put(INITIAL_CATALOG.toLowerCase(), database);
		props.put(DB_TYPE.toLowerCase(), databaseType == null ? null : String.valueOf(databaseType.dbType));
		props.put(PROP_CONNECTION_URL_ADDON, nullOrEmpty(connectionURLAddon) ? null : connectionURLAddon);
		props.put(PROP_DRIVER, nullOrEmpty(driver) ? null : driver);

		// The connection string is built from the cleaned values, so it matches the map just
		// filled.
		return buildConnectionString(user, password, server, port, database, databaseType);
	}

	/**
	 * Any failure while opening or reading gives null; the reader is closed in finally and close
	 * errors are ignored. FileReader uses the platform default charset.
	 */
	private static String readFirstLine(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			return reader.readLine();
		} catch (Exception e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A non-empty driver is first matched by contained constant name in any case, e.g. text
	 * containing "oracle" gives ORACLE; a driver starting with the literal prefix below gives
	 * MSSQL; otherwise the file name decides.
	 */
	private static EADatabaseType getDatabaseTypeFromDriver(String driver, String fileName) {
		if (nullOrEmpty(driver)) {
			return getDatabaseTypeFromFileName(fileName);
		} else {
			for (EADatabaseType databaseType : EADatabaseType.values()) {
				if (driver.toLowerCase().contains(databaseType.name().toLowerCase())) {
					return databaseType;
				}
			}
			// Known driver
			if (driver.startsWith("Microsoft JDBC Driver")) {
				return EADatabaseType.MSSQL;
			}
			return getDatabaseTypeFromFileName(fileName);
		}
	}

	/**
	 * Reads the middle of a double extension: "model.mssql.properties" gives "mssql" and so MSSQL.
	 */
	private static EADatabaseType getDatabaseTypeFromFileName(String fileName) {
		if (nullOrEmpty(fileName)) {
			return null;
		}
		int lastIndex = fileName.lastIndexOf('.');
		if (lastIndex == -1) {
			return null;
		}
		int secondLastIndex = fileName.lastIndexOf('.', lastIndex - 1);
		if (secondLastIndex == -1) {
			return null;
		}
		// The middle part must be at least three characters: in "a.db.x" the dots differ by 3, so
		// the result is null.
		if (lastIndex - secondLastIndex < 4) {
			return null;
		}
		String doubleFileExtension = fileName.substring(secondLastIndex + 1, lastIndex);
		for (EADatabaseType databaseType : EADatabaseType.values()) {
			if (databaseType.name().equalsIgnoreCase(doubleFileExtension)) {
				return databaseType;
			}
		}
		return null;
	}

	/**
	 * An IOException becomes IllegalArgumentException naming the file, so callers see one
	 * exception type for bad input.
	 */
	private static Properties loadProperties(File file) {
		Properties properties;
		try {
			properties = doLoadProperties(file);
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Unexpected file format (remote database configuration file expected): " + file.getAbsolutePath());
		}
		return properties;
	}

	private static Properties doLoadProperties(File file) throws IOException {
		Properties properties = new Properties();
		// Properties.load on a byte stream reads ISO-8859-1; try-with-resources closes the stream
		// even when loading fails.
		try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
			properties.load(stream);
		}
		return properties;
	}

	/**
	 * Takes a path to a file that can be either absolute or relative to the
	 * currently configured working directory of the VM. If the file exists,
	 * the file is returned.
	 */
	private static File getFileFromPath(String path) {
		// An existing path must be a regular file; a directory gives null at once without trying
		// the working directory. Only paths that do not exist are retried against user.dir.
		if (nullOrEmpty(path)) {
			return null;
		}
		File pathFile = new File(path);
		if (pathFile.exists()) {
			return pathFile.isFile() ? pathFile : null;
		}
		String cwd = System.getProperty("user.dir");
		if (!nullOrEmpty(cwd)) {
			String cwdPath = concatPath(cwd, path);
			File cwdPathFile = new File(cwdPath);
			if (cwdPathFile.exists() && cwdPathFile.isFile()) {
				return cwdPathFile.isFile() ? cwdPathFile : null;
			}
		}
		return null;
	}

	private static String concatPath(String cwd, String path) {
		// A separator is added only when neither side supplies one: "/work" and "db.qeax" give
		// "/work" plus File.separator plus "db.qeax".
		if (cwd.endsWith(File.separator) || cwd.endsWith("/")) {
			return cwd + path;
		} else if (path.startsWith(File.separator) || path.startsWith("/")) {
			return cwd + path;
		} else {
			return cwd + File.separator + path;
		}
	}

	/**
	 * Decided only by existence, being a regular file and size below 128 KiB; content is examined
	 * later by the caller.
	 */
	private static boolean isRemoteDatabaseConfigFile(File file) {
		if (file != null) {
			if (file.exists()) {
				if (file.isFile()) {
					if (file.length() < KB_128) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void validateConnectionProperties(Map<String, String> connectionProps, String password) {
		// A one-entry map passes only for a file path; any other single entry throws
		// IllegalStateException.
		if (connectionProps.size() == 1) {
			if (FILE_PATH_PROP.equals(connectionProps.keySet().iterator().next())) {
				return;
			} else {
				throw new IllegalStateException(
						"Invalid internal properties: " + connectionProps);
			}
		}
		String server = connectionProps.get(DATA_SOURCE.toLowerCase());
		String user = connectionProps.get(USER_ID.toLowerCase());
		String database = connectionProps.get(INITIAL_CATALOG.toLowerCase());
		EADatabaseType databaseType = EADatabaseType.valueOfDbType(connectionProps.get(DB_TYPE.toLowerCase()));
		// Server and database must be non-blank, and the DBType value must resolve by number or
		// name.
		if (nullOrEmpty(server, database) || databaseType == null) {
			throw new IllegalArgumentException("Arguments server ("
					+ server + "), database (" + database + "), and database type ("
					+ databaseType + ") must not be null or empty.");
		}
		boolean userNullOrEmpty = nullOrEmpty(user);
		if (userNullOrEmpty && !nullOrEmpty(password)) {
			throw new IllegalArgumentException(
					"Password is set but user is missing.");
		}
		// An empty user means integrated security, which passes only for MSSQL and CLOUD.
		if (userNullOrEmpty && databaseType != EADatabaseType.MSSQL && databaseType != EADatabaseType.CLOUD) {
			throw new IllegalArgumentException(
					"Integrated security (empty user and password) is only supported for MSSQL and Cloud database types.");
		}
		if (databaseType != EADatabaseType.CLOUD) {
			// CLOUD maps may carry a protocol entry and no integrated security, so only other
			// types must have exactly the five relevant keys.
			if (connectionProps.size() != RELEVANT_CONNECTION_STRING_KEYS.size()) {
				throw new IllegalArgumentException(
						"Unexpected number of connection string properties.\nExpected: " + new TreeSet<>(RELEVANT_CONNECTION_STRING_KEYS) + "\nActual: " + new TreeSet<String>(connectionProps.keySet()));
			}
			String integratedSecurity = connectionProps.get(INTEGRATED_SECURITY.toLowerCase());
			// The exclusive-or passes only when one of user and integrated security is set: user
			// "u" with null integrated security passes, while both empty or both set throws.
			if (!(userNullOrEmpty ^ nullOrEmpty(integratedSecurity))) {
				throw new IllegalArgumentException(
						"Exactly one of the following options must be set: integrated security or login credentials.");
			}
		}
	}

	private static boolean isValidConnectionString(String connectionString) {
		// Tests run on the decoded, lower-cased text: all three of DBType, Initial Catalog and
		// Data Source; or the cloud marker plus Data Source; or the compact format matched by
		// CONNECT_EA16_PATTERN.
		String connectionStringLowerCase = getPlainConnectionString(connectionString).toLowerCase();
		if (connectionStringLowerCase.contains(DB_TYPE.toLowerCase())
				&& connectionStringLowerCase.contains(INITIAL_CATALOG.toLowerCase())
				&& connectionStringLowerCase.contains(DATA_SOURCE.toLowerCase())) {
			return true;
		} else if (connectionStringLowerCase.contains(CONNECT_CLOUD.toLowerCase())
				&& connectionStringLowerCase.contains(DATA_SOURCE.toLowerCase())) {
			// pretty crude, but ok
			return true;
		} else if (CONNECT_EA16_PATTERN.matcher(connectionStringLowerCase).matches()) {
			return true;
		}
		return false;
	}

	private boolean isValidOdbcDataSource(String connectionStringWithoutName) {
		return false;
	}

	private static Map<String, String> splitConnectionString(String connectionString) {
		String plainConnectionString = getPlainConnectionString(connectionString);

		HashMap<String, String> props = new HashMap<String, String>();

		// default values
		props.put(INTEGRATED_SECURITY.toLowerCase(), null);
		// Defaults make the user, password and integrated security keys exist even when the text
		// omits them, which keeps the key count that validation expects.
		props.put(USER_ID.toLowerCase(), null);
		props.put(PASSWORD.toLowerCase(), null);

		// The compact format is tried first; the cloud test is a case-sensitive contains, and
		// everything else goes to the key=value splitter.
		Matcher ea16FormatMatcher = CONNECT_EA16_PATTERN.matcher(plainConnectionString);
		if (ea16FormatMatcher.matches()) {
			return splitConnectionStringEA16(plainConnectionString, props, ea16FormatMatcher);
		} else if (plainConnectionString.contains(CONNECT_CLOUD)) {
			// special case for cloud connection strings from EA Cloud
			return splitConnectionStringCloud(plainConnectionString, props);
		} else {
			return splitConnectionStringDefault(plainConnectionString, props);
		}

	}

	private static Map<String, String> splitConnectionStringEA16(String plainConnectionString,
			Map<String, String> props, Matcher ea16FormatMatcher) {
		// The compact format has no integrated security, so that key stays null and the user from
		// UID decides validation.
		props.put(DB_TYPE.toLowerCase(), ea16FormatMatcher.group(1));
		String server = ea16FormatMatcher.group(3);
		String port = ea16FormatMatcher.group(4);
		// Without a port the DBType's default is used; an unknown DBType throws because no default
		// exists.
		if (port == null || port.isEmpty()) {
			int dbType = Integer.parseInt(ea16FormatMatcher.group(1));
			EADatabaseType eaDbType = EADatabaseType.valueOfDbType(dbType);
			if (eaDbType == null) {
				throw new IllegalArgumentException("Connection string contains unknown DBType (" + dbType + "): " +  plainConnectionString);
			}
			port = eaDbType.defaultPort;
		}
		props.put(DATA_SOURCE.toLowerCase(), server + "," +  port);

		String database = ea16FormatMatcher.group(5);
		String userID = ea16FormatMatcher.group(6);
		String pwd = ea16FormatMatcher.group(7);
		props.put(INITIAL_CATALOG.toLowerCase(), database);
		props.put(USER_ID.toLowerCase(), userID);
		props.put(PASSWORD.toLowerCase(), pwd);

		return props;
	}

	private static Map<String, String> splitConnectionStringCloud(String plainConnectionString,
			Map<String, String> props) {
		// special case for cloud connection strings from EA Cloud
		String[] pairs = plainConnectionString.split(";");
		for (String pair : pairs) {
			// Splits without a limit, so a plain pair gives two parts and the
			// "Connect=Cloud=protocol:..." segment gives three.
			String[] tuple = pair.split("=");
			if (tuple.length == 2) {
				if (RELEVANT_CONNECTION_STRING_KEYS.contains(tuple[0].toLowerCase())) {
					// The cloud string carries the database under Data Source, so it becomes the
					// initial catalog; the server comes from the Cloud segment instead.
					if (tuple[0].startsWith(DATA_SOURCE)) {
						props.put(INITIAL_CATALOG.toLowerCase(), tuple[1]);
					} else {
						props.put(tuple[0].toLowerCase(), tuple[1]);
					}
				} else if ("Password".equalsIgnoreCase(tuple[0])) {
					props.put(tuple[0].toLowerCase(), tuple[1]);
				}
			}
			// special case: first tuple is 'Connect=Cloud=protocol:' -> length is
			// 3 tuples
			else if (tuple.length == 3) {
				// The whole segment must match, which yields protocol, address and port.
				Matcher matcher = CONNECT_CLOUD_PATTERN.matcher(pair);
				if (matcher.matches()) {
					String protocol = matcher.group(1);
					String server = matcher.group(2);
					String port = matcher.group(3);
					props.put(PROTOCOL.toLowerCase(), protocol);
					props.put(DATA_SOURCE.toLowerCase(),
							server + "," + port);
					// The DBType holds "CLOUD" rather than a number, which valueOfDbType(String)
					// resolves by name; the resulting map has a protocol key and no integrated
					// security value.
					props.put(DB_TYPE.toLowerCase(), EADatabaseType.CLOUD.connectProvider);
				}
			}
		}
		return props;
	}

	private static Map<String, String> splitConnectionStringDefault(String plainConnectionString,
			HashMap<String, String> props) {
		// Regular format like "Connect=DBType=..."
		for (String pair : plainConnectionString.split(";")) {
			// Limit 2 keeps any "=" in the value; keys match case-insensitively and are stored
			// lower-case, and a repeated key overwrites the earlier one.
			String[] tuple = pair.split("=", 2);
			if (tuple.length == 2) {
				if (RELEVANT_CONNECTION_STRING_KEYS.contains(tuple[0].toLowerCase())) {
					props.put(tuple[0].toLowerCase(), tuple[1]);
				} else if ("Password".equalsIgnoreCase(tuple[0])) {
					props.put(tuple[0].toLowerCase(), tuple[1]);
				}
			}
		}
		return props;
	}

	private static String getPlainConnectionString(String connectionString) {
		int connectEncryptedIndex = connectionString.indexOf(CONNECT_ENCRYPTED);
		// The marker must come after some prefix, as in "DBType=1;ConnectEx=..."; at index 0 or
		// when absent the string is returned unchanged.
		if (connectEncryptedIndex > 0) {
			try {
				String encrypted = connectionString.substring(connectEncryptedIndex + CONNECT_ENCRYPTED.length());
				String decrypted = EAEncryption.decode(encrypted);
				// Puts back the "Connect=" form that getConnectionString(true) replaced, so an
				// encoded string splits like the plain one.
				return connectionString.substring(0, connectEncryptedIndex) + CONNECT_PLAIN + decrypted;
			} catch (IllegalStateException e) {
				// Happens if 'ConnectEx=' is in the IP or not a valid
				// ConnectEx= string, for example
				return connectionString;
			}
		} else {
			return connectionString;
		}
	}

	/**
	 * True if any argument is null or only whitespace; with no arguments the result is false.
	 */
	private static boolean nullOrEmpty(String... strings) {
		for (String string : strings) {
			if (string == null || string.trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public String getConnectionString() {
		return getConnectionString(false);
	}

	public String getConnectionString(boolean encrypt) {
		String connStr = connectionString;
		if (encrypt) {
			int encIndex = connectionString.indexOf(CONNECT_PLAIN);
			// Encoding happens only when "Connect=" appears after position 0 and text follows it;
			// file paths and other strings come back unchanged.
			if (encIndex > 0 && connectionString.length() > encIndex + CONNECT_PLAIN.length()) {
				String plain = connectionString.substring(encIndex + CONNECT_PLAIN.length());
				String encrypted = EAEncryption.encode(plain);
				connStr = connectionString.substring(0, encIndex) + CONNECT_ENCRYPTED + encrypted;
			}
		}
		// A name is prefixed as "name --- ", the form extractNameFromConnectionString parses back.
		return nullOrEmpty(name) ? connStr : (name + " --- " + connStr);
	}

	@Override
	public String toString() {
		return "EAConnectionString [" + getConnectionString() + "]";
	}
	
	@Override
	public int hashCode() {
		// Built from the property map, the same map equals compares when the stored strings
		// differ.
		return connectionProps.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		// A String argument equals when it matches the stored text exactly or parses into an
		// instance with an equal map; any parsing exception gives false.
		if (other instanceof String) {
			if (this.connectionString.equals(other)) {
				return true;
			} else {
				try {
					other = new EAConnectionString((String) other);
				} catch (Exception e) {
					return false;
				}
			}
		}
		if (other instanceof EAConnectionString) {
			if (this.connectionString.equals(((EAConnectionString) other).connectionString)) {
				return true;
			} else {
				return this.connectionProps.equals(((EAConnectionString) other).connectionProps);
			}
		}
		return false;
	}
	
	public boolean equalsIgnoreCredentials(EAConnectionString other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		if (this.connectionString.equals(other.connectionString)) {
			return true;
		}
		// Compares maps without user id and integrated security; the password is already outside
		// the maps.
		Map<String, String> propsWithoutCredentials = getPropsWithoutCredentials(this.connectionProps);
		Map<String, String> otherPropsWithoutCredentials = getPropsWithoutCredentials(other.connectionProps);
		return propsWithoutCredentials.equals(otherPropsWithoutCredentials);
	}

	private Map<String, String> getPropsWithoutCredentials(Map<String, String> props) {
		// A copy is made only when a credential key is present; file maps are returned as they
		// are.
		if (props.containsKey(USER_ID.toLowerCase()) || props.containsKey(INTEGRATED_SECURITY.toLowerCase())) {
			HashMap<String, String> propsWithoutCredentials = new HashMap<String, String>(props);
			propsWithoutCredentials.remove(USER_ID.toLowerCase());
			propsWithoutCredentials.remove(INTEGRATED_SECURITY.toLowerCase());
			return propsWithoutCredentials;
		} else {
			return props;
		}
	}
	
	public boolean isFile() {
		return connectionProps.containsKey(FILE_PATH_PROP);
	}
	
	/**
	 * True for every parsed or built database target, including CLOUD, since each of those maps
	 * holds a DBType key.
	 */
	public boolean isRemoteDatabase() {
		return connectionProps.containsKey(DB_TYPE.toLowerCase());
	}
	
	public String getFile() {
		return connectionProps.get(FILE_PATH_PROP);
	}
	
	/**
	 * The stored value may be a number or, for parsed cloud strings, "CLOUD";
	 * valueOfDbType(String) handles both.
	 */
	public EADatabaseType getEADatabaseType() {
		return EADatabaseType.valueOfDbType(connectionProps.get(DB_TYPE.toLowerCase()));
	}

	public String getServer() {
		// Returns the combined "server,port" form, e.g. "db01,1433".
		return connectionProps.get(DATA_SOURCE.toLowerCase());
	}
	
	public String getUserId() {
		return connectionProps.get(USER_ID.toLowerCase());
	}
	
	public String getPassword() {
		return password;
	}

	public String getInitialCatalog() {
		return connectionProps.get(INITIAL_CATALOG.toLowerCase());
	}

	public String getUrlAddOn() {
		return urlAddOn;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	/**
	 * Only cloud strings parsed from text carry a protocol; instances built by the constructors
	 * give null here.
	 */
	public String getProtocol() {
		return connectionProps.get(PROTOCOL.toLowerCase());
	}
	
}
