/*
 * Checks both saveToFile forms of PropertiesHelper against files that EAConnectionString reads
 * back. One form writes a connection as a plain or encrypted shortcut; the other writes an ordered
 * key/value map as a properties file. Files go into a workspace project from EapFixture and are
 * read as raw ISO-8859-1 text so the exact content can be compared.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class PropertiesHelperTest {

	@Test
	public void writesShortcutsPlainAndEncryptedAndPropertiesFilesThatReadBack() throws Exception {
		final IProject project = EapFixture.project("properties-helper");
		final EAConnectionString connection = new EAConnectionString("db.example.com,1433", "sa", "secret", "ea", EAConnectionString.EADatabaseType.MSSQL);
		final IFile plain = project.getFile("plain.eap"), encrypted = project.getFile("encrypted.eap"), props = project.getFile("props.mssql.eap");
		PropertiesHelper.saveToFile(plain, connection, false, null);
		PropertiesHelper.saveToFile(encrypted, connection, true, null);
		// The plain form is exactly the prefix followed by the connection's own connection string.
		assertEquals("EAConnectString:" + connection.getConnectionString(), read(plain));
		assertTrue(read(encrypted).startsWith("EAConnectString:"));
		// The encrypted form keeps the same prefix, but the password text must not appear anywhere
		// in the file.
		assertFalse(read(encrypted).contains("secret"));
		for (IFile file : new IFile[] { plain, encrypted }) {
			// Each file is parsed again from its disk path. Both must give back the original
			// password and compare equal to the original connection.
			final EAConnectionString back = new EAConnectionString(file.getLocation().toOSString());
			assertEquals("secret", back.getPassword());
			assertTrue(back.equals(connection));
		}

		// LinkedHashMap keeps insertion order, which the startsWith check below depends on. The
		// first key holds newlines and its value ends in "\n", so the expected text has the
		// comment lines written as given and a blank line after "today".
		final Map<String, String> properties = new LinkedHashMap<>();
		properties.put("# Configuration file\n# Creation date", "today\n");
		properties.put("server", "db.example.com:1433");
		properties.put("database", "ea");
		properties.put("login", "sa");
		// The password is stored already encoded. Reading it back returns the encoded form, which
		// EAEncryption.decode turns into the original text.
		properties.put("password", DatabaseHelper.enc("nhj#?uw"));
		PropertiesHelper.saveToFile(props, properties, null);
		assertTrue(read(props).startsWith("# Configuration file\n# Creation date=today\n\nserver=db.example.com:1433\ndatabase=ea\nlogin=sa\npassword="));
		final EAConnectionString back = new EAConnectionString(props.getLocation().toOSString());
		assertEquals("nhj#?uw", EAEncryption.decode(back.getPassword()));
		// The file holds host:port, but the parsed server is reported with a comma,
		// "db.example.com,1433".
		assertEquals("db.example.com,1433", back.getServer());
		assertEquals(EAConnectionString.EADatabaseType.MSSQL, back.getEADatabaseType());
	}

	private static String read(IFile file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so no bytes are replaced or lost when the exact
		// text is compared.
		return new String(Files.readAllBytes(file.getLocation().toFile().toPath()), "ISO-8859-1");
	}
}
