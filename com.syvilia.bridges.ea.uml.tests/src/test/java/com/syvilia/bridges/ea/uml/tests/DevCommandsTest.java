/*
 * Drives the developer commands of the core and UML dev bundles end to end in the running
 * workbench. Each test prepares a sample .eap or XML file in the project, runs a command, then
 * checks files, console text, database rows, editor selection or the dialogs seen. run is the hub:
 * it executes the command id through the handler service with a hand-built evaluation context,
 * while a repeating display timer hands each new dialog to answer. answer records the dialog's
 * texts into dialogs and then types or clicks as the next queued answer says, and titles reduces
 * that record to the titles most tests compare.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.ui.dev.internal.console.SqlConsole;
import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The developer commands, run through the handler service on what their menus select, dialogs answered as a user would. */
public class DevCommandsTest {

	/**
	 * Prefixes of the command ids, to which each test appends the command name, so CORE +
	 * "dumpDatabase" names the core dev command.
	 */
	private static final String CORE = "com.syvilia.bridges.ea.core.ui.dev.", UML = "com.syvilia.bridges.ea.uml.ui.dev.";
	/**
	 * Two stereotypes that both apply to Class: Entity with a String tag named table, and View,
	 * which generalizes Entity; the conversion test checks each of these facts in the resulting
	 * UML profile.
	 */
	private static final String PROFILE = "<UMLProfile profiletype=\"uml2\"><Documentation name=\"Persistence\" version=\"1.0\"/><Content><Stereotypes>"
			+ "<Stereotype name=\"Entity\"><AppliesTo><Apply type=\"Class\"/></AppliesTo><TaggedValues><Tag name=\"table\" type=\"String\"/></TaggedValues></Stereotype>"
			+ "<Stereotype name=\"View\" generalizes=\"Entity\"><AppliesTo><Apply type=\"Class\"/></AppliesTo></Stereotype></Stereotypes></Content></UMLProfile>";

