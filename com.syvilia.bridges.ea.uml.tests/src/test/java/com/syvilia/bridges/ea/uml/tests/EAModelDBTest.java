/*
 * Checks EAModelDB on a sample .eap: select and selectSingle results, that update and delete
 * persist only after commit, that a read-only connection refuses writes, and that dumpDatabase
 * writes every table with header and rows. It also checks the driver names EAResourceImpl reports.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class EAModelDBTest {

	@Test
	public void readsAndWritesOnlyCommittedChangesAndRefusesWritesWhenReadOnly() throws Exception {
		final File eap = EapFixture.createSample(file());
		// The second argument false opens the file writable; true later opens it read-only.
		EAModelDB db = new EAModelDB(eap.getPath(), false, null, null, null, null);
		assertEquals("[{Name=Person, Stereotype=null}, {Name=Employee, Stereotype=Utility}]",
				db.select("t_object", "Object_Type = 'Class' ORDER BY Object_ID", new String[] { "Name", "Stereotype" }).toString());
		assertEquals("Java", db.selectSingle("t_object", "Object_ID = 10", "GenType"));
		assertNull(db.selectSingle("t_object", "Object_ID = 99", "Name"));
		// update returns the number of matched rows, here 4; closing without commit discards them,
		// as Person is still found after reopening.
		assertEquals(4, db.update("t_object", "Len(Name)>1", Collections.singletonMap("Name", "XXX")));
		db.close();
		db = new EAModelDB(eap.getPath(), false, null, null, null, null);
		assertEquals("Person", db.selectSingle("t_object", "Object_ID = 10", "Name"));
		assertEquals(1, db.update("t_attribute", "ID = 22", Collections.singletonMap("Default", "1")));
		// sqlIndexOf gives an SQL expression compared with 0 here, selecting the one t_xref row
		// whose Description contains CORP.
		assertEquals(1, db.delete("t_xref", db.sqlIndexOf("Description", "'CORP'") + ">0"));
		db.commit();
		db.close();
		db = new EAModelDB(eap.getPath(), true, null, null, null, null);
		try {
			assertEquals("1", db.selectSingle("t_attribute", "ID = 22", "Default"));
			assertEquals("[{Description=public}]", db.select("t_xref", null, new String[] { "Description" }).toString());
			// The write throws SQLException mentioning read-only, and finally closes the
			// connection in every case.
			db.delete("t_xref", null);
			fail("read-only database changed");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("read-only"));
		} finally {
			db.close();
		}
	}

	@Test
	public void dumpWritesEveryTableWithItsRows() throws Exception {
		final EAModelDB db = new EAModelDB(EapFixture.createSample(file()).getPath(), true, null, null, null, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			db.dumpDatabase(out, "UTF-8", true, new NullProgressMonitor());
		} finally {
			db.close();
		}
		final String dump = out.toString("UTF-8");
		// The split gives one part more than the number of TABLE lines that follow a newline, so
		// 21 parts mean 20 such lines.
		assertEquals(21, dump.split("\nTABLE ").length);
		// Null cells are written as the word null, and header and rows alike separate columns by
		// tabs.
		assertTrue(dump, dump.contains("TABLE t_xref\nXrefID\tName\tType\tClient\tSupplier\tDescription\n{00000000-0000-0000-0000-000000000050}\tnull\tnull\tnull\tnull\tEXAMPLECORP internal\n"));
		assertTrue(dump.contains("\t13\t10\t{00000000-0000-0000-0000-000000000040}\t"));
	}

	@Test
	public void driversAreReportedByNameAndVersion() {
		// The access entry is checked only for a name followed by a three-part version number.
		assertEquals("Microsoft JDBC Driver 11.2.0", EAResourceImpl.getDatabaseDrivers().get("mssql"));
		assertTrue(EAResourceImpl.getDatabaseDrivers().get("access").matches("UCanAccess \\d+\\.\\d+\\.\\d+"));
	}

	private static File file() throws Exception {
		// Both tests use this one path in project core, each writing its sample there anew.
		return EapFixture.project("core").getLocation().append("EAModelDBTest.eap").toFile();
	}
}
