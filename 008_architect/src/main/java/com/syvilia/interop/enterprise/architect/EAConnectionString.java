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
 * The representation of a connection to a database or file based model
 * repositories.
 * <p>
 * There are three major parts to a EAConnectionString. The simplest one
 * represents a mere path to local database repository file.
 * 
 * <pre>
 *   path
 * </pre>
 * 
 * The second option is to build the connection string out of a remote database
 * configuration file. The used database configuration file provides
 * authorization and connection details needed to connect to the database like,
 * e.g., it's driver, name, and server. A file whose first line starts with
 * {@code EAConnectString:} is treated as shortcut file instead.
 * 
 * <pre>
 *   file
 * </pre>
 * 
 * The third option is to directly specify an EA connection string containing
 * the main properties required to connect to a remote database.
 * 
 * <pre>
 *   DBType=type;Initial Catalog=database;Data Source=server[;User ID=user[;Password=password]]
 * </pre>
 * 
 * Each input may be preceded by a name and the delimiter {@code ---}.
 * <p>
 * The encryption of passwords for connections is currently not supported.
 *
 */
public class EAConnectionString
{

  // General Enterprise Architect technical meta-data

  private static final String DB_TYPE = "DBType";
  private static final String USER_ID = "User ID";
  private static final String PASSWORD = "Password";
  private static final String INTEGRATED_SECURITY = "Integrated Security";
  private static final String DATA_SOURCE = "Data Source";
  private static final String INITIAL_CATALOG = "Initial Catalog";
  private static final String CONNECT_PROVIDER = "Connect=Provider";
  private static final String CONNECT_ENCRYPTED = "ConnectEx=";
  public static final String SHORTCUT_FILE_PREFIX = "EAConnectString:";
  private static final String FILE_PATH_PROP = "path";
  public static final String PROP_SERVER = "server";
  public static final String PROP_DATABASE = "database";
  public static final String PROP_LOGIN = "login";
  public static final String PROP_PASSWORD = "password";
  public static final String PROP_DRIVER = "driver";
  public static final String PROP_CONNECTION_URL_ADDON = "connectionURLAddon";

  /**
   * The enum containing the supported EA database types.
   *
   */
  public enum EADatabaseType
  {
    /**
     * The numeric code is written as the DBType value. MYSQL and POSTGRES share a provider and
     * differ only by code.
     */
    MYSQL(0, "MSDASQL.1"), MSSQL(1, "SQLOLEDB.1"), ORACLE(3, "OraOLEDB.Oracle.1"),
    // Postgres uses a generic OLE DB Provider for Postgres (MSDASQL.1)
    POSTGRES(4, "MSDASQL.1");
    public final int dbType;
    public final String connectProvider;

    private EADatabaseType(int dbType, String connectProvider)
    {
      this.dbType = dbType;
      this.connectProvider = connectProvider;
    }

    public static EADatabaseType valueOfDbType(String dbType)
    {
      if (nullOrEmpty(dbType))
      {
        return null;
      }
      for (EADatabaseType databaseType : EADatabaseType.values())
      {
        // Both the name, case-insensitively, and the numeric code are accepted, e.g. "mssql" or
        // "1". Code 2 matches no constant.
        if (databaseType.name().equalsIgnoreCase(dbType) || String.valueOf(databaseType.dbType).equals(dbType))
        {
          return databaseType;
        }
      }
      return null;
    }
  }

