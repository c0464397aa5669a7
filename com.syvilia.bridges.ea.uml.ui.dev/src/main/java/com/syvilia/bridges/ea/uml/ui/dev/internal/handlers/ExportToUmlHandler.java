/*
 * Exports the selected EA file to a UML file chosen in a save dialog. A sibling ".uml" name is
 * proposed, the choice must end in "uml", and any existing target is deleted before the export
 * starts. The load, copy and save run in a forked progress dialog. Failures inside that worker
 * come back wrapped in InvocationTargetException and are unwrapped in the error dialog.
 */
package com.syvilia.bridges.ea.uml.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.resource.UMLResource;

public class ExportToUmlHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		exportToUml(shell, selection);
		return null;
	}

	private void exportToUml(Shell shell, ISelection selection) {

		IFile file = SelectionUtil.extractIFile(selection);
		// Anything other than an existing EA file is ignored without any message.
		if ((file == null) || !file.exists()
				|| !EAResourceUtils.isEaFile(file)
				)
			return;

		// "model.eap" becomes "model.uml", which is only a proposal the user may change.
		String umlFileName = file.getName().substring(0, file.getName().length()-3) + "uml";
		IFile umlFileProposal = file.getParent().getFile(new Path(umlFileName));

		SaveAsDialog dialog = new SaveAsDialog(shell);
		dialog.setBlockOnOpen(true);
		dialog.setOriginalFile(umlFileProposal);
		if (dialog.open() == Window.OK) {
			try {
				IPath umlFilePath = dialog.getResult();
				IFile umlFile = ResourcesPlugin.getWorkspace().getRoot().getFile(umlFilePath);
				// The extension is checked case-insensitively before anything is deleted, so a
				// wrong name leaves the old target in place.
				if (!"uml".equalsIgnoreCase(umlFile.getFileExtension())) {
					MessageDialog.openError(shell, "Wrong file extension", "Wrong file extension: "
							+ umlFile.getFileExtension() + "\nExpected file extension: uml");
					return;
				}
				if (umlFile.exists()) {
					umlFile.delete(true, null);
				}
				copyFile(shell, file, umlFilePath);

			} catch (Exception e) {
				e.printStackTrace();
				// Shows the cause of the worker's wrapped exception rather than the wrapper's own
				// message.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				String msg = "An error occurred:\n" + cause.getMessage();
				MessageDialog.openError(shell, "An error occurred", msg);
			}
		}
	}

	private void copyFile(Shell shell, IFile eaFile, IPath umlFilePath) throws IOException, InvocationTargetException, InterruptedException {
		// Forked and not cancelable: the worker runs off the UI thread, which is why reportErrors
		// must post its dialog to the display thread.
		new ProgressMonitorDialog(shell).run(true, false, monitor -> {
			// Six units in total, matching the increments 1 + 2 + 2 + 1 made below.
			monitor.beginTask("Saving " + eaFile.getName() + " as " + umlFilePath.lastSegment(), 6);
			URI umlUri = URI.createPlatformResourceURI(umlFilePath.toString(), true);
			monitor.worked(1);
			monitor.subTask("Loading " + eaFile.getName() + " ...");
			EAResource eaResource = null;
			try {
				// If loading yields null, every later step is skipped, no file is written, and no
				// message is shown.
				eaResource = EAResourceUtils.loadEAResourceSilent(eaFile, true, monitor);
				if (eaResource != null) {
					monitor.worked(2);
					monitor.subTask("Copying contents...");
					UMLResource umlResource = EAResourceUMLUtils.exportEapToUmlResource(eaResource, umlUri, monitor);
					monitor.worked(2);
					monitor.subTask("Saving " + umlFilePath.lastSegment() + " ...");
					// Issues are only reported; the save below goes ahead in every case.
					reportErrors(umlResource, shell);
					umlResource.save(null);
					monitor.worked(1);
					eaResource.unload();
				}
			} catch (Exception e1) {
				// Wrapped so the checked exception fits the runnable's signature; the progress
				// dialog rethrows it to exportToUml.
				throw new InvocationTargetException(e1);
			} finally {
				// Unloads again when an exception skipped the unload above; errors from this
				// second unload are ignored.
				if (eaResource != null) {
					try { eaResource.unload(); } catch (Exception e2) { /* silent */ }
				}
				monitor.done();
			}
		});
	}

	/**
	 * Warns when the resource holds errors or warnings, or when any top-level object is a
	 * stereotype application. For 1 error and 2 warnings it writes "1 error and 2 warnings". Each
	 * warning ends with the note that the saved model may be incomplete.
	 */
	protected void reportErrors(UMLResource umlResource, Shell shell) {
		List<org.eclipse.emf.ecore.resource.Resource.Diagnostic> errors = umlResource.getErrors();
		List<org.eclipse.emf.ecore.resource.Resource.Diagnostic> warnings = umlResource.getWarnings();
		boolean containsStereotypeApplications = umlResource
				.getContents().stream()
				.anyMatch(UMLProfileHelper::isStereotypeApplication);
		if (errors.isEmpty() && warnings.isEmpty() && !containsStereotypeApplications)
			return;
		List<String> problems = new ArrayList<>(3);
		if (!errors.isEmpty() || !warnings.isEmpty()) {
			problems.add(String.format("The UML resource reported %d error%s and %d warning%s before saving.",
					errors.size(), errors.size() == 1 ? "" : "s",
					warnings.size(), warnings.size() == 1 ? "" : "s"));
		}
		if (containsStereotypeApplications) {
			problems.add("The exported model has UML profiles applied which are currently skipped during export.");
		}
		problems.add("So the saved model may be incomplete.");
		// Posted asynchronously because this runs on the worker thread; the save is not held up by
		// the dialog.
		shell.getDisplay().asyncExec(() -> {
			String details = JoinStr.join("\n", problems);
			MessageDialog.openWarning(shell, "Issues during save", details);
		});
	}

}
