/*
 * Command handler that fully resolves the model behind the current selection inside a progress
 * dialog. When it finishes it reports the elapsed time and the resource's error and warning
 * counts. Cancelling shows a warning that the model is only partly loaded, and no summary is
 * shown.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.EAResourceUIUtils;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ResolveAllHandler extends AbstractHandler {
	
	private static final String MESSAGE_CANCEL = "The resolution of the selected model element(s) has been canceled. Consequently, the model is only partially loaded.\n\n"
			+ "It is strongly recommended that you close the current model (because it may be incomplete and inconsistent) and re-open it.";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		Resource resource = loadResource(event, shell);
		if (resource == null) {
			MessageDialog.openError(shell, "No model found", "No model found in current selection.");
			return null;
		}
		
		// Only wall-clock time around the resolve call is measured, so the dialog's setup and the
		// user's own time are included.
		long startTime = System.currentTimeMillis();
		
		try {
			EAResourceUIUtils.resolveAllWithProgressDialog(shell, resource);
		} catch (InterruptedException e) {
			// The resolve step is cut short here, so the resource keeps whatever was resolved
			// before the cancel.
			MessageDialog.openWarning(shell, "Model resolution canceled", MESSAGE_CANCEL);
			return null;
		}
		
		long duration = System.currentTimeMillis() - startTime;
		
		// Integer division drops the fraction: 12500 ms shows as "12 sec", while 9000 ms, and
		// exactly 10000 ms, stay in milliseconds.
		String time = duration > 10000L ? duration / 1000L + " sec" : duration + " ms";
		// The counts cover the resource's whole error and warning lists, including any entries
		// recorded before this command ran.
		String msg = "All sub-elements are resolved in " + time + ".\n" + resource.getErrors().size() + " error(s) and "
				+ resource.getWarnings().size() + " warning(s) occurred during loading.";
		MessageDialog.openInformation(shell, "All elements resolved", msg);

		return null;
	}

	private Resource loadResource(ExecutionEvent event, Shell shell) {
		EObject eObject = SelectionUtil.unwrap(event, EObject.class);
		// A selected EObject wins, and its own resource is used; a selected Resource is only
		// looked for when no EObject is found.
		return eObject == null ? SelectionUtil.unwrap(event, Resource.class) : eObject.eResource();
	}
}
