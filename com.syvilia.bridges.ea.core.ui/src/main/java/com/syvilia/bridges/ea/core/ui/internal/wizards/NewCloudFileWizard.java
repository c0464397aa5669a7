/*
 * Wizard with a Pro Cloud window title whose page, built in createPage, is the cloud page seeded
 * with the initial selection.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

@SuppressWarnings("restriction")
public class NewCloudFileWizard extends AbstractRemoteEapWizard {
	
	private static final String WINDOW_TITLE = "New Pro Cloud Configuration for EA Model";

	public NewCloudFileWizard() {
		super(WINDOW_TITLE);
	}
	
	protected AbstractRemoteEapWizardPage createPage() {
		return new NewCloudEapFileWizardPage(getInitialSelection());
	}
}