	/**
	 * Set fresh before each test; page also supplies the shell, part and site that run puts into
	 * the context.
	 */
	private IProject project;
	private IWorkbenchPage page;
	/** Title and texts of each dialog answered, in turn. */
	private final List<String> dialogs = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// EapFixture.project gives the workspace project named commands, in which sample and the
		// profile test create their files.
		project = EapFixture.project("commands");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Showing the Project Explorer gives the page an active part, which run needs because it
		// calls getSite on page.getActivePart().
		page.showView(IPageLayout.ID_PROJECT_EXPLORER);
	}

	@After
	public void tearDown() {
		// Editors left open are closed without saving, so the active-editor checks of a later test
		// start with no editor.
		page.closeAllEditors(false);
	}

	@Test
	public void dumpWritesTablesAndRowsBesideTheModel() throws Exception {
		// The command gets the .eap file itself as selection and writes dump.txt beside it; no
		// dialog is answered, so titles stays empty.
		run(CORE + "dumpDatabase", sample("dump"));
		String dump = read(project.getFile("dump.txt"));
		// Each table section is a TABLE line, a tab-separated header and one line per row; the
		// checks pick the t_object header, the row of id 10 and the t_xref row with its
		// description.
		assertTrue(dump, dump.contains("TABLE t_object\nObject_ID\tObject_Type\tName\t") && dump.contains("\n10\tClass\tPerson\t")
				&& dump.contains("TABLE t_xref\n") && dump.contains("\tEXAMPLECORP internal\n"));
		assertEquals("[]", titles());
	}

	@Test
	public void sqlConsolePrintsRowsAndErrors() throws Exception {
		IFile eap = sample("console");
		run(CORE + "openSqlConsole", eap);
		IConsoleManager consoles = ConsolePlugin.getDefault().getConsoleManager();
		// The console is found among all registered consoles by comparing its URI with the
		// platform resource URI of this .eap.
		SqlConsole console = (SqlConsole) Arrays.stream(consoles.getConsoles()).filter(c -> c instanceof SqlConsole
				&& ((SqlConsole) c).getUri().equals(URI.createPlatformResourceURI(eap.getFullPath().toString(), true))).findFirst().get();
		IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
		// waitUntil pumps events until the view shows this console, so the StyledText found next
		// belongs to its page.
		waitUntil(() -> view.getConsole() == console);
		StyledText text = (StyledText) EapFixture.controls(((PageBookView) view).getCurrentPage().getControl()).stream()
				.filter(StyledText.class::isInstance).findFirst().get();
		// Each typed line runs as SQL and its output is appended to the same text: a header line
		// of column names, then one line per row, or the parser's message for invalid SQL; typing
		// exit removes the console.
		type(text, "SELECT Name FROM t_object WHERE Object_ID = 13");
		waitUntil(() -> text.getText().contains("Name\nEmployee\n"));
		type(text, "SELEC x");
		waitUntil(() -> text.getText().contains("unexpected token: SELEC"));
		type(text, "exit");
		waitUntil(() -> !Arrays.asList(consoles.getConsoles()).contains(console));
	}

	@Test
	public void obfuscationReplacesListedColumnsAndRemovesMarkedXrefs() throws Exception {
		IFile eap = sample("obfuscate");
		// A confirmation is answered Yes and the completion message OK; an answer left in the
		// queue would fail run.
		run(UML + "obfuscateModel", eap, "Yes", "OK");
		assertEquals("[Obfuscate model?, Obfuscation complete]", titles());
		// The file is reopened read-only through EAModelDB so the checks read what the command
		// wrote.
		EAModelDB db = new EAModelDB(eap.getLocation().toOSString(), true, null, null, null, null);
		try {
			// Listed columns become XXX where they held a value while nulls stay null; Person's
			// null Stereotype stays null and Employee's Stereotype Utility, seen in EAModelDBTest,
			// becomes XXX.
			assertEquals("[{Name=XXX, Stereotype=null, GenType=XXX}, {Name=XXX, Stereotype=XXX, GenType=null}]",
					db.select("t_object", "Object_ID IN (10, 13) ORDER BY Object_ID", new String[] { "Name", "Stereotype", "GenType" }).toString());
			assertEquals("XXX", db.selectSingle("t_connector", "Connector_ID = 41", "DestRole"));
			// Of the two t_xref rows only the one described public remains; the other, whose
			// description holds the marker text, is removed.
			assertEquals("[{Description=public}]", db.select("t_xref", null, new String[] { "Description" }).toString());
		} finally {
			db.close();
		}
	}

	@Test
	public void exportWritesTheModelAsUml() throws Exception {
		// The Save As dialog and the list of save issues are both closed with OK, and the model is
		// read back from export.uml in the same project.
		run(UML + "exportToUml", sample("export"), "OK", "OK");
		Resource uml = new ResourceSetImpl().getResource(URI.createPlatformResourceURI("/commands/export.uml", true), true);
		Class person = (Class) ((Package) ((Model) uml.getContents().get(0)).getOwnedMember("Domain")).getOwnedType("Person");
		// The attribute boss of Person is typed by Person, so this proves the reference resolves
		// to the same class object inside the exported resource.
		assertSame(person, person.getOwnedAttribute("boss", null).getType());
		assertEquals("[Save As, Issues during save]", titles());
	}

	@Test
	public void profileConversionWritesValidProfileAfterAskingToOverwrite() throws Exception {
		IFile xml = project.getFile("persistence.xml"), target = project.getFile("persistence.profile.uml");
		write(xml, PROFILE);
		write(target, "old");
		// Cancel on the overwrite question must leave the existing target untouched; the second
		// run confirms and then closes the success message.
		run(UML + "convertProfile", xml, "Cancel");
		assertEquals("old", read(target));
		run(UML + "convertProfile", xml, "OK", "OK");
		assertEquals("[Overwrite file?, Overwrite file?, Conversion successful]", titles());
		Profile profile = (Profile) new ResourceSetImpl().getResource(URI.createPlatformResourceURI(target.getFullPath().toString(), true), true)
				.getContents().get(0);
		Stereotype entity = profile.getOwnedStereotype("Entity");
		// isDefined is true once the profile carries its Ecore definition, which UML2 needs before
		// the profile can be applied.
		assertTrue(profile.isDefined());
		assertEquals("Class", entity.getExtendedMetaclasses().get(0).getName());
		assertEquals("String", entity.getOwnedAttribute("table", null).getType().getName());
		assertSame(entity, profile.getOwnedStereotype("View").getGenerals().get(0));
	}

	@Test
	public void elementInfoListsGuidTypeTableAndId() throws Exception {
		// The selection is the editor's selection of Person, id 10; answer joins the info dialog's
		// labels and table rows into lines such as GUID = {...} that the loop looks for.
		run(CORE + "elementInfo", selectInEditor(sample("info"), 10), "OK");
		for (String line : new String[] { "Information about: <Class> Person", "GUID = " + guid(10), "EA Element Type = Element",
				"EA Database Table = t_object", "Element ID = 10", "Primitive Type Language = Java" })
			assertTrue(dialogs.get(0), dialogs.get(0).contains(line));
	}

	@Test
	public void openByElementIdAndByGuidSelectsTheElementInTheEditor() throws Exception {
		// The answer picks the radio button Element ID, types 13 and presses OK; the command then
		// opens the model editor and selects Employee, id 13.
		run(CORE + "openElementById", sample("open"), "Element ID|=13|OK");
		assertEquals("Employee", selectedInEditor());
		// The second call starts from the editor's selection instead of the file, types the GUID
		// of element 12 and leaves the radio choice as it is.
		run(CORE + "openElementById", page.getActiveEditor().getSite().getSelectionProvider().getSelection(), "=" + guid(12) + "|OK");
		assertEquals("Color", selectedInEditor());
		assertTrue(dialogs.get(1), dialogs.get(1).contains(guid(13))); // proposed: the selected element's GUID
	}

	@Test
	public void resolveAllReportsErrorAndWarningCounts() throws Exception {
		// An extra attribute on Person whose classifier 99 names no element; resolving everything
		// counts it as one warning and no error.
		IFile eap = sample("resolve", "INSERT INTO t_attribute (ID, Object_ID, Name, Type, Classifier, Pos) VALUES (24, 10, 'lost', 'Gone', '99', 3)");
		run(CORE + "resolveAll", selectInEditor(eap, 10), "OK");
		assertEquals("[All elements resolved]", titles());
		assertTrue(dialogs.get(0), dialogs.get(0).contains("0 error(s) and 1 warning(s)"));
	}

	@Test
	public void commandsRefuseSelectionsWithoutEaElementAndBadIds() throws Exception {
		// A class made by the factory belongs to no EA resource, so each of the three commands
		// refuses it with one message dialog closed by OK.
		StructuredSelection plain = new StructuredSelection(UMLFactory.eINSTANCE.createClass());
		run(CORE + "elementInfo", plain, "OK");
		run(CORE + "openElementById", plain, "OK");
		run(CORE + "resolveAll", plain, "OK");
		IFile eap = sample("ids");
		// The input dialog, titled Please enter a GUID or ID, gets an empty entry and OK, and the
		// Invalid GUID message after it gets OK; the next run enters the GUID of id 99, which
		// matches no element, and gets Could not find element.
		run(CORE + "openElementById", eap, "=|OK", "OK");
		run(CORE + "openElementById", eap, "=" + guid(99) + "|OK", "OK");
		assertEquals("[No EA Element selected, EA Resource not found, No model found, Please enter a GUID or ID, Invalid GUID, "
				+ "Please enter a GUID or ID, Could not find element]", titles());
		// None of the refused commands opened an editor, and tearDown closed any from earlier
		// tests.
		assertNull(page.getActiveEditor());
	}

	/**
	 * Builds a GUID of the sample model's pattern with the id in the last two digits: guid(10)
	 * gives {00000000-0000-0000-0000-000000000010}; only ids from 0 to 99 keep this length.
	 */
	private static String guid(int id) {
		return String.format("{00000000-0000-0000-0000-0000000000%02d}", id);
	}

	/** The sample model plus the statements, in a .eap of the project. */
	private IFile sample(String name, String... sql) throws Exception {
		IFile eap = project.getFile(name + ".eap");
		// The sample is written straight to disk and the statements run on it, then refreshLocal
		// lets the workspace resource see the file.
		EapFixture.exec(EapFixture.createSample(eap.getLocation().toFile()), sql);
		project.refreshLocal(IFile.DEPTH_ONE, null);
		return eap;
	}

	/** Opens the model editor on the file and selects the element there; returns the selection it offers. */
	private ISelection selectInEditor(IFile eap, int id) throws Exception {
		ISelectionProvider editor = IDE.openEditor(page, eap, OpenEditorByURIHelper.UML_EDITOR_ID).getSite().getSelectionProvider();
		// The viewer's input is the EMF resource, whose objects are looked up by the fragment uml_
		// followed by the element's GUID.
		editor.setSelection(new StructuredSelection(((Resource) ((Viewer) editor).getInput()).getEObject("uml_" + guid(id))));
		return editor.getSelection();
	}

	private String selectedInEditor() {
		assertEquals(OpenEditorByURIHelper.UML_EDITOR_ID, page.getActiveEditor().getSite().getId());
		return ((NamedElement) ((IStructuredSelection) page.getActiveEditor().getSite().getSelectionProvider().getSelection()).getFirstElement()).getName();
	}

	/**
	 * Runs the command as its menu entry does, on the selection (or the selected object). The dialogs opening meanwhile
	 * are answered in turn by answers: steps separated by '|', "=text" types into the text field, others press the
	 * button (radio buttons included) of that label; a dialog without answer is closed.
	 */
	private void run(String command, Object selected, String... answers) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// The snapshot leaves out the current selection, so the one added next is the only
		// selection the handler sees.
		IEvaluationContext context = handlers.createContextSnapshot(false);
		// A bare object is wrapped in a StructuredSelection, so tests can pass an IFile or a
		// selection taken from an editor.
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selected instanceof ISelection ? selected : new StructuredSelection(selected));
		// the window and part of the menu, set as Xvfb has no window manager to reactivate them once a dialog closed
		context.addVariable(ISources.ACTIVE_SHELL_NAME, page.getWorkbenchWindow().getShell());
		context.addVariable(ISources.ACTIVE_PART_NAME, page.getActivePart());
		context.addVariable(ISources.ACTIVE_SITE_NAME, page.getActivePart().getSite());
		Display display = Display.getCurrent();
		// Answers are used in the order dialogs appear; a dialog found after the queue is empty
		// gets a null answer and is closed.
		Deque<String> queue = new ArrayDeque<>(Arrays.asList(answers));
		// Each shell is answered once although the timer finds it visible on every tick until it
		// closes.
		Set<Shell> answered = new HashSet<>();
		// A one-element array lets the anonymous timer read a flag set later in the finally block;
		// once set, the timer stops rescheduling itself.
		boolean[] done = { false };
		display.timerExec(100, new Runnable() {
			public void run() {
				if (done[0])
					return;
				display.timerExec(100, this); // also while an answer opens a nested dialog
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getData() instanceof Dialog && !(shell.getData() instanceof ProgressMonitorDialog) && answered.add(shell))
						answer(shell, queue.poll());
			}
		});
		try {
			// executeCommandInContext runs the handler synchronously; a modal dialog it opens
			// spins its own event loop, in which the timer keeps firing and answers it.
			handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(command), null), null, context);
			while (display.readAndDispatch()) { /* dialogs opened asynchronously */ }
		} finally {
			done[0] = true;
		}
		// Leftover answers mean fewer dialogs appeared than the test expected.
		assertTrue("unused answers " + queue, queue.isEmpty());
	}

	/**
	 * Records the title and then, one per line, the text of each label, text field and two-column
	 * table row before acting; titles and the tests' contains checks read this record.
	 */
	private void answer(Shell shell, String steps) {
		List<Control> controls = EapFixture.controls(shell);
		StringBuilder log = new StringBuilder(shell.getText());
		for (Control c : controls)
			if (c instanceof Label || c instanceof Text)
				log.append('\n').append(c instanceof Label ? ((Label) c).getText() : ((Text) c).getText());
			else if (c instanceof Table)
				for (TableItem item : ((Table) c).getItems())
					log.append('\n').append(item.getText(0)).append(" = ").append(item.getText(1));
		dialogs.add(log.toString());
		if (steps == null) {
			shell.close();
			return;
		}
		// Steps run in order, so a radio choice or typed text is in place before the final button
		// is pressed.
		for (String step : steps.split("\\|"))
			if (step.startsWith("="))
				controls.stream().filter(Text.class::isInstance).map(Text.class::cast).findFirst().get().setText(step.substring(1));
			else {
				// Labels are compared with their & mnemonic markers removed, so &OK matches OK; a
				// missing label fails with the dialog's record.
				Button button = controls.stream().filter(c -> c instanceof Button && step.equals(((Button) c).getText().replace("&", "")))
						.map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + step + " in " + log));
				// Sending a Selection event changes no selection state, so every radio button of
				// the same parent is set first, only the chosen one selected.
				if ((button.getStyle() & SWT.RADIO) != 0)
					for (Control sibling : button.getParent().getChildren())
						if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
							((Button) sibling).setSelection(sibling == button);
				button.notifyListeners(SWT.Selection, new Event());
			}
	}

	private String titles() {
		// The first line of each record is the dialog title, so two answered dialogs give a string
		// like [Save As, Issues during save].
		return dialogs.stream().map(d -> d.split("\n")[0]).collect(Collectors.toList()).toString();
	}

	/** Types the line at the end of the console, as a user does. */
	private static void type(StyledText console, String line) {
		// The caret moves to the end first so the line is appended after the console's output
		// rather than inserted at the old caret.
		console.setSelection(console.getCharCount());
		console.insert(line + "\n");
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		// Polls for at most 30 seconds, dispatching one pending event per round and sleeping 20 ms
		// when none is waiting; a timeout fails through assertTrue.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
	}

	private static String read(IFile file) throws Exception {
		try (InputStream in = file.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void write(IFile file, String text) throws Exception {
		if (file.exists())
			file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		else
			file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}
}
