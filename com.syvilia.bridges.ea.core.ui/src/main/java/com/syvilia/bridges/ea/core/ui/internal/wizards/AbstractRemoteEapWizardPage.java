/*
 * Collects the location and database connection for a new shortcut file. createControl builds a
 * location group and a connection group: edits to container or file name run dialogChanged, which
 * validates them and sets whether the page is complete, and edits to the four connection fields
 * run connectionModifyListener, which refreshes the read-only URL and connection-string previews.
 * Subclasses supply the default server and database, the database type and the driver.
 * handleConnectionTest runs the driver's test on a worker thread and asks its questions on the UI
 * thread through ask. The wizard reads the results through the public getters.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * The generic "New" wizard page for an EA shortcut file of a remote EA model:
 * container and file name (extension "eap") of the new file and the connection
 * to the database, tested with the driver of {@link #getDriver()}.
 */
public abstract class AbstractRemoteEapWizardPage extends WizardPage {

	private Text containerText;
	protected Text fileText;
	private Text serverText;
	private Text databaseText;
	protected Text loginText;
	protected Text pwdText;
	private Text connectionUrlText;
	private Text connectionStringText;
	private Button encryptConnectionStringCheckBox;
	private Button openModelCheckBox;

	/**
	 * Used only by initialize to prefill the container.
	 */
	private final IStructuredSelection selection;

	/** Shows the connection URL and EA connection string of the typed connection. */
	protected final ModifyListener connectionModifyListener = e -> {
		// The preview fields are created after the connection rows, so edits arriving before that
		// are skipped; createControl calls the listener once afterwards to fill them.
		if (connectionUrlText == null || connectionStringText == null) {
			return;
		}
		String server = getServerText();
		String database = getDatabase();
		String login = getLogin();
		String pwd = getPwd();

		EAConnectionString eaConnectionString = new EAConnectionString(server, login, pwd, database, getDBType());
		String url = getDriver().buildConnectionUrl(login, pwd, server, database, null, null).url;

		connectionUrlText.setText(url == null ? "<invalid parameters>" : url);
		connectionStringText.setText(eaConnectionString.getConnectionString());
	};

	/**
	 * Creates the page for the given workbench selection.
	 */
	protected AbstractRemoteEapWizardPage(IStructuredSelection selection, String pageName, String title,
			String description) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		this.selection = selection;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 9;
		container.setLayout(layout);

		Group fileGroup = new Group(container, SWT.NONE);
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout fileGroupLayout = new GridLayout();
		// Three columns hold label, text field and Browse button.
		fileGroupLayout.numColumns = 3;
		fileGroupLayout.verticalSpacing = 9;
		fileGroup.setLayout(fileGroupLayout);
		fileGroup.setText("Location for EA Shortcut File");

		new Label(fileGroup, SWT.NULL).setText("&Container:");
		containerText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(e -> dialogChanged());

