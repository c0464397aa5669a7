/*
 * Checks how the cloud and MSSQL drivers turn login, password, server, database and URL add-on
 * into a connection URL, and that the cloud driver's connection test fails when nothing listens.
 * Each check builds a driver directly and reads the url field of the result.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.jdbc.CloudAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;

import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.Test;

public class DBDriversTest {

	@Test
	public void cloudUrlIsBuiltFromProtocolServerAndDatabaseAndFailsWhenNothingListens() throws Exception {
		final ITestableDBDriver cloud = new CloudAccess();
		// The server argument carries protocol and host:port joined by a colon, and empty or null
		// login and password give the same URL, while a blank database gives a null URL.
		assertEquals("http://localhost:1804/database", cloud.buildConnectionUrl("", "", "http:localhost:1804", "database", null, null).url);
		assertEquals("https://cloud.example.com:805/m", cloud.buildConnectionUrl(null, null, "https:cloud.example.com:805", "m", null, null).url);
		assertNull(cloud.buildConnectionUrl(null, null, "http:localhost:1804", " ", null, null).url);
		final int port;
		// Port 0 lets the OS pick a free port, and closing the socket at once leaves no listener
		// there, so the test expects ConnectException.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			cloud.testConnection("http://localhost:" + port + "/m", null, null, null, task -> { });
			fail("connection test passed without a server");
		} catch (ConnectException e) {
			// expected
		}
	}

	@Test
	public void mssqlUrlUsesLoginOrWindowsAuthentication() {
		final ITestableDBDriver mssql = new MSSQLAccess();
		assertEquals("jdbc:sqlserver://db:1433;databaseName=ea;user=sa;password=pw;loginTimeout=10;",
				mssql.buildConnectionUrl("sa", "pw", "db:1433", "ea", "loginTimeout=10;", null).url);
		// With empty login and password the URL switches to integrated security, and a comma
		// between host and port is written as a colon.
		assertEquals("jdbc:sqlserver://db:1433;databaseName=ea;integratedSecurity=true;",
				mssql.buildConnectionUrl("", "", "db,1433", "ea", "", null).url);
		assertNull(mssql.buildConnectionUrl("sa", "pw", "", "ea", "", null).url);
	}
}
