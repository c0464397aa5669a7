package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;

/**
 * Opens model elements in the UML model editor.
 */
public class OpenEditorByURIHelper {

	public static final String UML_EDITOR_ID = "org.eclipse.uml2.uml.editor.presentation.UMLEditorID"; //$NON-NLS-1$

	/**
	 * Opens the workspace file of the element's resource in the UML model editor
	 * and selects the element there. Like EMF's editors do for problem markers,
	 * the element is passed by its URI ({@link EValidator#URI_ATTRIBUTE}) in a
	 * transient marker that is deleted again once the editor went to it.
	 * 
	 * @return the editor, <code>null</code> if it could not be opened
	 */
	public static IEditorPart openInUMLEditor(EObject element, IWorkbenchPage page) {
		URI uri = EcoreUtil.getURI(element);
		// The element's resource must have a platform resource URI; toPlatformString yields null
		// otherwise.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		try {
			IMarker marker = file.createMarker(IMarker.MARKER);
			try {
				marker.setAttributes(new String[] { IMarker.TRANSIENT, IDE.EDITOR_ID_ATTR, EValidator.URI_ATTRIBUTE },
						new Object[] { Boolean.TRUE, UML_EDITOR_ID, uri.toString() });
				// IDE opens the editor named by EDITOR_ID_ATTR and lets it go to the marker, which
				// selects the element behind URI_ATTRIBUTE.
				return IDE.openEditor(page, marker);
			} finally {
				// Deleted in finally, so the marker goes away even when opening the editor fails.
				marker.delete();
			}
		} catch (CoreException e) {
			EABridgeUIActivator.log("Could not open " + uri + " in the UML editor", IStatus.ERROR, e, false, false);
			MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Could not open element",
					"Could not open '" + uri + "' in the UML editor:\n" + e.getMessage());
			return null;
		}
	}

}
