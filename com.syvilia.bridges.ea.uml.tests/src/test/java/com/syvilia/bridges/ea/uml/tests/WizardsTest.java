/*
 * Drives two new-file wizards inside a non-blocking WizardDialog, as a user would. The wizards are
 * found by id in the workbench's new-wizard registry. Fields are found by the label before them
 * and filled with setText, and buttons are pressed by firing selection events. Results are checked
 * by reading the created files as raw text, as Properties or through EAConnectionString. The
 * dialog field links open, fill, field and press, and tearDown closes whatever dialog is still
 * open.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MSSQL and Pro Cloud wizards, driven in a wizard dialog as a user would. */
public class WizardsTest {

	/**
	 * Registry ids of the two wizards; open looks them up.
	 */
	private static final String MSSQL = "com.syvilia.bridges.ea.core.ui.internal.wizards.NewMssqlFileWizard";
	private static final String CLOUD = "com.syvilia.bridges.ea.core.ui.internal.wizards.NewCloudFileWizard";

	private IProject project;
	private WizardDialog dialog;

	@Before
	public void setUp() throws Exception {
		// All tests share the "wizards" project, so files created by one test stay in the
		// workspace for the others.
		project = EapFixture.project("wizards");
	}

	@After
	public void tearDown() {
		// dialog is still null if a test fails before open.
		if (dialog != null)
			dialog.close();
	}

	@Test
	public void mssqlShortcutHoldsConnectionString() throws Exception {
		open(MSSQL);
		fill("File &name:", "plain.eap", "&Login:", "sa", "&Password:", "pw");
		// A null result means Finish opened no message dialog.
		assertNull(press(IDialogConstants.FINISH_LABEL));
		assertTrue(content("plain.eap").startsWith(EAConnectionString.SHORTCUT_FILE_PREFIX));
		EAConnectionString read = read("plain.eap");
		assertEquals(EADatabaseType.MSSQL, read.getEADatabaseType());
		// Only the login and password were typed, so the server and database come from the
		// wizard's defaults, localhost,1433 and ea.
		assertEquals("localhost,1433", read.getServer());
		assertEquals("ea", read.getInitialCatalog());
		assertEquals("sa", read.getUserId());
		assertEquals("pw", read.getPassword());
	}

	@Test
	public void mssqlEncryptedShortcut() throws Exception {
		open(MSSQL);
		fill("File &name:", "encrypted.eap", "&Login:", "sa", "&Password:", "s3cret");
		((Button) field("Encrypt Connection String:")).setSelection(true);
		assertNull(press(IDialogConstants.FINISH_LABEL));
		// The encrypted shortcut holds a ConnectEx= entry instead of the plain password.
		assertTrue(content("encrypted.eap").contains("ConnectEx="));
		assertFalse(content("encrypted.eap").contains("s3cret"));
		assertEquals("s3cret", read("encrypted.eap").getPassword());
	}

