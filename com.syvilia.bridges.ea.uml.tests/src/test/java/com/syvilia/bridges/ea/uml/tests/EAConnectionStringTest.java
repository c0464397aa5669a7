/*
 * Checks EAConnectionString on each form it accepts: a name --- path line, shortcut files holding
 * such a line after SHORTCUT_FILE_PREFIX, key=value properties files, DBType strings in two key
 * styles, and strings built from server, port, login, password, database and type. It also checks
 * equality with and without credentials, the messages of refused inputs, and that EAEncryption
 * encodes to printable ASCII and decodes back.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EAConnectionString's formats, equality and validation, and EAEncryption. */
public class EAConnectionStringTest {

	/**
	 * An MSSQL string with login, password, catalog and a server written host,port; tests compare
	 * against it or derive variants by replace.
	 */
	private static final String MSSQL = "DBType=1;Connect=Provider=SQLOLEDB.1;User ID=sa;Password=pw;Initial Catalog=ea;Data Source=srv,1433;LazyLoad=1;";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text to a new file of the temporary folder and returns its path for the
	 * constructor.
	 */
	private String write(String name, String text) throws IOException {
		return Files.writeString(tmp.newFile(name).toPath(), text).toString();
	}

	/**
	 * A 131072-byte file of zeros is accepted as a model file, while the short text file in
	 * validationErrors is refused.
	 */
	private String model(String name) throws IOException {
		File file = tmp.newFile(name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(128 * 1024);
		}
		return file.getPath();
	}

	@Test
	public void modelFile() throws Exception {
		String model = model("model.eap");
		// The part before --- is a display name and the part after it the path;
		// getConnectionString gives the input back unchanged.
		EAConnectionString cs = new EAConnectionString("Sales --- " + model);
		assertTrue(cs.isFile());
		assertFalse(cs.isRemoteDatabase());
		assertEquals(model, cs.getFile());
		assertEquals("Sales --- " + model, cs.getConnectionString());
	}

	@Test
	public void shortcutFiles() throws Exception {
		// The content after the prefix is parsed as a connection string, so server and password
		// come from its MSSQL part.
		EAConnectionString cs = new EAConnectionString(write("db.eap", EAConnectionString.SHORTCUT_FILE_PREFIX + "Sales --- " + MSSQL));
		assertEquals("Sales --- " + MSSQL, cs.getConnectionString());
		assertEquals("srv,1433", cs.getServer());
		assertEquals("pw", cs.getPassword());
		String model = model("model.eap");
		// A shortcut may also point to a model file, giving a file connection.
		EAConnectionString link = new EAConnectionString(write("link.eap", EAConnectionString.SHORTCUT_FILE_PREFIX + model));
		assertTrue(link.isFile());
		assertEquals(model, link.getFile());
	}

	@Test
	public void propertiesFiles() throws Exception {
		// The file name becomes the display name, server srv:1500 is written as Data
		// Source=srv,1500, and driver and connectionURLAddon are kept as given.
		EAConnectionString cs = new EAConnectionString(write("remote.eap",
				"server=srv:1500\ndatabase=ea\nlogin=sa\npassword=pw\ndriver=Microsoft JDBC Driver 11.2.0\nconnectionURLAddon=encrypt=false\n"));
		assertEquals("remote.eap --- DBType=1;Connect=Provider=SQLOLEDB.1;User ID=sa;Password=pw;Initial Catalog=ea;"
				+ "Data Source=srv,1500;Persist Security Info=False;LazyLoad=1;", cs.getConnectionString());
		assertEquals("pw", cs.getPassword());
		assertEquals("Microsoft JDBC Driver 11.2.0", cs.getDbDriver());
		assertEquals("encrypt=false", cs.getUrlAddOn());
		// no driver: the type from the file name; no login: integrated security
		EAConnectionString integrated = new EAConnectionString(write("srv.mssql.eap", "server=srv\ndatabase=ea\n"));
		assertEquals(EADatabaseType.MSSQL, integrated.getEADatabaseType());
		assertEquals("srv,1433", integrated.getServer());
		assertNull(integrated.getUserId());
		assertTrue(integrated.getConnectionString().contains("Integrated Security=SSPI"));
	}

