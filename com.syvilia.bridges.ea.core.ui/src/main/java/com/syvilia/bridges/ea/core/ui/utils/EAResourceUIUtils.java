package com.syvilia.bridges.ea.core.ui.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * UI helpers for EA resources.
 */
public class EAResourceUIUtils {

	/**
	 * Resolves every proxy referenced by the contents of the resource in a
	 * progress dialog.
	 * 
	 * @throws InterruptedException
	 *             if the user canceled the resolution
	 */
	public static void resolveAllWithProgressDialog(Shell shell, Resource resource) throws InterruptedException {
		try {
			new ProgressMonitorDialog(shell).run(true, true, monitor -> {
				monitor.beginTask("Resolving all elements of " + resource.getURI(), IProgressMonitor.UNKNOWN);
				// Walking each element's eCrossReferences resolves its proxies; the values
				// themselves are discarded. Cancellation is checked per element and surfaces as
				// InterruptedException from run.
				for (TreeIterator<EObject> contents = resource.getAllContents(); contents.hasNext();) {
					if (monitor.isCanceled())
						throw new InterruptedException();
					for (Iterator<EObject> references = contents.next().eCrossReferences().iterator(); references.hasNext();)
						references.next();
					monitor.worked(1);
				}
				monitor.done();
			});
		} catch (InvocationTargetException e) {
			// Any other failure inside the runnable is rethrown unchecked with its cause.
			throw new RuntimeException(e.getCause());
		}
	}

}
