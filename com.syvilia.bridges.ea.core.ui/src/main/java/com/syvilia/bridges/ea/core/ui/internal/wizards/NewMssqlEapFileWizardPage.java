/*
 * Builds the wizard page that collects a workspace container, a file name and MSSQL connection
 * settings for a new configuration file, and checks them as the user types. Edits to the container
 * and file-name fields run dialogChanged, which sets the error message and the page-complete flag.
 * Edits to the connection fields rebuild a read-only preview of the JDBC URL and the EA connection
 * string. The file-format combo rewrites the file-name suffix, enables the controls that fit the
 * chosen format and then refreshes the preview. The test button runs a connection check in the
 * wizard's progress context and asks its questions on the UI thread through ask. The owning wizard
 * reads the results through the public getters, so createControl must have run first.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationConstants;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name and the MSSQL connection configuration. The page only
 * accepts file names with the extension "eap".
 */
public class NewMssqlEapFileWizardPage extends WizardPage implements MssqlConfigurationConstants {

    /**
     * These combo item labels double as format keys: the listener, initialize and
     * isShortcutFileSelected compare the combo text against them, so renaming one changes both
     * what is shown and how the format is detected.
     */
    private static final String FILE_FORMAT_SHORTCUT = "EA shortcut file (recommended)";
    private static final String FILE_FORMAT_PROPERTIES = "EA-Bridge properties file";

    private Text containerText;

    private Text fileText;

    private Combo fileFormatCombo;
    private Text serverText;
    private Text databaseText;
    private Text loginText;
    private Text pwdText;
    private Text connectionUrlAddonText;
    private Text connectionUrlText;
    private Text connectionStringText;
    private Button openModelCheckBox;
    private Button encryptConnectionStringCheckBox;

    private final IStructuredSelection selection;

    /**
     * Runs whenever the combo text changes, including the setText call in initialize, so the first
     * preview and the first enable states come from here.
     */
    private final ModifyListener fileFormatModifyListener = new ModifyListener() {

        @Override
        public void modifyText(ModifyEvent e) {
            if (fileFormatCombo == null) {
                return;
            }
            boolean isShortcutFormat = FILE_FORMAT_SHORTCUT.equals(fileFormatCombo.getText());
            boolean isPropertiesFormat = FILE_FORMAT_PROPERTIES.equals(fileFormatCombo.getText());

            // update the file name
            String fileName = fileText.getText();
            // Shortcut format removes the "mssql." part, e.g. "model.mssql.eap" (length 15) keeps
            // substring(0, 15 - 9) = "model." plus the last three characters "eap", giving
            // "model.eap"; the setText fires fileText's listener and so revalidates the page.
            if (isShortcutFormat && fileName.toLowerCase().endsWith(".mssql.eap")) {
                String newFileName = fileName.substring(0, fileName.length() - "mssql.eap".length())
                        + fileName.substring(fileName.length() - 3);
                fileText.setText(newFileName);
            }
            // Properties format inserts "mssql." before the extension, e.g. "sample.eap" (length
            // 10) becomes substring(0, 7) = "sample." + "mssql." + "eap" = "sample.mssql.eap".
            if (isPropertiesFormat && fileName.toLowerCase().endsWith(".eap") && !fileName.endsWith(".mssql.eap")) {
                String newFileName = fileName.substring(0, fileName.length() - 3) + "mssql."
                        + fileName.substring(fileName.length() - 3);
                fileText.setText(newFileName);
            }

            // The URL add-on is written only into the properties file and encryption applies only
            // to the shortcut file, so each control is enabled only for its own format.
            connectionUrlAddonText.setEnabled(isPropertiesFormat);
            encryptConnectionStringCheckBox.setEnabled(isShortcutFormat);

            // The connection listener ignores its event, so passing null is enough to recompute
            // the preview.
            connectionModifyListener.modifyText(null);
        }
    };

    /**
     * Rebuilds both preview fields from the current inputs on every edit; it returns early until
     * the two read-only preview fields have been created.
     */
    private final ModifyListener connectionModifyListener = e -> {
        if (connectionUrlText == null || connectionStringText == null) {
            return;
        }
        ITestableDBDriver driver = new MSSQLAccess();

        String server = serverText.getText();
        String database = databaseText.getText();
        String login = loginText.getText();
        String pwd = pwdText.getText();
        String connectionUrlAddon = connectionUrlAddonText.getText();

        EAConnectionString eaConnectionString = new EAConnectionString(server, login, pwd, database,
                EAConnectionString.EADatabaseType.MSSQL);
        // No extra connection properties are passed here; only the url field of the result is
        // used, and a null url is shown as a placeholder.
        String url = driver.buildConnectionUrl(login, pwd, server, database, connectionUrlAddon, null).url;

        connectionUrlText.setText(url == null ? "<invalid parameters>" : url);
        connectionStringText.setText(eaConnectionString.getConnectionString());
    };

