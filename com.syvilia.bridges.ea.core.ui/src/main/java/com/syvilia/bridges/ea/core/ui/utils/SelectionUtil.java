package com.syvilia.bridges.ea.core.ui.utils;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Extracts files, model elements and resources from workbench selections.
 */
public class SelectionUtil {

	/**
	 * @return the selected file, or the workspace file of the selected model
	 *         element's or resource's URI; <code>null</code> if there is none
	 */
	public static IFile extractIFile(ISelection selection) {
		IFile file = unwrap(selection, IFile.class);
		if (file != null)
			return file;
		EObject element = unwrap(selection, EObject.class);
		// A selected element's own resource takes precedence; a selected Resource is only looked
		// for when no element adapts.
		Resource resource = element == null ? unwrap(selection, Resource.class) : element.eResource();
		URI uri = resource == null ? null : resource.getURI();
		// Only platform:/resource URIs map to workspace files; any other scheme gives null.
		if (uri == null || !uri.isPlatformResource())
			return null;
		// toPlatformString(true) decodes the path, so "/p/My%20Model.eap" becomes "/p/My
		// Model.eap".
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
	}

	/**
	 * @return the first selected element if it is of the given type or adapts to
	 *         it, otherwise <code>null</code>
	 */
	public static <T> T unwrap(ISelection selection, Class<T> type) {
		// Only the first element counts; the rest of a multi-selection is ignored.
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return null;
		// Returns the element itself if it is of the type, else its adapter, else null.
		return Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), type);
	}

	/**
	 * @return the first element of the event's current selection as the given
	 *         type, see {@link #unwrap(ISelection, Class)}
	 */
	public static <T> T unwrap(ExecutionEvent event, Class<T> type) {
		return unwrap(HandlerUtil.getCurrentSelection(event), type);
	}

}
