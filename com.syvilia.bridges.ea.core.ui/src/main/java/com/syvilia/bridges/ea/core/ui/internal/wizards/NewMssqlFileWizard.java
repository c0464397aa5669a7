/*
 * Runs the wizard that writes a new MSSQL configuration file for an EA model, either as an EA
 * shortcut file or as a properties file, from the values on its single page. On Finish it resolves
 * the target file and builds a save runnable from the page values on the UI thread. It then runs
 * that runnable through doFinish in a forked, non-cancelable progress operation, and can open the
 * new file in an editor afterwards. Errors are shown in dialogs, and a false return keeps the
 * wizard open.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates a new MSSQL configuration file for an EA model in the
 * selected container, either as EA shortcut file or as EA-Bridge properties
 * file, and optionally opens it in an editor.
 */

public class NewMssqlFileWizard extends AbstractEapWizard implements INewWizard, MssqlConfigurationFileTemplate {

	private static final String WINDOW_TITLE = "New MSSQL Configuration for EA Model";

	/**
	 * Set in addPages; performFinish and its helpers assume it exists.
	 */
	private NewMssqlEapFileWizardPage page;

	/**
	 * Constructor for NewMssqlFileWizard.
	 */
	public NewMssqlFileWizard() {
		super(WINDOW_TITLE);
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages() {
		// The page constructor checks the MSSQL driver and can throw IllegalStateException here.
		page = new NewMssqlEapFileWizardPage(getInitialSelection());
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Null means the container no longer exists; the error has already been shown, and
		// returning false keeps the wizard open.
		IFile file = getFile();
		if (file == null) {
			return false;
		}
		// Built now on the UI thread because it reads page widgets; the returned runnable later
		// runs in the background, where widgets must not be touched.
		final IRunnableWithProgress saveRunnable = savePropertiesToFile(file);

		final boolean openModel = page.isOpenModel();

		// A one-element array carries doFinish's result out of the lambda, and a CoreException is
		// wrapped so that the catch below shows its message.
		final Boolean[] result = new Boolean[1];
		IRunnableWithProgress op = monitor -> {
			try {
				result[0] = doFinish(file, saveRunnable, openModel, monitor);
			} catch (CoreException e) {
				throw new InvocationTargetException(e);
			}
		};

		try {
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		// Reached only when the operation completed normally, so doFinish has set the value.
		return result[0];
	}

	/**
	 * Returns the file as indicated by the fields in the wizard.
	 * 
	 * @return the file
	 */
	private IFile getFile() {
		String containerName = page.getContainerName();
		String fileName = page.getFileName();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			MessageDialog.openError(getShell(), "Could not find parent",
					"Container '" + containerName + "' does not exist.");
			return null;
		}
		IContainer container = (IContainer) resource;
		// Returns a handle relative to the container; the file does not have to exist yet.
		return container.getFile(new Path(fileName));
	}

	/**
	 * The worker method. It will create a new bridge configuration.
	 */
	private boolean doFinish(IFile file, IRunnableWithProgress saveRunnable, boolean openModel,
			IProgressMonitor monitor) throws CoreException {
		// create a new file
		monitor.beginTask("Creating file: " + file.getName(), 2);

		try {
			saveRunnable.run(monitor);
		} catch (Exception e) {
			e.printStackTrace();
			// The properties runnable wraps its failures in InvocationTargetException, so the
			// cause is unwrapped to show the real message; syncExec is needed because this runs on
			// the worker thread.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			getShell().getDisplay().syncExec(() -> MessageDialog.openError(getShell(), "Saving file failed",
					"An exception occurred while saving file: " + file.getName() + "\n" + cause.getMessage()));
			return false;
		}
		monitor.worked(1);

		if (openModel) {
			monitor.setTaskName("Opening file '" + file.getName() + "'...");
			// asyncExec queues the editor opening on the UI thread without waiting, so the
			// progress operation finishes first; the local page hides the wizard page field.
			getShell().getDisplay().asyncExec(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Opening file failed", e.getMessage());
				}
			});
		}
		monitor.done();
		return true;
	}

	/**
	 * Save the properties into a file at finish.
	 * 
	 * @param file
	 *            The file to store data in.
	 * @return The save runnable.
	 */
	private IRunnableWithProgress savePropertiesToFile(IFile file) {
		// All values are captured now on the UI thread; the shortcut format stores the connection
		// string with the chosen encryption flag.
		if (page.isShortcutFileSelected()) {
			EAConnectionString connectionString = buildConnectionString();
			boolean encrypted = page.isShortcutFileEncryptedSelected();
			return monitor -> {
				PropertiesHelper.saveToFile(file, connectionString, encrypted, monitor);
			};
		}
		// The properties format stores the key/value map built below.
		final Map<String, String> properties = buildProperties();
		return monitor -> {
			try {
				PropertiesHelper.saveToFile(file, properties, monitor);
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		};
	}

	/**
	 * Build sample MSSQL properties for this configuration.
	 * 
	 * @return The MSSQL properties map.
	 */
	private Map<String, String> buildProperties() {
		// LinkedHashMap keeps insertion order, so the header entry, with the creation date as its
		// value, comes before the connection keys.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("# Configuration file for MSSQL database\n" + "# Please note:\n"
				+ "#  - option 'driver' is optional; if no driver is specified, the default driver from the preferences will be used.\n"
				+ "#  - if the windows login creadentials should be used, leave login and password empty and make sure the authentication DLLs are located in your path.\n"
				+ "# Tipp: use the 'New EA MSSQL Configuration' wizard to test your connection configuration.\n"
				+ "#\n" + "# Created by MSSQL Configuration for EA Model Wizard.\n" + "# Creation date",
				new Date() + "\n");

		map.put("server", page.getServer());
		map.put("database", page.getDatabase());
		map.put("login", page.getLogin());
		// The password is run through DatabaseHelper.enc before storing, and the URL add-on is
		// stored only in this format.
		map.put("password", DatabaseHelper.enc(page.getPwd()));
		map.put("connectionURLAddon", page.getConnectionUrlAddon());
		return map;
	}

	/**
	 * Builds the EA connection string.
	 * 
	 * @return The connection string.
	 */
	private EAConnectionString buildConnectionString() {
		// Every colon becomes a comma, e.g. "localhost:1433" becomes "localhost,1433".
		String serverAndPort = page.getServer().replace(':', ',');
		return new EAConnectionString(serverAndPort, page.getLogin(), page.getPwd(), page.getDatabase(),
				EAConnectionString.EADatabaseType.MSSQL);
	}

}