		Button button = new Button(fileGroup, SWT.PUSH);
		button.setText("&Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		new Label(fileGroup, SWT.NULL).setText("File &name:");
		fileText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileText.addModifyListener(e -> dialogChanged());

		Group connectionGroup = new Group(container, SWT.NONE);
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout connectionGroupLayout = new GridLayout();
		// Two columns hold label and control; the test button spans both.
		connectionGroupLayout.numColumns = 2;
		connectionGroupLayout.verticalSpacing = 9;
		connectionGroup.setLayout(connectionGroupLayout);
		connectionGroup.setText("Database Connection Configuration");

		// Called before the preview rows are created, so the server, database, login and password
		// rows come first in the group.
		createDatabaseControls(connectionGroup);

		new Label(connectionGroup, SWT.NULL).setText("Connection URL:");
		connectionUrlText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		connectionUrlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(connectionGroup, SWT.NULL).setText("EA Connection String:");
		connectionStringText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		connectionStringText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(connectionGroup, SWT.NULL).setText("Encrypt Connection String:");
		encryptConnectionStringCheckBox = new Button(connectionGroup, SWT.CHECK);
		encryptConnectionStringCheckBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button testButton = new Button(connectionGroup, SWT.PUSH);
		testButton.setText("Test connection URL");
		testButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleConnectionTest();
			}
		});
		testButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));

		openModelCheckBox = new Button(container, SWT.CHECK);
		openModelCheckBox.setText("Open file in editor");
		openModelCheckBox.setSelection(true);
		openModelCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// initialize sets the file name, which already runs dialogChanged; the listener is then
		// called once to fill the previews, since no connection field has been edited yet.
		initialize();
		connectionModifyListener.modifyText(null);
		dialogChanged();
		setControl(container);
	}

	/**
	 * Creates the rows for server, database, login and password (label and
	 * control each) in the two-column connection group.
	 */
	public void createDatabaseControls(Group connectionGroup) {
		// Public, so a subclass may override it; the getters and the listener still expect these
		// four fields to be set.
		serverText = createText(connectionGroup, "&Server location:", getDefaultServer(), SWT.NONE);
		databaseText = createText(connectionGroup, "&Database:", getDefaultDatabase(), SWT.NONE);
		loginText = createText(connectionGroup, "&Login:", "", SWT.NONE);
		pwdText = createText(connectionGroup, "&Password:", "", SWT.PASSWORD);
	}

	private Text createText(Group group, String label, String initialText, int style) {
		new Label(group, SWT.NULL).setText(label);
		Text text = new Text(group, SWT.BORDER | SWT.SINGLE | style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The text is set before the listener is added, so the initial value does not trigger a
		// preview refresh.
		text.setText(initialText);
		text.addModifyListener(connectionModifyListener);
		return text;
	}

	/**
	 * Tests a connection to the database.
	 */
	private void handleConnectionTest() {
		// Widget values and the shell are read on the UI thread before the forked run, whose
		// worker thread must not touch widgets.
		String server = getServerText();
		String database = getDatabase();
		String login = getLogin();
		String pwd = getPwd();
		ITestableDBDriver driver = getDriver();
		Shell shell = getShell();

		// The array carries the driver's error message out of the lambda. Because driver failures
		// are caught inside the runnable, the InvocationTargetException branch below only sees
		// exceptions thrown outside that try, such as from buildConnectionUrl.
		final String[] error = new String[1];
		try {
			getContainer().run(true, false, monitor -> {
				// One unit is reported here, and ask adds one per question the driver puts to the
				// user.
				monitor.beginTask("Connecting to database...", 5);
				monitor.worked(1);
				// For invalid input url.url is null and is passed on as is; any exception the
				// driver then throws is caught below.
				ITestableDBDriver.ConnectionUrl url = driver.buildConnectionUrl(login, pwd, server, database, null, null);
				try {
					driver.testConnection(url.url,
							() -> ask(shell, monitor, "Apply EA model schema?",
									"Database '" + database
											+ "' does not have the EA model schema applied.\nApply it now? (recommended)"),
							() -> ask(shell, monitor, "Initialize EA base model?",
									"Database '" + database
											+ "' is not yet initialized or broken.\nInitialize base model now? (recommended)"),
							null, monitor::subTask);
				} catch (Exception e1) {
					// Logged at INFO level; the stack trace is printed only when the core bundle
					// runs in debug mode.
					EABridgeUIActivator.log("Connection test failed for: " + url.url, IStatus.INFO, e1, false, EABridgeActivator.DEBUG_MODE);
					error[0] = e1.getMessage();
				}
				monitor.done();
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(shell, "Connection failed!", "The connection could not be established:\n" + e.getCause().getMessage());
			return;
		} catch (InterruptedException e) {
			return;
		}

		// No message means testConnection returned without an exception.
		if (error[0] == null) {
			MessageDialog.openInformation(shell, "Connection successfully tested", "The connection test was successful.");
		} else {
			MessageDialog.openError(shell, "Connection not successful", "The connection could not be established:\n" + error[0]);
		}
	}

	/**
	 * Runs on the worker thread: syncExec blocks until the user answers the question on the UI
	 * thread, and the array carries the answer out of the lambda.
	 */
	private boolean ask(Shell shell, IProgressMonitor monitor, String title, String question) {
		boolean[] answer = new boolean[1];
		shell.getDisplay().syncExec(() -> answer[0] = MessageDialog.openQuestion(shell, title, question));
		monitor.worked(1);
		return answer[0];
	}

	/**
	 * Sets the container from the workbench selection and the default file name.
	 */
	protected void initialize() {
		// The first selected element is adapted to a resource if possible; a selected file yields
		// its parent, e.g. /proj/models/a.eap gives the container /proj/models.
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IAdaptable) {
				Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource instanceof IResource) {
					obj = resource;
				}
			}
			if (obj instanceof IResource) {
				IContainer container = obj instanceof IContainer ? (IContainer) obj : ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
		// Always set, so dialogChanged runs even without a usable selection.
		fileText.setText("sample.eap");
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for
	 * the container field.
	 */
	private void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
				ResourcesPlugin.getWorkspace().getRoot(), false, "Select new file container");
		// The dialog does not allow new container names; exactly one chosen path fills the field.
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1) {
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Ensures that container and file name are valid.
	 */
	private void dialogChanged() {
		// The checks run in order, and the first failing one sets the message and leaves the page
		// incomplete.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
		// The type bitmask accepts only projects and folders, so the workspace root or a file
		// fails here.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("File container must exist");
			return;
		}
		if (!container.isAccessible()) {
			updateStatus("Project must be writable");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("File name must be specified");
			return;
		}
		// Backslashes count as separators too, so "a/b.eap" and "a\b.eap" are rejected; the search
		// starts at index 1, so a separator in the first position is not caught by this check.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name is invalid");
			return;
		}
		// The extension check ignores case, so "Model.EAP" passes.
		if (!fileName.toLowerCase().endsWith(".eap")) {
			updateStatus("File extension must be \"eap\"");
			return;
		}
		// The trimmed name must be longer than the four characters of ".eap": "a.eap" passes,
		// while ".eap" and "  .eap" fail.
		if (fileName.trim().length() <= ".eap".length()) {
			updateStatus("File name is invalid");
			return;
		}
		// The cast holds because the type check above admitted only projects and folders.
		IResource member = ((IContainer) container).findMember(fileName);
		if (member != null && member.exists()) {
			updateStatus("File does already exist");
			return;
		}
		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * @return the server as passed to the connection string and the driver
	 */
	protected String getServerText() {
		// The preview, the connection test and the wizard all read the server through this method,
		// so an override changes the server in all three.
		return serverText.getText();
	}

	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return fileText.getText();
	}

	public String getDatabase() {
		return databaseText.getText();
	}

	public String getLogin() {
		return loginText.getText();
	}

	public String getPwd() {
		return pwdText.getText();
	}

	/**
	 * The wizard passes this choice on when it saves the shortcut file.
	 */
	public boolean isShortcutFileEncryptedSelected() {
		return encryptConnectionStringCheckBox.getSelection();
	}

	public boolean isOpenModel() {
		return openModelCheckBox.getSelection();
	}

	/** @return the initial text of the server field */
	protected abstract String getDefaultServer();

	/** @return the initial text of the database field */
	protected abstract String getDefaultDatabase();

	/** @return the database type of the EA connection string */
	protected abstract EAConnectionString.EADatabaseType getDBType();

	/** @return the driver building the connection URL and testing it */
	protected abstract ITestableDBDriver getDriver();

}
