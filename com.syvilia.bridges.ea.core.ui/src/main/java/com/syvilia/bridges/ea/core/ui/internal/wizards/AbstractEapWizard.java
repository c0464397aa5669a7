package com.syvilia.bridges.ea.core.ui.internal.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the wizards creating EA model files: window title, progress monitor
 * and the workbench selection the wizard was started on.
 */
public abstract class AbstractEapWizard extends Wizard implements INewWizard {

	/**
	 * Stays null until the workbench calls init.
	 */
	private IStructuredSelection selection;

	protected AbstractEapWizard(String windowTitle) {
		setWindowTitle(windowTitle);
		// Needed so that getContainer().run in subclasses shows progress inside the wizard.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Remembers the selection on which the wizard was started.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * @return the selection on which the wizard was started
	 */
	protected IStructuredSelection getInitialSelection() {
		return selection;
	}

}
