/*
 * Overwrites the values of a fixed set of table columns in the selected EA model database with a
 * dummy string. It also deletes the t_xref rows whose Description contains a given literal, then
 * commits. A confirmation dialog built from the same COLUMNS map lists what will change before the
 * database is opened. The database is closed in a finally block. Any failure is logged through the
 * activator and shown in an error dialog, and the commit is then skipped.
 */
package com.syvilia.bridges.ea.uml.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.bridges.ea.uml.ui.dev.internal.EABridgeUMLDevUIActivator;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Replaces the contents of selected table columns of an EA model with dummy values.
 */
public class ObfuscateModelHandler extends AbstractHandler {

	// table name -> columns whose values are replaced with a dummy value
	private static final Map<String, List<String>> COLUMNS = new HashMap<String, List<String>>() {{
			// Built by an instance initializer of an anonymous HashMap, so iteration over the
			// tables follows hash order rather than the order written here.
			put("t_object", Arrays.asList("Name", "Note", "Stereotype", "Author", "GenType"));
			put("t_package", Arrays.asList("Name", "PkgOwner", "Notes"));
			put("t_attribute", Arrays.asList("Name", "Notes", "Stereotype", "Type"));
			put("t_operation", Arrays.asList("Name", "Notes", "Stereotype", "Type"));
			put("t_connector", Arrays.asList("Name", "Notes", "Stereotype", "DestRole", "SourceRole", "DestRoleNote", "SourceRoleNote", "DestStereotype", "StyleEx", "PDATA1", "PDATA2", "PDATA3", "PDATA4", "PDATA5", "SourceStereotype", "Top_Start_Label", "Top_Mid_Label", "Top_End_Label", "Btm_Start_Label", "Btm_Mid_Label", "Btm_End_Label"));
		// obfuscate tagged values and properties:
			put("t_attributetag", Arrays.asList("NOTES", "Property", "VALUE"));
			put("t_operationtag", Arrays.asList("NOTES", "Property", "VALUE"));
			put("t_connectortag", Arrays.asList("NOTES", "Property", "VALUE"));
			put("t_objectproperties", Arrays.asList("Notes", "Property", "Value"));
		// obfuscate names, diagram data:
			put("t_diagram", Arrays.asList("Author", "Name", "Notes"));
			put("t_operationparams", Arrays.asList("Notes", "StyleEx"));
			put("t_stereotypes", Arrays.asList("Description"));
			put("t_authors", Arrays.asList("AuthorName", "Notes"));
		// obfuscate document data:
			put("t_document", Arrays.asList("DocName", "BinContent", "Author"));
			put("t_glossary", Arrays.asList("Term", "Meaning"));
		// obfuscate issues, efforts, requirements, scripts:
			put("t_issues", Arrays.asList("Issue", "Owner", "Notes"));
			put("t_objecteffort", Arrays.asList("Effort", "Notes"));
			put("t_objectrequires", Arrays.asList("Requirement", "Notes"));
			put("t_script", Arrays.asList("Notes", "ScriptName", "ScriptAuthor", "Script"));
		// obfuscate user name, login, firstname, surname, department:
			put("t_secuser", Arrays.asList("UserID", "UserLogin", "FirstName", "Surname", "Department", "Password"));
	}};

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		obfuscateModel(shell, currentSelection);
		return null;
	}

	private void obfuscateModel(Shell shell, ISelection currentSelection) {
		IFile eaFile = SelectionUtil.extractIFile(currentSelection);
		if ((eaFile != null) && eaFile.exists()) {
			// Answering No returns before the database is opened.
			if (!MessageDialog.openQuestion(shell, "Obfuscate model?", getInfoText()))
				return;
			EAModelDB eaModelDB = null;
			try {
				// EAModelDB is opened on a filesystem path, so the workspace file is converted
				// first.
				String eaFilePath = URIToOSPathConverter.getFileFromIFile(eaFile);
				eaModelDB = new EAModelDB(eaFilePath, false, null, null, null, null);
				obfuscateModel(eaModelDB);
				// Reached only when every update and the delete have succeeded; any exception
				// skips the commit.
				eaModelDB.commit();
				MessageDialog.openInformation(shell, "Obfuscation complete", "Obfuscation complete.");
			} catch (Exception e) {
				// Passing false twice means the error is only logged, neither printed as a stack
				// trace nor rethrown.
				EABridgeUMLDevUIActivator.log("An error occurred during model obfuscation:\n" + e.getMessage(), Status.ERROR, e, false, false);
				MessageDialog.openError(shell, "An error occurred", "An error occurred during model obfuscation (more deatils in error log):\n" + e.getMessage());
			} finally {
				// Close errors are swallowed so they cannot hide the original error or the success
				// message.
				if (eaModelDB != null)
					try { eaModelDB.close(); } catch (Exception e) { /* silent */ }
			}
		}
	}

	private void obfuscateModel(EAModelDB eaModelDB) throws SQLException {
		String dummyValue = "XXX";
		for (String table : COLUMNS.keySet()) {
			for (String column : COLUMNS.get(table)) {
				// Only values longer than one character are replaced: "A" stays as it is, while
				// "Order" becomes "XXX".
				String where = "Len(" + column + ")>1";
				try {
					eaModelDB.update(table, where, Collections.singletonMap(column, dummyValue) );
				} catch (Exception e) {
					// The first failing column stops the whole run, and the message names the
					// table and column.
					throw new RuntimeException("failed to update " + table + "." + column, e);
				}
			}
		}
		// delete the t_xref rows whose Description contains the marker
		eaModelDB.delete("t_xref", "" + eaModelDB.sqlIndexOf("Description", "'EXAMPLECORP'")+ ">0");
	}

	/**
	 * Tables and columns are sorted through TreeSet, so the dialog is alphabetical even though
	 * COLUMNS is not ordered. The t_xref line is added by hand because that delete is not driven
	 * by COLUMNS.
	 */
	private static String getInfoText() {
		List<String> lines = new LinkedList<>();
		lines.add("This action obfuscates the model, i.e. the following table columns will be replaced with dummy values:");
		for (String table : new TreeSet<>(COLUMNS.keySet()))
			lines.add("  " + table + " : " + JoinStr.join(new TreeSet<>(COLUMNS.get(table))));
		lines.add("  t_xref : Description");
		return JoinStr.join("\n", lines);
	}

}