    /**
     * Creates the page for the given workbench selection.
     * 
     * @param selection
     */
    public NewMssqlEapFileWizardPage(IStructuredSelection selection) {
        super("mssqlWizardPage");
        setTitle("New MSSQL Configuration File for EA Model");
        setDescription(
                "Create a new sample MSSQL configuration file for an EA model (model for the Enterprise Architect).");
        this.selection = selection;

        // Running the driver check in the constructor means an IllegalStateException stops the
        // page, and so the wizard's addPages, when the driver description registered under "mssql"
        // is not the expected one; a missing entry appears as 'null' in the message.
        loadDrivers();
    }

    private void loadDrivers() {
        String drivers = EAResourceImpl.getDatabaseDrivers().get("mssql");
        if (!"Microsoft JDBC Driver 11.2.0".equals(drivers)) {
            throw new IllegalStateException("MSSQL driver could not be loaded: '" + drivers + "'");
        }
    }

    /**
     * Lays out a three-column file group (label, text, Browse), a two-column connection group
     * (label, field) and the open-editor checkbox. initialize must follow widget creation because
     * its setText calls fire listeners that touch every field.
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 9;
        container.setLayout(layout);

        Group fileGroup = new Group(container, SWT.NONE);
        fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        GridLayout fileGroupLayout = new GridLayout();
        fileGroupLayout.numColumns = 3;
        fileGroupLayout.verticalSpacing = 9;
        fileGroup.setLayout(fileGroupLayout);
        fileGroup.setText("Location for MSSQL Configuration File");

        Label label = new Label(fileGroup, SWT.NULL);
        label.setText("&Container:");

        containerText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        containerText.setLayoutData(gd);
        // Every edit to the container or file name revalidates the whole page.
        containerText.addModifyListener(e -> dialogChanged());

        Button button = new Button(fileGroup, SWT.PUSH);
        button.setText("&Browse...");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleBrowse();
            }
        });

        label = new Label(fileGroup, SWT.NULL);
        label.setText("File &name:");

        fileText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fileText.setLayoutData(gd);
        fileText.addModifyListener(e -> dialogChanged());

        Group connectionGroup = new Group(container, SWT.NONE);
        connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        GridLayout connectionGroupLayout = new GridLayout();
        connectionGroupLayout.numColumns = 2;
        connectionGroupLayout.verticalSpacing = 9;
        connectionGroup.setLayout(connectionGroupLayout);
        connectionGroup.setText("MSSQL Database Connection Configuration");

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&File format:");

        fileFormatCombo = new Combo(connectionGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fileFormatCombo.setLayoutData(gd);
        fileFormatCombo.setItems(
                new String[] { FILE_FORMAT_SHORTCUT, FILE_FORMAT_PROPERTIES });
        fileFormatCombo.addModifyListener(fileFormatModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&Server location:");

        serverText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        serverText.setLayoutData(gd);
        // The defaults are set before the listeners are attached, so they produce no preview; the
        // first preview comes from the combo's setText in initialize.
        serverText.setText("localhost:1433");
        serverText.addModifyListener(connectionModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&Database:");

        databaseText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        databaseText.setLayoutData(gd);
        databaseText.setText("ea");
        databaseText.addModifyListener(connectionModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&Login:");

        loginText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        loginText.setLayoutData(gd);
        loginText.addModifyListener(connectionModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&Password:");

        pwdText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        pwdText.setLayoutData(gd);
        pwdText.addModifyListener(connectionModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("&Connection URL add-on:");

        connectionUrlAddonText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        connectionUrlAddonText.setLayoutData(gd);
        connectionUrlAddonText.addModifyListener(connectionModifyListener);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("Connection URL:");

        // Read-only; filled only by connectionModifyListener.
        connectionUrlText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        connectionUrlText.setLayoutData(gd);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("EA Connection String:");

        connectionStringText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        connectionStringText.setLayoutData(gd);

        label = new Label(connectionGroup, SWT.NULL);
        label.setText("Encrypt Connection String:");

        encryptConnectionStringCheckBox = new Button(connectionGroup, SWT.CHECK);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        encryptConnectionStringCheckBox.setLayoutData(gd);

        // The button row spans both columns of the connection group.
        Composite buttons = new Composite(connectionGroup, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false, 2, 1));
        buttons.setLayout(new GridLayout(4, false));

        // This empty composite, one pixel high, takes up the spare horizontal space so that the
        // two buttons sit at the right edge.
        GridData dummyLayoutData = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
        dummyLayoutData.heightHint = 1;
        new Composite(buttons, SWT.NONE).setLayoutData(dummyLayoutData);
        Button infoButton = new Button(buttons, SWT.PUSH);
        infoButton.setText("Additional Information");
        infoButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String infoText = "When the MSSQL database authentication is done via the Windows login (leave login and password empty), make sure that the required DLLs (e.g. 'sqljdbc_auth.dll' for MSSQL driver) are available in the path, e.g. in your eclipse folder.\n\n"
                        + "When there are multiple SQL service instances, add 'instanceName=MYINSTANCE;' to the connection URL.\n\n"
                        + "Please note that the EA database schema must have already been applied to the database.";
                MessageDialog.openInformation(getShell(), "Additional Information", infoText);
            }
        });
        infoButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));
        Button testButton = new Button(buttons, SWT.PUSH);
        testButton.setText("Test connection URL");
        testButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleConnectionTest();
            }
        });
        testButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));

        openModelCheckBox = new Button(container, SWT.CHECK);
        openModelCheckBox.setText("Open file in editor");
        openModelCheckBox.setSelection(true);
        openModelCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The explicit dialogChanged call sets the initial error message and completion state from
        // the prefilled values before the control is handed over.
        initialize();
        dialogChanged();
        setControl(container);
    }

    /**
     * Tests a connection to the database.
     */
    private void handleConnectionTest() {
        // The widget values are read here on the UI thread because the runnable below runs in a
        // forked thread where SWT widgets must not be touched.
        String server = serverText.getText();
        String database = databaseText.getText();
        String login = loginText.getText();
        String pwd = pwdText.getText();
        String urlAddon = connectionUrlAddonText.getText();
        Properties info = new Properties();
        // A 10-second login timeout goes into the properties given to buildConnectionUrl, so the
        // test does not block for long on an unreachable server.
        info.setProperty("loginTimeout", "10");
        Shell shell = getShell();

        // A one-element array lets the lambda pass the failure message back to the UI thread after
        // run returns.
        final String[] error = new String[1];
        try {
            // fork=true runs the test off the UI thread; cancelable=false means the user cannot
            // abort it from the progress monitor.
            getContainer().run(true, false, monitor -> {
                // Five units in total: one is used at once, and each question answered through ask
                // adds one more.
                monitor.beginTask("Connecting to database...", 5);
                monitor.worked(1);
                ITestableDBDriver driver = new MSSQLAccess();
                ITestableDBDriver.ConnectionUrl url = driver.buildConnectionUrl(login, pwd, server, database, urlAddon, info);
                try {
                    // The two callbacks show the schema and base-model questions to the user;
                    // their answers are passed back to testConnection as booleans, and progress
                    // text is routed to monitor.subTask.
                    driver.testConnection(url.url,
                            () -> ask(shell, monitor, "Apply EA model schema?",
                                    "Database '" + database
                                            + "' does not have the EA model schema applied.\nApply it now? (recommended)"),
                            () -> ask(shell, monitor, "Initialize EA base model?",
                                    "Database '" + database
                                            + "' is not yet initialized or broken.\nInitialize base model now? (recommended)"),
                            null, monitor::subTask);
                } catch (Exception e1) {
                    // Failures are logged at INFO level and their message is kept rather than
                    // rethrown, so they reach the "Connection not successful" dialog below.
                    EABridgeUIActivator.log("Connection test failed for: " + url.url, IStatus.INFO, e1, false, EABridgeActivator.DEBUG_MODE);
                    error[0] = e1.getMessage();
                }
                monitor.done();
            });
        } catch (InvocationTargetException e) {
            // Only exceptions that escape the runnable, such as those raised while building the
            // URL, arrive here wrapped; the cause's message is shown.
            MessageDialog.openError(shell, "Connection failed!", "The connection could not be established:\n" + e.getCause().getMessage());
            return;
        } catch (InterruptedException e) {
            return;
        }

        // No stored message means testConnection returned normally.
        if (error[0] == null) {
            MessageDialog.openInformation(getShell(), "Connection successfully tested",
                    "The connection test was successful.");
        } else {
            MessageDialog.openError(getShell(), "Connection not successful",
                    "The connection could not be established:\n" + error[0]);
        }
    }

