/*
 * Wizard page for setting up an EA model connection through a Pro Cloud Server. It reuses the
 * superclass's remote connection controls, puts a protocol drop-down ahead of them and greys out
 * login and password. The server string passed on is the chosen protocol joined to the server
 * field by a colon, typed as CLOUD and tested through CloudAccess.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.CloudAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.IEACloudConstants;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("restriction")
public class NewCloudEapFileWizardPage extends AbstractRemoteEapWizardPage {

	private static final String TITLE = "New Pro Cloud Configuration File for EA Model";
	private static final String DESCRIPTION = "Create a new eap-shortcut file for an EA model available on a Pro Cloud Server.";
	private Combo protocolCombo;

	/**
	 * Creates a new wizard page with an initial selection.
	 * 
	 * @param selection
	 */
	public NewCloudEapFileWizardPage(IStructuredSelection selection) {
		super(selection, "cloudWizardPage", TITLE, DESCRIPTION);
	}

	@Override
	public void createDatabaseControls(Group connectionGroup) {
		
		new Label(connectionGroup, SWT.NONE).setText("P&rotocol:");
		protocolCombo = new Combo(connectionGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		protocolCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		protocolCombo.setItems(IEACloudConstants.PROTOCOLS);
		// Preselects the first protocol so getServerText has a prefix even if the user never opens
		// the list.
		protocolCombo.setText(IEACloudConstants.PROTOCOLS[0]);
		// Shares the inherited connection listener, so a protocol change is handled like an edit
		// to any other connection field.
		protocolCombo.addModifyListener(connectionModifyListener);
		
		// Runs after the protocol row is added so that row comes first in the group; login and
		// password are changed only after this call.
		super.createDatabaseControls(connectionGroup);
		// disable login and pw, TODO implement
		
		loginText.setEnabled(false);
		pwdText.setEnabled(false);
		loginText.setText("<not yet supported / available on request>");
		pwdText.setText("<not yet supported / available on request>");
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		// Set after super.initialize() so this name replaces any value the superclass put in the
		// file field.
		fileText.setText("cloud-database.eap");
	}
	
	@Override
	protected String getServerText() {
		String protocol = protocolCombo.getText();
		String server = super.getServerText();
		// For example, protocol P and server localhost:1804 give P:localhost:1804.
		return new StringBuilder(protocol).append(":").append(server).toString();
	}
	
	protected String getDefaultServer() {
		return "localhost:1804";
	}
	
	protected String getDefaultDatabase() {
		return "database";
	}
	
	protected EAConnectionString.EADatabaseType getDBType() {
		return EAConnectionString.EADatabaseType.CLOUD;
	}

	protected ITestableDBDriver getDriver() {
		return new CloudAccess();
	}

}
