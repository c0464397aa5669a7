/*
 * Feeds a scripted console session to SqlClient through an in-memory input stream against a sample
 * model file, then waits for its close callback. It then checks the three output streams and the
 * counts of the sync and clear callbacks. Last, it reopens the file through EAModelDB to confirm
 * that the update was written.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.SqlClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SqlClientTest {

	@Test
	public void printsRowsAndErrorsCommitsUpdatesAndObeysCommands() throws Exception {
		final File eap = EapFixture.createSample(file());
		final ByteArrayOutputStream out = new ByteArrayOutputStream(), sqlOut = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		final AtomicInteger synced = new AtomicInteger(), cleared = new AtomicInteger();
		final CountDownLatch closed = new CountDownLatch(1);
		// The script holds a SELECT ending in ';', a malformed statement, an UPDATE, the clear and
		// quit commands, and a final SELECT after quit that must produce no output.
		final String typed = "SELECT Object_ID, Name FROM t_object WHERE Package_ID = 2 ORDER BY Object_ID;\nSELEC x\n"
				+ "UPDATE t_object SET Name = 'P' WHERE Object_ID = 10\nclear\nquit\nSELECT 1 FROM t_object\n";
		// Two callbacks count syncs and clears; the third counts the latch down on close. The
		// latch lets the test wait up to 60 seconds for the session to end before reading the
		// streams.
		new SqlClient(eap.getPath(), synced::incrementAndGet, cleared::incrementAndGet, closed::countDown)
				.init(out, sqlOut, err, new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
		assertTrue(closed.await(60, TimeUnit.SECONDS));

		// out holds the tab-separated header and rows, then the update's "1 row(s) affected". The
		// SELECT after quit adds nothing.
		assertEquals("Object_ID\tName\n10\tPerson\n11\tNamed\n12\tColor\n13\tEmployee\n1 row(s) affected\n", out.toString("UTF-8"));
		// sqlOut echoes each statement with its trailing ';' removed.
		assertTrue(sqlOut.toString("UTF-8").startsWith("SELECT Object_ID, Name FROM t_object WHERE Package_ID = 2 ORDER BY Object_ID\nSELEC x\nUPDATE"));
		assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("SELEC"));
		// Three syncs, one for each statement before quit, the malformed one included.
		assertEquals(3, synced.get());
		assertEquals(1, cleared.get());
		// A separate reader confirms that the update reached the file after the session closed.
		final EAModelDB db = new EAModelDB(eap.getPath(), true, null, null, null, null);
		try {
			assertEquals("P", db.selectSingle("t_object", "Object_ID = 10", "Name"));
		} finally {
			db.close();
		}
	}

	private static File file() throws Exception {
		// The file lives in the "core" project's folder. createSample deletes any copy left by an
		// earlier run.
		return EapFixture.project("core").getLocation().append("SqlClientTest.eap").toFile();
	}
}