    /**
     * Called from the worker thread: syncExec blocks it until the user answers the question dialog
     * on the UI thread, and the array carries the answer back; each call also counts one unit of
     * progress.
     */
    private boolean ask(Shell shell, IProgressMonitor monitor, String title, String question) {
        boolean[] answer = new boolean[1];
        shell.getDisplay().syncExec(
                () -> answer[0] = MessageDialog.openQuestion(shell, title, question));
        monitor.worked(1);
        return answer[0];
    }

    /**
     * Tests if the current workbench selection is a suitable container to use.
     */

    private void initialize() {
        // Uses only the first selected element, adapting it to an IResource when possible; a
        // selected file yields its parent, so selecting "/proj/models/a.eap" fills in
        // "/proj/models".
        if (selection != null && !selection.isEmpty()) {
            Object obj = selection.getFirstElement();
            if (obj instanceof IAdaptable) {
                Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
                if (resource instanceof IResource) {
                    obj = resource;
                }
            }
            if (obj instanceof IResource) {
                IContainer container;
                if (obj instanceof IContainer) {
                    container = (IContainer) obj;
                } else {
                    container = ((IResource) obj).getParent();
                }
                containerText.setText(container.getFullPath().toString());
            }
        }
        // Setting the combo fires the format listener; with "sample.eap" and the shortcut format
        // the name stays the same, the add-on field is disabled and the encrypt box is enabled.
        fileText.setText("sample.eap");
        fileFormatCombo.setText("EA shortcut file (recommended)");
    }