	@Test
	public void connectionStrings() {
		EAConnectionString plain = new EAConnectionString(MSSQL);
		assertEquals(EADatabaseType.MSSQL, plain.getEADatabaseType());
		assertEquals("ea", plain.getInitialCatalog());
		assertEquals("sa", plain.getUserId());
		assertEquals("pw", plain.getPassword());
		// The SRC=server@catalog form with UID and PWD parses to a value equal to the Provider
		// form.
		EAConnectionString ea16 = new EAConnectionString("DBType=1;SRC=srv@ea;UID=sa;PWD=pw;");
		assertEquals(plain, ea16);
		assertEquals("pw", ea16.getPassword());
		// A CLOUD string built with port 805 and no login parses back with protocol https and
		// server srv,805.
		EAConnectionString built = new EAConnectionString("srv", "805", null, null, "ea", EADatabaseType.CLOUD);
		EAConnectionString cloud = new EAConnectionString(built.getConnectionString());
		assertEquals(EADatabaseType.CLOUD, cloud.getEADatabaseType());
		assertEquals("https", cloud.getProtocol());
		assertEquals("srv,805", cloud.getServer());
		assertEquals("ea", cloud.getInitialCatalog());
		// Without a port the type's default is added: 3050 for FIREBIRD here and 1433 for MSSQL
		// when the port is empty.
		assertEquals("srv,3050", new EAConnectionString("srv", "sysdba", "pw", "ea", EADatabaseType.FIREBIRD).getServer());
		assertTrue(new EAConnectionString("srv", "", "sa", "pw", "ea", EADatabaseType.MSSQL).getConnectionString()
				.contains("Data Source=srv,1433;"));
		// Splitting at the first = keeps the rest of the pair, so Password=p=w gives p=w.
		assertEquals("p=w", new EAConnectionString(MSSQL.replace("Password=pw", "Password=p=w")).getPassword());
	}

	@Test
	public void encryptedConnectionStringRoundTrip() {
		EAConnectionString cs = new EAConnectionString("srv", "sa", "pw", "ea", EADatabaseType.MSSQL);
		// The encrypted form replaces the plain fields with a ConnectEx value and takes
		// server_catalog, here srv_ea, as display name; reading it back gives an equal value and
		// the same password.
		String encrypted = cs.getConnectionString(true);
		assertTrue(encrypted, encrypted.startsWith("srv_ea --- DBType=1;ConnectEx="));
		assertFalse(encrypted.contains("Password"));
		EAConnectionString read = new EAConnectionString(encrypted);
		assertEquals(cs, read);
		assertEquals("pw", read.getPassword());
	}

	@Test
	public void equalityIgnoringCredentials() {
		EAConnectionString sa = new EAConnectionString(MSSQL);
		// equals ignores a differing password but not a differing login.
		assertTrue(sa.equals(new EAConnectionString("srv", "sa", "other", "ea", EADatabaseType.MSSQL)));
		EAConnectionString admin = new EAConnectionString("srv", "admin", "pw", "ea", EADatabaseType.MSSQL);
		assertFalse(sa.equals(admin));
		// equalsIgnoreCredentials ignores the login too, even a missing one, but still compares
		// the catalog.
		assertTrue(sa.equalsIgnoreCredentials(admin));
		assertTrue(sa.equalsIgnoreCredentials(new EAConnectionString("srv", null, null, "ea", EADatabaseType.MSSQL)));
		assertFalse(sa.equalsIgnoreCredentials(new EAConnectionString("srv", "sa", "pw", "other", EADatabaseType.MSSQL)));
	}

	@Test
	public void validationErrors() throws Exception {
		refused("null or empty", "");
		refused("file not found", tmp.getRoot() + "/missing.eap");
		refused("in shortcut file", write("link.eap", EAConnectionString.SHORTCUT_FILE_PREFIX + "missing.eap"));
		refused("must not be null or empty", write("small.eap", "neither shortcut nor properties"));
		refused("must not be null or empty", "DBType=99;User ID=sa;Initial Catalog=ea;Data Source=srv;");
		refused("unknown DBType", "DBType=2;SRC=srv@ea;UID=sa;PWD=pw;");
		refused("user is missing", "DBType=1;Password=pw;Initial Catalog=ea;Data Source=srv,1433;");
		// Type 3 refuses integrated security, and an MSSQL string with both login and integrated
		// security is refused since exactly one is allowed.
		refused("Integrated security", "DBType=3;Integrated Security=SSPI;Initial Catalog=ea;Data Source=srv,1521;");
		refused("Exactly one", "DBType=1;User ID=sa;Integrated Security=SSPI;Initial Catalog=ea;Data Source=srv;");
		try {
			// The builder constructor refuses a null server with a message naming Server.
			new EAConnectionString(null, "sa", "pw", "ea", EADatabaseType.MSSQL);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Server"));
		}
	}

	private static void refused(String reason, String connection) {
		try {
			new EAConnectionString(connection);
			fail(connection);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	@Test
	public void encryptionRoundTripWithSpecialCharacters() {
		String plain = "Jörg€";
		String encrypted = EAEncryption.encode(plain);
		// Each encoded character lies from 0x20 to 0x7E, so non-ASCII letters and the euro sign
		// come out encoded, and decode restores them.
		assertTrue(encrypted.chars().allMatch(c -> c >= 0x20 && c < 0x7f));
		assertEquals(plain, EAEncryption.decode(encrypted));
	}
}
