/*
 * Creates a shortcut file for a remote EA model. addPages builds the single page through the
 * subclass's createPage, and performFinish reads the page's location, connection fields and
 * encryption choice, saves the connection string to the file in a forked operation that cannot be
 * canceled, and then opens the file if the page asks for it. A failure while saving shows an error
 * and returns false, so the wizard stays open.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates an EA shortcut file for a remote EA model as configured
 * on the page of {@link #createPage()}, and optionally opens it in an editor.
 */
public abstract class AbstractRemoteEapWizard extends AbstractEapWizard {

	private AbstractRemoteEapWizardPage page;

	protected AbstractRemoteEapWizard(String windowTitle) {
		super(windowTitle);
	}

	/**
	 * @return the page configuring the connection
	 */
	protected abstract AbstractRemoteEapWizardPage createPage();

	@Override
	public void addPages() {
		page = createPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// The cast relies on the page: it is only complete when the container path names an
		// existing project or folder.
		IContainer container = (IContainer) ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(page.getContainerName()));
		IFile file = container.getFile(new Path(page.getFileName()));
		boolean encrypted = page.isShortcutFileEncryptedSelected();
		// All widget values are read here on the UI thread, because the runnable below runs on a
		// worker thread and must not touch the page's widgets.
		EAConnectionString connectionString = new EAConnectionString(page.getServerText(), page.getLogin(),
				page.getPwd(), page.getDatabase(), page.getDBType());
		try {
			getContainer().run(true, false, monitor -> {
				try {
					PropertiesHelper.saveToFile(file, connectionString, encrypted, monitor);
				} catch (Exception e) {
					// Wrapping hands the cause to the catch below, which shows its message.
					throw new InvocationTargetException(e);
				}
			});
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "Saving file failed",
					"An exception occurred while saving file: " + file.getName() + "\n" + e.getCause().getMessage());
			return false;
		}
		// The editor is opened only after a successful save; if opening fails, the file still
		// exists, so finish still returns true.
		if (page.isOpenModel()) {
			try {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, true);
			} catch (PartInitException e) {
				MessageDialog.openError(getShell(), "Opening file failed", e.getMessage());
			}
		}
		return true;
	}

}