    /**
     * Uses the standard container selection dialog to choose the new value for
     * the container field.
     */

    private void handleBrowse() {
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
                ResourcesPlugin.getWorkspace().getRoot(), false, "Select new file container");
        // The dialog's result entries are paths; a result is applied only when exactly one
        // container was chosen.
        if (dialog.open() == ContainerSelectionDialog.OK) {
            Object[] result = dialog.getResult();
            if (result.length == 1) {
                containerText.setText(((Path) result[0]).toString());
            }
        }
    }

    /**
     * Ensures that both text fields are set.
     */

    private void dialogChanged() {
        // The checks run in order and the first failure sets the message and stops, so only one
        // problem is reported at a time.
        IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
        String fileName = getFileName();

        if (getContainerName().length() == 0) {
            updateStatus("File container must be specified");
            return;
        }
        // findMember returns null for a missing path, and the type mask accepts only projects and
        // folders, so files and the workspace root are rejected.
        if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
            updateStatus("File container must exist");
            return;
        }
        // A closed project is not accessible and is rejected here.
        if (!container.isAccessible()) {
            updateStatus("Project must be writable");
            return;
        }
        if (fileName.length() == 0) {
            updateStatus("File name must be specified");
            return;
        }
        // Any separator after the first character is rejected, e.g. "a/b.eap" gives index 1 and
        // fails, while a single leading "/" at index 0 is tolerated.
        if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
            updateStatus("File name is invalid");
            return;
        }
        // The extension check ignores case, so "Model.EAP" passes.
        if (!fileName.toLowerCase().endsWith(".eap")) {
            updateStatus("File extension must be \"eap\"");
            return;
        }
        // The name needs at least one character before ".eap" after trimming, so ".eap" or "
        // .eap" is rejected.
        if (fileName.trim().length() <= ".eap".length()) {
            updateStatus("File name is invalid");
            return;
        }
        // The cast holds because the type check above allows only projects and folders.
        IResource member = ((IContainer) container).findMember(fileName);
        if (member != null && member.exists()) {
            updateStatus("File does already exist");
            return;
        }
        updateStatus(null);
    }

    /**
     * A null message clears the error and marks the page complete; any message disables Finish.
     */
    private void updateStatus(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }

    /**
     * The getters return the raw widget text, without trimming, and need createControl to have
     * run.
     */
    public String getContainerName() {
        return containerText.getText();
    }

    public String getFileName() {
        return fileText.getText();
    }

    public String getServer() {
        return serverText.getText();
    }

    public String getDatabase() {
        return databaseText.getText();
    }

    public String getLogin() {
        return loginText.getText();
    }

    /**
     * Returns the password as typed; the wizard encodes it only for the properties format.
     */
    public String getPwd() {
        return pwdText.getText();
    }

    public String getConnectionUrlAddon() {
        return connectionUrlAddonText.getText();
    }

    /**
     * The format is derived from the combo label, so it follows any change to
     * FILE_FORMAT_SHORTCUT.
     */
    public boolean isShortcutFileSelected() {
        return FILE_FORMAT_SHORTCUT.equals(fileFormatCombo.getText());
    }

    public boolean isShortcutFileEncryptedSelected() {
        return encryptConnectionStringCheckBox.getSelection();
    }

    public boolean isOpenModel() {
        return openModelCheckBox.getSelection();
    }

}