	@Test
	public void mssqlPropertiesFileWithEncodedPassword() throws Exception {
		open(MSSQL);
		((Combo) field("&File format:")).setText("EA-Bridge properties file");
		fill("&Login:", "sa", "&Password:", "pw");
		assertNull(press(IDialogConstants.FINISH_LABEL));
		Properties properties = new Properties();
		// Properties.load reads bytes as ISO-8859-1, so the text is turned back into the same
		// bytes with that charset.
		properties.load(new ByteArrayInputStream(content("sample.mssql.eap").getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("localhost:1433", properties.getProperty("server"));
		assertEquals("ea", properties.getProperty("database"));
		assertEquals("sa", properties.getProperty("login"));
		// The stored password is encoded, not plain, yet decodes back to "pw".
		assertNotEquals("pw", properties.getProperty("password"));
		assertEquals("pw", EAEncryption.decode(properties.getProperty("password")));
	}

	@Test
	public void mssqlPropertiesFileForWindowsLoginReadsBack() throws Exception {
		open(MSSQL);
		((Combo) field("&File format:")).setText("EA-Bridge properties file");
		// The login and password are left empty; they are read back as null, not as empty strings.
		fill("File &name:", "winauth.mssql.eap", "&Login:", "", "&Password:", "");
		assertNull(press(IDialogConstants.FINISH_LABEL));
		EAConnectionString read = read("winauth.mssql.eap");
		assertEquals(EADatabaseType.MSSQL, read.getEADatabaseType());
		assertNull(read.getUserId());
		assertNull(read.getPassword());
	}

	@Test
	public void mssqlFormatSwitchRenamesFile() throws Exception {
		open(MSSQL);
		Combo format = (Combo) field("&File format:");
		format.setText("EA-Bridge properties file");
		// The format switches the default name between sample.mssql.eap and sample.eap. The
		// encrypt option is enabled only for the shortcut form.
		assertEquals("sample.mssql.eap", ((Text) field("File &name:")).getText());
		assertFalse(field("Encrypt Connection String:").isEnabled());
		format.setText("EA shortcut file (recommended)");
		assertEquals("sample.eap", ((Text) field("File &name:")).getText());
		assertTrue(field("Encrypt Connection String:").isEnabled());
	}

	@Test
	public void cloudShortcut() throws Exception {
		open(CLOUD);
		fill("&Database:", "ea");
		assertNull(press(IDialogConstants.FINISH_LABEL));
		// cloud-database.eap is the wizard's default name, and http with localhost,1804 are its
		// default protocol and server.
		EAConnectionString read = read("cloud-database.eap");
		assertEquals(EADatabaseType.CLOUD, read.getEADatabaseType());
		assertEquals("http", read.getProtocol());
		assertEquals("localhost,1804", read.getServer());
		assertEquals("ea", read.getInitialCatalog());
	}

	@Test
	public void cloudConnectionTestAgainstProCloudStandIn() throws Exception {
		int port;
		// Binding to port 0 picks a free port, and the socket closes at once so the server process
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The path is resolved against the working directory. The java launcher runs a single
		// source file directly, with the port and the database name it serves as arguments.
		String source = new File("../stubs/pro-cloud/ProCloudServer.java").getAbsolutePath();
		Process server = new ProcessBuilder(java, source, String.valueOf(port), "ea").redirectErrorStream(true).start();
		try {
			// This blocks until the server prints its first line, so the wizard connects only
			// after the server is up. Standard error is merged into this stream.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			open(CLOUD);
			fill("&Server location:", "localhost:" + port, "&Database:", "ea");
			// The title of the message dialog shows the result. A database name the server was not
			// given fails.
			assertEquals("Connection successfully tested", press("Test connection URL"));
			fill("&Database:", "unknown");
			assertEquals("Connection not successful", press("Test connection URL"));
		} finally {
			// destroy runs in finally so the process does not outlive a failed test.
			server.destroy();
		}
	}

	@Test
	public void passwordIsMasked() throws Exception {
		for (String wizard : new String[] { MSSQL, CLOUD }) {
			open(wizard);
			// Each wizard's password field must carry the SWT.PASSWORD style bit.
			assertTrue(wizard, (field("&Password:").getStyle() & SWT.PASSWORD) != 0);
			dialog.close();
		}
	}

	@Test
	public void pagesCheckContainerAndFileName() throws Exception {
		// This empty file gives the "already exists" case a target.
		project.getFile("exists.eap").create(new ByteArrayInputStream(new byte[0]), true, null);
		// Each row holds a container, a file name and the expected error; null means the page is
		// complete. The rows run in order on the same page, and the last one is valid.
		String[][] cases = { { "/wizards", "" , "File name must be specified" },
				{ "/wizards", "model.txt", "File extension must be \"eap\"" }, { "/wizards", ".eap", "File name is invalid" },
				{ "/wizards", "exists.eap", "File does already exist" }, { "", "a.eap", "File container must be specified" },
				{ "/missing", "a.eap", "File container must exist" }, { "/wizards", "a.eap", null } };
		for (String wizard : new String[] { MSSQL, CLOUD }) {
			open(wizard);
			IWizardPage page = dialog.getCurrentPage();
			for (String[] c : cases) {
				fill("&Container:", c[0], "File &name:", c[1]);
				// c[1] is the assertion message, so a failure names the row's file name.
				assertEquals(c[1], c[2], page.getErrorMessage());
				assertEquals(c[2] == null, page.isPageComplete());
			}
			dialog.close();
		}
	}

	/** Opens the wizard as File > New > Other does, on the project. */
	private void open(String id) throws CoreException {
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
		// This also checks that the wizard sits in the "EA Bridge" category.
		assertEquals("EA Bridge", descriptor.getCategory().getLabel());
		IWorkbenchWizard wizard = descriptor.createWizard();
		// The project selection gives the wizard its starting container.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without blocking, open returns, so the test can drive the widgets on the same UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The open-in-editor option is unticked so Finish does not open an editor.
		EapFixture.controls(dialog.getShell()).stream()
				.filter(c -> c instanceof Button && "Open file in editor".equals(((Button) c).getText()))
				.forEach(c -> ((Button) c).setSelection(false));
	}

	/** Types the values into the text fields of the labels (pairs of label and value). */
	private void fill(String... labelsAndValues) {
		// Values come in pairs of label and value. An odd-length array throws at i + 1, and a
		// field that is not a Text throws ClassCastException.
		for (int i = 0; i < labelsAndValues.length; i += 2)
			((Text) field(labelsAndValues[i])).setText(labelsAndValues[i + 1]);
	}

	/** @return the control following the label */
	private Control field(String label) {
		// Relies on the pre-order of controls: each input directly follows its label. Labels must
		// match exactly, '&' mnemonics included.
		List<Control> controls = EapFixture.controls(dialog.getShell());
		for (int i = 0; i < controls.size(); i++)
			if (controls.get(i) instanceof Label && label.equals(((Label) controls.get(i)).getText()))
				return controls.get(i + 1);
		throw new AssertionError("No field " + label);
	}

	/**
	 * Presses the enabled button, closing the message dialogs that it opens.
	 * 
	 * @return the title of the last message dialog, null if none opened
	 */
	private String press(String text) {
		// The first button whose text matches exactly is used; get throws if there is none.
		Button button = (Button) EapFixture.controls(dialog.getShell()).stream()
				.filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().get();
		assertTrue(text, button.isEnabled());
		// A message dialog opened by a listener runs its own event loop on this thread, so the
		// timer is what reaches it. Every 100 ms the timer closes any shell whose data is a
		// MessageDialog, records its title and re-arms itself until done is set.
		Display display = Display.getCurrent();
		// One-element arrays give the anonymous Runnable writable slots, since captured locals
		// must be effectively final.
		String[] title = new String[1];
		boolean[] done = new boolean[1];
		display.timerExec(100, new Runnable() {
			public void run() {
				if (done[0])
					return;
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog) {
						title[0] = shell.getText();
						((MessageDialog) shell.getData()).close();
					}
				display.timerExec(100, this);
			}
		});
		// notifyListeners runs the button's listeners synchronously, so it returns only after they
		// and any dialogs they opened have finished.
		button.notifyListeners(SWT.Selection, new Event());
		// Ends the timer chain on its next tick.
		done[0] = true;
		return title[0];
	}

	private String content(String name) throws Exception {
		IFile file = project.getFile(name);
		try (InputStream in = file.getContents()) {
			// Decoded byte for byte as ISO-8859-1, so every character matches the stored byte.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private EAConnectionString read(String name) {
		// EAConnectionString parses the file from its disk path.
		return new EAConnectionString(project.getFile(name).getLocation().toOSString());
	}

}
