/*
 * Builds model files for the tests by running SQL through a JDBC driver class loaded from the core
 * bundle. create deletes the target, runs the schema statements with an option for a new database,
 * then runs the caller's statements; exec runs statements on an existing file through the same run
 * method. createSample adds a fixed set of rows to create: packages, elements, attributes, an
 * operation with a parameter, connectors and xref rows, with GUIDs built by g. project and
 * controls are separate helpers for the workspace and UI tests: one returns an open workspace
 * project, the other flattens an SWT widget tree.
 */
package com.syvilia.bridges.ea.uml.tests;

import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Bundle;

/**
 * Makes EA model files (Access .eap) for the tests from the core bundle's EA
 * schema, through the UCanAccess driver embedded in the core bundle.
 */
public final class EapFixture {

	/**
	 * Looked up once when the class loads. run loads the driver class through this bundle instead
	 * of this class's own loader. If no bundle of that name is installed this is null, and every
	 * run call fails.
	 */
	private static final Bundle CORE = Platform.getBundle("com.syvilia.bridges.ea.core");

	/** New Access .eap (V2000) made from the core schema, > 128 KB, then the statements run on it. */
	public static File create(File file, String... sql) throws Exception {
		// The result of delete is ignored, so a missing file is fine. Deleting first makes the
		// next run build a new database instead of adding to an old one.
		file.delete();
		// The option is appended right after the path, so its leading semicolon separates it from
		// the path. The schema list is passed as the varargs array.
		run(file, ";newDatabaseVersion=V2000", MSSQLAccess.readSchema().toArray(new String[0]));
		// With empty options, the file made by the previous step is opened as it is.
		run(file, "", sql);
		return file;
	}

	/** Runs statements on an existing .eap. */
	public static void exec(File file, String... sql) throws Exception {
		run(file, "", sql);
	}

	private static void run(File file, String options, String... sql) throws Exception {
		// A new driver instance is built for each call, and connect is called on it directly, so
		// nothing has to be registered with DriverManager.
		final Driver driver = (Driver) CORE.loadClass("net.ucanaccess.jdbc.UcanaccessDriver").getDeclaredConstructor().newInstance();
		try (Connection c = driver.connect("jdbc:ucanaccess://" + file.getAbsolutePath() + options + ";immediatelyReleaseResources=true", new Properties());
				Statement s = c.createStatement()) {
			// Statements run in order, one at a time, and blank entries are skipped. A failing
			// statement throws and stops the rest, but try-with-resources still closes the
			// statement and connection. A null entry throws on isBlank.
			for (String statement : sql)
				if (!statement.isBlank())
					s.execute(statement);
		}
	}

	/** create(file) + the sample model (GUIDs {00000000-0000-0000-0000-0000000000NN}, NN = the id). */
	public static File createSample(File file) throws Exception {
		// The rows refer to each other by id. Package 2 sits under package 1, which has Parent_ID
		// 0. Objects 10–13 belong to package 2, and attributes hang on 10 and 12. Operation 30
		// belongs to 10, and its parameter names Person through Classifier '10'. Connectors 40–43
		// link the objects. The parameter row has no numeric id column, yet it takes g(31) as its
		// GUID.
		return create(file,
				"INSERT INTO t_package (Package_ID, Name, Parent_ID, ea_guid) VALUES (1, 'Model', 0, " + g(1) + ")",
				"INSERT INTO t_package (Package_ID, Name, Parent_ID, ea_guid) VALUES (2, 'Domain', 1, " + g(2) + ")",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID, ea_guid, GenType) VALUES (10, 'Class', 'Person', 2, " + g(10) + ", 'Java')",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID, ea_guid) VALUES (11, 'Interface', 'Named', 2, " + g(11) + ")",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID, ea_guid) VALUES (12, 'Enumeration', 'Color', 2, " + g(12) + ")",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID, ea_guid, Stereotype) VALUES (13, 'Class', 'Employee', 2, " + g(13) + ", 'Utility')",
				"INSERT INTO t_attribute (ID, Object_ID, Name, Type, Classifier, Pos, ea_guid) VALUES (20, 10, 'name', 'String', '0', 0, " + g(20) + ")",
				"INSERT INTO t_attribute (ID, Object_ID, Name, Type, Classifier, Pos, ea_guid) VALUES (21, 10, 'boss', 'Person', '10', 1, " + g(21) + ")",
				"INSERT INTO t_attribute (ID, Object_ID, Name, Pos, ea_guid) VALUES (22, 12, 'RED', 0, " + g(22) + ")",
				"INSERT INTO t_attribute (ID, Object_ID, Name, Type, Pos, ea_guid) VALUES (23, 10, 'age', 'int', 2, " + g(23) + ")",
				"INSERT INTO t_operation (OperationID, Object_ID, Name, Type, Pos, ea_guid) VALUES (30, 10, 'greet', 'String', 0, " + g(30) + ")",
				"INSERT INTO t_operationparams (OperationID, Name, Type, Classifier, Pos, Kind, ea_guid) VALUES (30, 'other', 'Person', '10', 0, 'in', " + g(31) + ")",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID, ea_guid) VALUES (40, 'Generalization', 13, 10, " + g(40) + ")",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID, ea_guid, DestRole) VALUES (41, 'Association', 10, 12, " + g(41) + ", 'color')",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID, ea_guid) VALUES (42, 'Realisation', 10, 11, " + g(42) + ")",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID, ea_guid) VALUES (43, 'Dependency', 13, 12, " + g(43) + ")",
				"INSERT INTO t_xref (XrefID, Description) VALUES (" + g(50) + ", 'EXAMPLECORP internal')",
				"INSERT INTO t_xref (XrefID, Description) VALUES (" + g(51) + ", 'public')");
	}

	/**
	 * Example: g(7) gives '{00000000-0000-0000-0000-000000000007}', single quotes included, so the
	 * value drops straight into a VALUES list. Ids 0 to 99 fill the two trailing digits exactly.
	 */
	private static String g(int id) {
		return String.format("'{00000000-0000-0000-0000-0000000000%02d}'", id);
	}

	/** An open workspace project of that name (created if missing). */
	public static IProject project(String name) throws Exception {
		// getProject only returns a handle. The exists/create and isOpen/open checks make it real,
		// and each step is skipped when already done, so repeated calls reuse the same project.
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists())
			project.create(null);
		if (!project.isOpen())
			project.open(null);
		return project;
	}

	/** @return the control and all its descendants, in tree order */
	public static List<Control> controls(Control control) {
		// The list is in pre-order: the control first, then each child's subtree in getChildren
		// order. WizardsTest.field depends on this order to find the input that follows a label.
		List<Control> all = new ArrayList<>();
		all.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				all.addAll(controls(child));
		return all;
	}
}
