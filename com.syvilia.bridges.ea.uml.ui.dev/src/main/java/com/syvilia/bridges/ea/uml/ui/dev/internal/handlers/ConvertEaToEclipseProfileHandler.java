/*
 * Converts the selected EA file into Eclipse UML profiles written to a sibling file, asking before
 * it replaces an existing target. The selection is resolved to a workspace file, the target name
 * is derived from it, and any old target is deleted first. Each derived profile is then checked
 * with EMF validation, and every failure along the way ends in an error dialog instead of an
 * exception leaving the handler.
 */
package com.syvilia.bridges.ea.uml.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileConverter;
import com.syvilia.bridges.ea.uml.ui.dev.internal.EABridgeUMLDevUIActivator;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Profile;

public class ConvertEaToEclipseProfileHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile file = unwrapIFile(event);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (file != null) {

			// Drops the last three characters and appends "profile.uml", so "model.xml" gives
			// "model.profile.uml" in the same folder.
			String umlFileName = file.getName().substring(0, file.getName().length()-3) + "profile.uml";
			IFile umlFile = file.getParent().getFile(new Path(umlFileName));
			if (umlFile.exists()) {
				// Cancelling returns before anything on disk has changed.
				if (!MessageDialog.openConfirm(shell, "Overwrite file?", "The target file '" + umlFileName + "' already exists. Overwrite?"))
					return null;
				try {
					umlFile.delete(true, null);
				} catch (CoreException e) {
					e.printStackTrace();
					MessageDialog.openError(shell, "Could not delete file", "Could not delete file: " +umlFileName + "\n\n" + e.getMessage());
					return null;
				}
				// Checked again because a delete that returns normally may still leave the file,
				// and conversion must not start on top of it.
				if (umlFile.exists()) {
					MessageDialog.openError(shell, "Could not delete file", "File still exists: " +umlFileName);
					return null;
				}
			}

			try {
				UMLProfileConverter profileConverter = new UMLProfileConverter(null);
				// Both the source file and the now absent target are passed in; the converter
				// returns the profiles it produced.
				List<Profile> umlProfiles = profileConverter.deriveEclipseProfilesFromEaXml(file, umlFile);
				for (Profile umlProfile : umlProfiles) {
					Diagnostic diagnostics = Diagnostician.INSTANCE.validate(umlProfile);
					// Warnings count as failures too, not only errors; the thrown exception is
					// caught below and reported like any other conversion failure.
					if (diagnostics.getSeverity() >= Diagnostic.WARNING)
						throw new RuntimeException("EMF validation failed on profile (" + umlProfile.getName() + "): " + diagnostics.toString());
				}
				String msg = "Conversion successful. "
						+ "Please check UML profile for review: " + umlFileName + "\n"
						+ "Please remember to set missing profile properties:\n\n"
						+ " - Ns URI, Ns Prefix, Prefix, and Base Package of generated profile\n"
						+ " - register profile as extension for extension point: org.eclipse.uml2.uml.dynamic_package";
				MessageDialog.openInformation(shell, "Conversion successful", msg);
			} catch (Exception e) {
				e.printStackTrace();
				String message = "UML Profile conversion was not successful. Please see stack trace for the error cause.";
				// Goes through the shared activator instance, so the plug-in must have been
				// started.
				EABridgeUMLDevUIActivator.getDefault().getLog().log(new Status(Status.ERROR, EABridgeUMLDevUIActivator.PLUGIN_ID, 0, message, e));
				MessageDialog.openError(shell, "Conversion not successful",
						"Conversion was not successful:\n\n  " + e.getMessage()
						+ "\n\nYou may check the Eclipse Error Log for details.");
			}

		}
		return null;
	}

	/**
	 * Takes a selected IFile first; otherwise it uses the selected EObject's resource or a
	 * selected Resource, and maps its platform URI to a workspace file. It returns null when none
	 * of these yields a resource with a URI, and execute then does nothing.
	 */
	private IFile unwrapIFile(ExecutionEvent event) {
		IFile file = SelectionUtil.unwrap(event, IFile.class);
		if (file != null)
			return file;
		EObject obj = SelectionUtil.unwrap(event, EObject.class);
		Resource resource = (obj == null) ? SelectionUtil.unwrap(event, Resource.class) : obj.eResource();
		if ((resource != null) && (resource.getURI() != null))
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resource.getURI().toPlatformString(true)));
		return null;
	}

}