  /**
   * Keys are stored lowercase, and every map lookup uses the lowercased constant.
   */
  private static final Set<String> RELEVANT_CONNECTION_STRING_KEYS = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(DB_TYPE.toLowerCase(), USER_ID.toLowerCase(), INTEGRATED_SECURITY.toLowerCase(), DATA_SOURCE.toLowerCase(),
          INITIAL_CATALOG.toLowerCase())));

  private static final int KB_128 = 128 * 1024;
  /**
   * Greedy group 1 makes the last whitespace-delimited "---" the separator. "Prod ---
   * DBType=1;..." yields name "Prod", while "a---b" has no surrounding whitespace and does not
   * match.
   */
  private static final Pattern PATTERN_CONNECTION_STRING_AND_NAME = Pattern.compile("(.+)\\s+\\-\\-\\-\\s+(.+)");
  /**
   * Greedy group 1 makes the last ':' or ',' followed only by digits the port, e.g.
   * "db.example:3306" gives "db.example" and "3306". Without trailing digits the whole string is
   * the server and the port is null.
   */
  private static final Pattern PATTERN_SERVER_AND_PORT = Pattern.compile("(.+)[:,](\\d+)");

  /**
   * The complete connection string, might differ from original string which was
   * used to build this object
   */
  private final String connectionString, name, password, urlAddOn, dbDriver;

  /**
   * A mapping of the most relevant connection properties. Depending on given
   * input the individual entries can differ for example, if a local file is
   * defined or a remote server. Gross changes like from a local file to a
   * remote server are, however, not supported. See
   * {@link #RELEVANT_CONNECTION_STRING_KEYS} for a list of possible properties.
   * <p>
   * In case of a local, file based repository this map will contain only a
   * single entry:
   * 
   * <pre>
   * {path=/path/to/repo.eap}
   * </pre>
   * 
   * In case of a remote database repository this list can look like this:
   * 
   * <pre>
   * {dbtype=0, data source=db.example, user id=myUser, initial catalog=myDatabase, integrated security=null}
   * </pre>
   * 
   */
  private final Map<String, String> connectionProps;

  /**
   * Constructs an {@link EAConnectionString} of the given parameters.
   * 
   * @param server
   *          The server address, with or without port.
   * @param user
   *          The user id.
   * @param password
   *          The password.
   * @param database
   *          The initial catalog (database) to connect to.
   * @param databaseType
   *          The database type.
   */
  public EAConnectionString(String server, String user, String password, String database, EADatabaseType databaseType)
  {
    // Both helpers reject a null server before delegation, with IllegalArgumentException.
    this(getServerWithoutPort(server), getPortFromServer(server), user, password, database, databaseType);
  }

  private static String getServerWithoutPort(String server)
  {
    if (server == null)
    {
      throw new IllegalArgumentException("Server must not be null");
    }
    Matcher matcher = PATTERN_SERVER_AND_PORT.matcher(server);
    return matcher.matches() ? matcher.group(1) : server;
  }

  private static String getPortFromServer(String server)
  {
    if (server == null)
    {
      throw new IllegalArgumentException("Server must not be null");
    }
    Matcher matcher = PATTERN_SERVER_AND_PORT.matcher(server);
    return matcher.matches() ? matcher.group(2) : null;
  }

  /**
   * Constructs an {@link EAConnectionString} of the given parameters.
   * 
   * @param server
   *          The server address.
   * @param port
   *          The port of the server or <code>null</code> if server address
   *          includes port number.
   * @param user
   *          The user id.
   * @param password
   *          The password.
   * @param database
   *          The initial catalog (database) to connect to.
   * @param databaseType
   *          The database type.
   */
  public EAConnectionString(String server, String port, String user, String password, String database,
      EADatabaseType databaseType)
  {
    this(server, port, user, password, database, databaseType, null, null);
  }

  /**
   * Constructs an {@link EAConnectionString} of the given parameters.
   * 
   * @param server
   *          The server address.
   * @param port
   *          The port of the server or <code>null</code> if server address
   *          includes port number.
   * @param user
   *          The user id, <code>null</code> or empty if Windows authentication
   *          should be used.
   * @param password
   *          The password.
   * @param database
   *          The initial catalog (database) to connect to.
   * @param databaseType
   *          The database type.
   * @param connectionUrlAddOn
   *          The URL add-on to using during connecting to the database
   *          server, e.g., <code>MOJOPooling=false</code>.
   * @param dbDriver
   *          The class of the driver to use, e.g.,
   *          <code>org.postgresql.Driver</code>.
   */
  public EAConnectionString(String server, String port, String user, String password, String database,
      EADatabaseType databaseType, String connectionUrlAddOn, String dbDriver)
  {
    final boolean userSpecified = !nullOrEmpty(user);
    // The port is always joined with a comma, so "db.example:3306" passed to the five-argument
    // constructor becomes data source "db.example,3306".
    final String serverAndPort = server + (nullOrEmpty(port) ? "" : "," + port);
    Map<String, String> props = new HashMap<String, String>();
    // The key is kept with a null value so the map still holds five entries for validation.
    props.put(USER_ID.toLowerCase(), userSpecified ? user : null);
    props.put(DATA_SOURCE.toLowerCase(), serverAndPort);
    props.put(INITIAL_CATALOG.toLowerCase(), database);
    // databaseType must be non-null because it is dereferenced here, before validation runs.
    props.put(DB_TYPE.toLowerCase(), String.valueOf(databaseType.dbType));
    // This is the inverse of the user entry, keeping the exactly-one rule of validation.
    props.put(INTEGRATED_SECURITY.toLowerCase(), userSpecified ? null : "SSPI");

    this.connectionString = buildConnectionString(user, password, serverAndPort, database, databaseType);
    this.connectionProps = Collections.unmodifiableMap(props);

    // The name omits the port, e.g. "db.example:3306" with "myDatabase" gives
    // "db.example_myDatabase".
    this.name = String.format("%s_%s", server, database);
    this.password = password;
    this.urlAddOn = connectionUrlAddOn;
    this.dbDriver = dbDriver;

    validateConnectionProperties(connectionProps, password);
  }

  /**
   * Constructs an {@link EAConnectionString} of the given path or file.
   * 
   * @param osPathOrConnectionString
   *          The path, EA connection string or remote database configuration
   *          file.
   */
  public EAConnectionString(String osPathOrConnectionString)
  {
    if (nullOrEmpty(osPathOrConnectionString))
    {
      throw new IllegalArgumentException("Argument must not be null or empty");
    }
    Map.Entry<String, String> nameAndConnectionString = extractNameFromConnectionString(osPathOrConnectionString);
    String osPathOrConnectionStringWithoutName = nameAndConnectionString.getValue();
    String preliminaryName = nameAndConnectionString.getKey();
    String preliminaryUrlAddOn = null;
    String preliminaryDbDriver = null;

    // Detection is substring-based and case-insensitive, so any input mentioning dbtype, initial
    // catalog and data source is taken as a connection string. Input containing "ConnectEx="
    // throws UnsupportedOperationException here.
    if (isValidConnectionString(osPathOrConnectionStringWithoutName))
    { // EA connection string is directly provided
      this.connectionString = osPathOrConnectionStringWithoutName;
      Map<String, String> props = splitConnectionString(osPathOrConnectionStringWithoutName);
      // The password is removed before wrapping so it never takes part in map equality or hashing,
      // and the map keeps five keys.
      this.password = props.remove(PASSWORD.toLowerCase());
      this.connectionProps = Collections.unmodifiableMap(props);
    }
    else
    {
      File file = getFileFromPath(osPathOrConnectionStringWithoutName);
      if (file == null)
      {
        throw new IllegalArgumentException("Unknown format or file not found (file or EA connection string expected): "
            + osPathOrConnectionString);
      }
      else if (isRemoteDatabaseConfigFile(file))
      {
        // Without an explicit "name ---" prefix the file name becomes the name.
        preliminaryName = nullOrEmpty(preliminaryName) ? file.getName() : preliminaryName;
        // might be a shortcut file
        String shortcutFileFirstLine = getShortcutFileFirstLine(file);
        if (shortcutFileFirstLine != null)
        {
          // A name inside the shortcut line overrides both the outer name and the file name.
          Map.Entry<String, String> shortcutNameAndConnectionString = extractNameFromConnectionString(shortcutFileFirstLine);
          if (!nullOrEmpty(shortcutNameAndConnectionString.getKey()))
          {
            preliminaryName = shortcutNameAndConnectionString.getKey();
          }
          String shortcutConnectionString = shortcutNameAndConnectionString.getValue();
          if (isValidConnectionString(shortcutConnectionString))
          { // valid EA connection string inside shortcut file
            this.connectionString = shortcutConnectionString;
            Map<String, String> props = splitConnectionString(shortcutConnectionString);
            this.password = props.remove(PASSWORD.toLowerCase());
            this.connectionProps = Collections.unmodifiableMap(props);
          }
          else
          { // could be the path to another shortcut file
            // The linked file is not opened. The result is treated as a local repository at its
            // absolute path, while the connection string stays the shortcut file path.
            File linkedFile = getFileFromPath(shortcutConnectionString);
            if (linkedFile == null)
            {
              throw new IllegalArgumentException("Unknown format or file '" + shortcutFileFirstLine
                  + "' in shortcut file (file or EA connection string expected): " + osPathOrConnectionString);
            }
            else
            {
              this.connectionString = osPathOrConnectionStringWithoutName;
              this.password = null;
              this.connectionProps = Collections.singletonMap(FILE_PATH_PROP, linkedFile.getAbsolutePath());
            }
          }
        }
        else
        { // normal remote database configuration file
          Map<String, String> props = new HashMap<String, String>();
          // The helper fills seven keys; password, URL add-on and driver are removed so the five
          // relevant keys remain for validation.
          this.connectionString = readRemoteDatabaseConfigFile(file, props);
          this.password = props.remove(PASSWORD.toLowerCase());
          preliminaryUrlAddOn = props.remove(PROP_CONNECTION_URL_ADDON);
          preliminaryDbDriver = props.remove(PROP_DRIVER);
          this.connectionProps = Collections.unmodifiableMap(props);
        }
      }
      else
      { // local database file
        this.connectionString = osPathOrConnectionStringWithoutName;
        this.password = null;
        this.connectionProps = Collections.singletonMap(FILE_PATH_PROP, file.getAbsolutePath());
      }
    }
    // These final fields are assigned once after all branches; the preliminary locals collect the
    // values each branch may override.
    this.name = preliminaryName;
    this.urlAddOn = preliminaryUrlAddOn;
    this.dbDriver = preliminaryDbDriver;

    validateConnectionProperties(connectionProps, password);
  }

  private Map.Entry<String, String> extractNameFromConnectionString(String connectionString)
  {
    Matcher matcher = PATTERN_CONNECTION_STRING_AND_NAME.matcher(connectionString);
    if (matcher.matches())
    {
      String name = matcher.group(1).trim();
      String connectionStringWithoutName = matcher.group(2).trim();
      return new AbstractMap.SimpleImmutableEntry<String, String>(name, connectionStringWithoutName);
    }
    else
    {
      return new AbstractMap.SimpleImmutableEntry<String, String>(null, connectionString);
    }
  }

  private static String buildConnectionString(String user, String password, final String serverAndPort,
      final String database, EADatabaseType databaseType)
  {
    // A null type only arrives from configuration files. The map then holds a null dbtype, which
    // validation rejects.
    final int dbType = databaseType == null ? -1 : databaseType.dbType;
    final String connectProvider = databaseType == null ? "" : databaseType.connectProvider;
    if (nullOrEmpty(user))
    { // Windows authentication
      // Example: "DBType=1;Connect=Provider=SQLOLEDB.1;Integrated Security=SSPI;Initial
      // Catalog=db;Data Source=srv,1433;Persist Security Info=False;LazyLoad=1;".
      return String.format("%s=%d;%s=%s;%s=SSPI;%s=%s;%s=%s;Persist Security Info=False;LazyLoad=1;", DB_TYPE, dbType,
          CONNECT_PROVIDER, connectProvider, INTEGRATED_SECURITY, INITIAL_CATALOG, database, DATA_SOURCE, serverAndPort);
    }
    else
    {
      return String.format("%s=%d;%s=%s;%s=%s;%s;%s=%s;%s=%s;Persist Security Info=False;LazyLoad=1;", DB_TYPE, dbType,
          CONNECT_PROVIDER, connectProvider, USER_ID, user,
          (nullOrEmpty(password) ? "" : ("Password=" + password)), INITIAL_CATALOG, database, DATA_SOURCE,
          serverAndPort);
    }
  }

  private static String getShortcutFileFirstLine(File file)
  {
    String firstLine = readFirstLine(file);
    // The prefix must start the first line and is case-sensitive. The remainder is returned
    // untrimmed.
    if (firstLine != null && firstLine.startsWith(SHORTCUT_FILE_PREFIX))
    {
      return firstLine.substring((SHORTCUT_FILE_PREFIX.length()));
    }
    return null;
  }

  private static String readRemoteDatabaseConfigFile(File file, Map<String, String> props)
  {
    Properties properties = loadProperties(file);
    // Missing keys default to "" and all values are trimmed. An empty login later selects
    // integrated security SSPI.
    String database = properties.getProperty(PROP_DATABASE, "").trim();
    String user = properties.getProperty(PROP_LOGIN, "").trim();
    String password = properties.getProperty(PROP_PASSWORD, "").trim();
    String driver = properties.getProperty(PROP_DRIVER, "").trim();
    String serverAndPort = properties.getProperty(PROP_SERVER, "").trim();
    // replace possible ':' separator in server address (host:port) with ',' comma
    serverAndPort = serverAndPort == null ? null : serverAndPort.replace(':', ',');
    final String connectionURLAddon = properties.getProperty(PROP_CONNECTION_URL_ADDON, "").trim();

    EADatabaseType databaseType = getDatabaseTypeFromDriver(driver, file.getName());

    props.put(USER_ID.toLowerCase(), nullOrEmpty(user) ? null : user);
    props.put(PASSWORD.toLowerCase(), nullOrEmpty(password) ? null : password);
    props.put(INTEGRATED_SECURITY.toLowerCase(), nullOrEmpty(user) ? "SSPI" : null);
    props.put(DATA_SOURCE.toLowerCase(), serverAndPort);
    props.put(INITIAL_CATALOG.toLowerCase(), database);
    props.put(DB_TYPE.toLowerCase(), databaseType == null ? null : String.valueOf(databaseType.dbType));
    props.put(PROP_CONNECTION_URL_ADDON, nullOrEmpty(connectionURLAddon) ? null : connectionURLAddon);
    props.put(PROP_DRIVER, nullOrEmpty(driver) ? null : driver);
    return buildConnectionString(user, password, serverAndPort, database, databaseType);
  }

  private static String readFirstLine(final File file)
  {
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(file));
      // Only the first line is read. Any exception yields null, so the file is then loaded as a
      // properties file.
      return reader.readLine();
    }
    catch (Exception ignore)
    {
      return null;
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ignore)
        {
        }
      }
    }
  }

  /**
   * Returns a supported {@link EADatabaseType} of the given driver. In case the
   * driver is <code>null</code> or empty the double extension of the file is
   * used as secondary {@link EADatabaseType} input which has the form {@code
   * filename.db_type.config} (note, that the middle extension needs at least
   * three characters, thus {@code a.b.c} is seen as single extension only
   * although is dot-separated as well). This is also the fallback in case the
   * driver name is not supported.
   * 
   * @param driver
   *          The driver.
   * @param fileName
   *          The filename used as fall-back.
   * 
   * @return A valid {@link EADatabaseType} or <code>null</code>.
   */
  private static EADatabaseType getDatabaseTypeFromDriver(String driver, String fileName)
  {
    if (nullOrEmpty(driver))
    {
      return getDatabaseTypeFromFileName(fileName);
    }
    else
    {
      for (EADatabaseType databaseType : EADatabaseType.values())
      {
        // Substrings are tried in declaration order, so "org.postgresql.Driver" resolves to
        // POSTGRES. Drivers naming no constant fall through to the case-sensitive "Microsoft JDBC
        // Driver" prefix, then to the file name.
        if (driver.toLowerCase().contains(databaseType.name().toLowerCase()))
        {
          return databaseType;
        }
      }
      if (driver.startsWith("Microsoft JDBC Driver"))
      {
        return EADatabaseType.MSSQL;
      }
      return getDatabaseTypeFromFileName(fileName);
    }
  }

  private static EADatabaseType getDatabaseTypeFromFileName(String fileName)
  {
    if (nullOrEmpty(fileName))
    {
      return null;
    }
    int lastIndex = fileName.lastIndexOf('.');
    if (lastIndex == -1)
    {
      return null;
    }
    // When the last dot is at index 0, lastIndexOf with -1 returns -1, so ".config" yields null.
    int secondLastIndex = fileName.lastIndexOf('.', lastIndex - 1);
    if (secondLastIndex == -1)
    {
      return null;
    }
    // The middle extension needs at least three characters: "repo.pg.config" gives a distance of 3
    // and returns null, while "repo.mssql.config" yields MSSQL. Only enum names match here, not
    // numeric codes.
    if (lastIndex - secondLastIndex < 4)
    {
      return null;
    }
    final String doubleFileExtension = fileName.substring(secondLastIndex + 1, lastIndex);
    for (EADatabaseType databaseType : EADatabaseType.values())
    {
      if (databaseType.name().equalsIgnoreCase(doubleFileExtension))
      {
        return databaseType;
      }
    }
    return null;
  }

  private static Properties loadProperties(File file)
  {
    try
    {
      return doLoadProperties(file);
    }
    catch (IOException e)
    {
      // Any read failure surfaces as IllegalArgumentException naming the absolute path.
      throw new IllegalArgumentException("Unexpected file format (remote database configuration file expected): "
          + file.getAbsolutePath());
    }
  }

  private static Properties doLoadProperties(File file) throws IOException
  {
    Properties properties = new Properties();
    try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file)))
    {
      properties.load(stream);
    }
    return properties;
  }

  private static File getFileFromPath(String path)
  {
    if (nullOrEmpty(path))
    {
      return null;
    }

    File pathFile = new File(path);
    // An existing directory returns null and is not retried under user.dir. Only non-existent
    // paths are resolved against the working directory.
    if (pathFile.exists())
    {
      return pathFile.isFile() ? pathFile : null;
    }
    else
    {
      // try from current user directory (e.g. EA and model working directory) if
      // path is relative
      String cwd = System.getProperty("user.dir");
      if (!nullOrEmpty(cwd))
      {
        String cwdPath = concatPath(cwd, path);
        File cwdPathFile = new File(cwdPath);
        if (cwdPathFile.exists() && cwdPathFile.isFile())
        {
          return cwdPathFile.isFile() ? cwdPathFile : null;
        }
      }
    }
    return null;
  }

  private static String concatPath(String cwd, String path)
  {
    // cwd with trailing path separator
    if (cwd.endsWith(File.separator) || cwd.endsWith("/"))
    {
      return cwd + path;
    }
    else
    {
      // path is with leading path separator
      if (path.startsWith(File.separator) || path.startsWith("/"))
      {
        return cwd + path;
      }
      else
      {
        // neither cwd nor path with path separator at concat position
        return cwd + File.separator + path;
      }
    }
  }

  private static boolean isRemoteDatabaseConfigFile(File file)
  {
    // Files of 131072 bytes or more are treated as local repositories instead.
    if (file != null && file.exists() && file.isFile() && file.length() < KB_128)
    {
      return true;
    }
    return false;
  }

  private static void validateConnectionProperties(Map<String, String> connectionProps, String password)
  {
    // A single-entry map is valid only as the local file form, {path=...}; any other single key is
    // an internal error.
    if (connectionProps.size() == 1)
    {
      if (FILE_PATH_PROP.equals(connectionProps.keySet().iterator().next()))
      { // a file
        return;
      }
      throw new IllegalStateException("Invalid internal properties: " + connectionProps);
    }
    // A remote map must hold exactly the five relevant keys, so callers must strip password, URL
    // add-on and driver and pre-seed optional keys with null before this check.
    if (connectionProps.size() != RELEVANT_CONNECTION_STRING_KEYS.size())
    {
      throw new IllegalArgumentException("Unexpected number of connection string properties.\n" + "Expected: "
          + new TreeSet<String>(RELEVANT_CONNECTION_STRING_KEYS) + "\n" + "Actual: "
          + new TreeSet<String>(connectionProps.keySet()));
    }
    final String server = connectionProps.get(DATA_SOURCE.toLowerCase());
    final String user = connectionProps.get(USER_ID.toLowerCase());
    final String database = connectionProps.get(INITIAL_CATALOG.toLowerCase());
    final String integratedSecurity = connectionProps.get(INTEGRATED_SECURITY.toLowerCase());
    final EADatabaseType databaseType = EADatabaseType.valueOfDbType(connectionProps.get(DB_TYPE.toLowerCase()));

    if (nullOrEmpty(server, database) || databaseType == null)
    {
      throw new IllegalArgumentException("Arguments server, database, and database type must not be null or empty.");
    }
    boolean userNullOrEmpty = nullOrEmpty(user);
    if (userNullOrEmpty && !nullOrEmpty(password))
    {
      throw new IllegalArgumentException("Password is set but user is missing.");
    }
    // Exactly one of user and integrated security must be non-empty: both empty gives true^true,
    // both set gives false^false, and either way it throws.
    final boolean integratedSecuritySet = userNullOrEmpty ^ nullOrEmpty(integratedSecurity);
    if (!integratedSecuritySet)
    {
      throw new IllegalArgumentException(
          "Exactly one of the following options must be set: integrated security or login credentials.");
    }
    // Integrated security is accepted only for MSSQL; every other type requires a user.
    if (databaseType != EADatabaseType.MSSQL && userNullOrEmpty)
    {
      throw new IllegalArgumentException(
          "Integrated security (empty user and password) is only supported for MSSQL database type.");
    }
  }

  private static boolean isValidConnectionString(String connectionString)
  {
    String connectionStringLowerCase = connectionString.toLowerCase();
    if (connectionStringLowerCase.contains(CONNECT_ENCRYPTED.toLowerCase()))
    {
      throw new UnsupportedOperationException("Encrypted connection strings are currently not supported.");
    }
    if (connectionStringLowerCase.contains(DB_TYPE.toLowerCase())
        && connectionStringLowerCase.contains(INITIAL_CATALOG.toLowerCase())
        && connectionStringLowerCase.contains(DATA_SOURCE.toLowerCase()))
    {
      return true;
    }
    return false;
  }

  private static Map<String, String> splitConnectionString(String connectionString)
  {
    HashMap<String, String> props = new HashMap<String, String>();
    // Optional keys are pre-seeded with null so the map keeps all five relevant keys when the
    // string omits them, which the size check in validation requires.
    props.put(INTEGRATED_SECURITY.toLowerCase(), null);
    props.put(USER_ID.toLowerCase(), null);
    props.put(PASSWORD.toLowerCase(), null);
    String[] pairs = connectionString.split(";");
    for (String pair : pairs)
    {
      // The split limit of 2 keeps '=' inside values, e.g. "Password=a=b" yields "a=b". Pairs
      // without '=' are ignored, keys are matched lowercased but untrimmed, and a repeated key
      // overwrites the earlier one.
      String[] tuple = pair.split("=", 2);
      if (tuple.length == 2)
      {
        if (RELEVANT_CONNECTION_STRING_KEYS.contains(tuple[0].toLowerCase()))
        {
          props.put(tuple[0].toLowerCase(), tuple[1]);
        }
        else if (PASSWORD.equalsIgnoreCase(tuple[0]))
        {
          // password needs an explicit check
          props.put(tuple[0].toLowerCase(), tuple[1]);
        }
      }
    }
    return props;
  }

  /**
   * Returns true if any argument is null or blank; an empty argument list gives false.
   */
  private static boolean nullOrEmpty(String... strings)
  {
    for (String string : strings)
    {
      if (string == null || string.trim().isEmpty())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the connection string. In case a name is set, the name and the
   * connection string with delimiter {@code ---} in-between is returned.
   * 
   * @return The connection string.
   */
  public String getConnectionString()
  {
    // The " --- " form parses back to the same name through extractNameFromConnectionString.
    return nullOrEmpty(this.name) ? this.connectionString : this.name + " --- " + this.connectionString;
  }

  @Override
  public String toString()
  {
    return "EAConnectionString [" + getConnectionString() + "]";
  }

  @Override
  public int hashCode()
  {
    // The hash is derived from the property map only; the name, password, add-on and driver do not
    // contribute.
    return this.connectionProps.hashCode();
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == null)
    {
      return false;
    }
    if (this == other)
    {
      return true;
    }
    // EAConnectionStrings of both objects share the same generating input
    if (other instanceof String && connectionString.equals(other))
    {
      return true;
    }
    // equality based on EAConnectionString often relies on EAConnectionString ->
    // String -> EAConnectionString transformation. The comparison of underlying
    // connection property map has to be successful to be considered to be equal
    if (other instanceof String)
    {
      try
      {
        // Parsing may read files from disk; any failure, including for encrypted strings, yields
        // false.
        other = new EAConnectionString((String) other);
      }
      catch (Exception e)
      { // unable to create comparable object type
        return false;
      }
    }
    if (other instanceof EAConnectionString)
    {
      if (this.connectionString.equals(((EAConnectionString) other).connectionString))
      { // containing the same EA database connection string
        return true;
      }
      return this.connectionProps.equals(((EAConnectionString) other).connectionProps);
    }
    return false;
  }

  /**
   * Determines the equality of an {@link EAConnectionString} with the current
   * {@link EAConnectionString} type while ignoring authentication properties.
   * 
   * @param other
   *          The other {@link EAConnectionString}.
   * @return <code>true</code> if other connection string is equal to this one
   *         with possible different authentication credentials.
   */
  public boolean equalsIgnoreCredentials(EAConnectionString other)
  {
    if (other == null)
    {
      return false;
    }
    if (this == other)
    {
      return true;
    }
    if (this.connectionString.equals(other.connectionString))
    {
      return true;
    }
    final Map<String, String> propsWithoutCredentials = getPropsWithoutCredentials(this.connectionProps);
    final Map<String, String> otherPropsWithoutCredentials = getPropsWithoutCredentials(other.connectionProps);
    return propsWithoutCredentials.equals(otherPropsWithoutCredentials);
  }

  private Map<String, String> getPropsWithoutCredentials(Map<String, String> props)
  {
    // File maps carry no credential keys and are returned as-is.
    if (!props.containsKey(USER_ID.toLowerCase()) && !props.containsKey(INTEGRATED_SECURITY.toLowerCase()))
    { // neither user, nor integrated security
      return props;
    }
    HashMap<String, String> propsWithoutCredentials = new HashMap<String, String>(props);

    // source and target might have different user ids or different security types used in general
    propsWithoutCredentials.remove(USER_ID.toLowerCase());
    propsWithoutCredentials.remove(INTEGRATED_SECURITY.toLowerCase());
    return propsWithoutCredentials;
  }

  /**
   * <code>true</code> indicates that the path to the repository file is the
   * core element of this {@link EAConnectionString}.
   * 
   * @return Whether this {@link EAConnectionString} represents a local file or
   *         not.
   */
  public boolean isFile()
  {
    // True exactly when the map is the single-entry path form.
    return this.connectionProps.containsKey(FILE_PATH_PROP);
  }

  /**
   * <code>true</code> indicates that the server and database information
   * is required to build the complete {@link EAConnectionString}.
   * 
   * @return Whether this {@link EAConnectionString} represents a remote database
   *         or not.
   */
  public boolean isRemoteDatabase()
  {
    // Only remote maps contain dbtype; file maps hold just the path key.
    return this.connectionProps.containsKey(DB_TYPE.toLowerCase());
  }

  /**
   * Returns the file path of this {@link EAConnectionString}.
   * 
   * @return File path, means the value of the {@code path} property.
   */
  public String getFile()
  {
    return this.connectionProps.get(FILE_PATH_PROP);
  }

  /**
   * Returns the {@link EADatabaseType} of this {@link EAConnectionString}.
   * 
   * @return The {@link EADatabaseType}.
   */
  public EADatabaseType getEADatabaseType()
  {
    return EADatabaseType.valueOfDbType(this.connectionProps.get(DB_TYPE.toLowerCase()));
  }

  /**
   * Returns the server address of this {@link EAConnectionString}.
   * @return Server address.
   */
  public String getServer()
  {
    return this.connectionProps.get(DATA_SOURCE.toLowerCase());
  }

  /**
   * Returns the user id of this {@link EAConnectionString}.
   * @return User id.
   */
  public String getUserId()
  {
    return this.connectionProps.get(USER_ID.toLowerCase());
  }

  /**
   * Returns the password of this {@link EAConnectionString}.
   * @return Password.
   */
  public String getPassword()
  {
    return this.password;
  }

  /**
   * Returns the initial catalog (database) of this {@link EAConnectionString}.
   * @return Initial catalog (database).
   */
  public String getInitialCatalog()
  {
    return this.connectionProps.get(INITIAL_CATALOG.toLowerCase());
  }

  public String getUrlAddOn()
  {
    return this.urlAddOn;
  }

  public String getDbDriver()
  {
    return this.dbDriver;
  }
}
