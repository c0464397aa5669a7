/*
 * Eclipse command handler that finds an EA-backed resource from the current selection, asks for a
 * GUID or type-specific ID, resolves it to a model element and opens that element in the UML
 * editor. execute runs a fixed chain: find the resource, adapt a factory context from its first
 * root, prompt with the selected element's GUID prefilled, then look up the element. Every helper
 * shows an error dialog and returns null on failure, so execute stops there and later steps only
 * see non-null input. The lookup asks the context first and then builds a fragment from the root's
 * prefix and the entered ID.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenElementByIdHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		IWorkbenchPage page = HandlerUtil.getActiveSite(event).getPage();
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		EAResourceImpl resource = extractEAResource(shell, selection);
		if (resource == null)
			return null;

		// The selected element is only used to prefill the dialog with its GUID; it plays no part
		// in the lookup itself.
		EObject element = SelectionUtil.unwrap(selection, EObject.class);

		EAFactoryContext context = extractContext(shell, resource);
		if (context == null)
			return null;

		String selectedGuid = context.getGuidForElement(element);
		// Null here means the dialog was cancelled or the trimmed input was empty; the empty case
		// has already shown its own error dialog.
		String guid = promptForGuid(shell, selectedGuid);
		if (guid == null)
			 return null;

		EObject resolved = findElement(shell, context, guid, resource);
		if (resolved == null)
			return null;
		
		OpenEditorByURIHelper.openInUMLEditor(resolved, page);
		
		return null;
	}

	/**
	 * Resolves in two stages: the context's GUID lookup, then a fragment lookup on the resource;
	 * only when both give null does it report an error.
	 */
	private static EObject findElement(Shell shell, EAFactoryContext context, String guid, EAResource resource) {
		// try EAReference first, in case user wants to resolve EAReferences
		EObject element = context.getElementForGuid(guid);
		if (element != null)
			return element;
		
		// create EADirectProxy
		String uriFragment = resource.getURIFragment(resource.getContents().get(0));
		String contentFactoryId = uriFragment.substring(0, uriFragment.indexOf('_'));
		String proxyUri = contentFactoryId + "_" + guid;

		EObject resolved = resource.getEObject(proxyUri);

		if (resolved != null) {
			return resolved;
		}
		MessageDialog.openError(shell, "Could not find element", "Could not find element for '" + guid + "'.");
		return null;
	}

	/**
	 * Tries three sources in order: an EAResource in the selection, the resource of a selected
	 * EObject, then a selected file. A file is loaded into a new ResourceSetImpl, so that resource
	 * is separate from any set the workbench already holds.
	 */
	private EAResourceImpl extractEAResource(Shell shell, ISelection currentSelection) {
		// try EAResource or sub-element with EA resource
		EAResource resource = SelectionUtil.unwrap(currentSelection, EAResource.class);
		if (resource != null)
			return (EAResourceImpl) resource;

		// try EObject with EA resource
		EObject obj = SelectionUtil.unwrap(currentSelection, EObject.class);
		if (obj != null && obj.eResource() instanceof EAResource)
			return (EAResourceImpl) obj.eResource(); 
		
		// try IFile to load EAResource
		IFile file = SelectionUtil.unwrap(currentSelection, IFile.class);
		if (file != null) {
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
			ResourceSetImpl rSet = new ResourceSetImpl();

			Resource emfResource = rSet.getResource(uri, true);
			if (emfResource instanceof EAResource)
				return (EAResourceImpl) emfResource;
		}

		MessageDialog.openError(shell, "EA Resource not found", "Could not find an EAResource in the current selection.");
		return null;
	}

	private EAFactoryContext extractContext(Shell shell, EAResourceImpl resource) {
		// The adapter is requested with the resource's first root as its target, so the resource
		// must have at least one root.
		EAFactoryContext context = (EAFactoryContext) resource.adapt(EAFactoryContext.class, resource.getContents().get(0));
		if (context != null)
			return context;
		
		MessageDialog.openError(shell, "EA Resource not connected to EA model", "Could not retrieve EA context. Maybe the selected resource is not connected to an EA model?");
		return context;
	}

	private String promptForGuid(Shell shell, String guid) {
		PromptGuidDialog dialog = new PromptGuidDialog(shell, guid);
		if (dialog.open() != Window.OK)
			return null;

		String id = dialog.getId();
		EAObjectType type = dialog.getType();

		// id was trimmed in okPressed, so input made only of spaces also ends here.
		if (id.isEmpty()) {
			MessageDialog.openError(shell, "Invalid GUID", "The GUID must not be empty.");
			return null;
		}

		// A null type means the GUID radio was chosen and the text is returned unchanged.
		// Otherwise the type's name and an underscore are put in front, so input "42" becomes
		// "<name>_42".
		return type == null ? id : type.name + "_" + id;
	}

	/**
	 * Shows six radio buttons and a text field in a four-column grid. The text spans two rows in
	 * the fourth column, so the first three buttons fill row one beside it and the last three fill
	 * row two.
	 */
	private static class PromptGuidDialog extends Dialog {

		private static final String MESSAGE = "Please enter a GUID or type-specific ID. The corresponding element will be opened, if available.";
		/**
		 * okPressed checks these in array order, so every slot must be filled in createDialogArea
		 * first.
		 */
		private final Button[] buttons = new Button[6];
		private Text text;
		private String id;
		private EAObjectType type;

		protected PromptGuidDialog(Shell parentShell, String initialText) {
			super(parentShell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			// Holds the initial text until okPressed replaces it with the trimmed input.
			this.id = initialText;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Please enter a GUID or ID");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			GridLayout layout = (GridLayout) composite.getLayout();
			layout.numColumns = 4;

			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 4, 1));
			label.setText(MESSAGE);

			buttons[0] = createButton(composite, "GUID", null, true);
			buttons[1] = createButton(composite, "Package ID", EAObjectType.PACKAGE, false);
			buttons[2] = createButton(composite, "Element ID", EAObjectType.ELEMENT, false);
			
			text = new Text(composite, SWT.BORDER);
			// Spanning two rows keeps the field beside both rows of buttons; the other two buttons
			// of each row take the first three columns.
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2));
			if (id != null)
				text.setText(id);
			
			buttons[3] = createButton(composite, "Operation ID", EAObjectType.OPERATION, false);
			buttons[4] = createButton(composite, "Attribute ID", EAObjectType.ATTRIBUTE, false);
			buttons[5] = createButton(composite, "Connector ID", EAObjectType.CONNECTOR, false);

			return composite;
		}

		private Button createButton(Control composite, String name, EAObjectType type, boolean selected) {
			Button button = new Button((Composite) composite, SWT.RADIO);
			button.setText(name);
			button.setSelection(selected);
			// The button's data carries the type, and null for GUID, which promptForGuid turns
			// into the bare ID.
			button.setData(type);
			return button;
		}

		@Override
		protected void okPressed() {
			// The input has to be read before super.okPressed, because closing the dialog disposes
			// its widgets and the getters then only return these fields.
			for (Button button : buttons) {
				if (button.getSelection()) {
					type = (EAObjectType) button.getData();
					id = text.getText().trim();
					break;
				}
			}
			super.okPressed();
		}

		private EAObjectType getType() {
			return type;
		}

		private String getId() {
			return id;
		}
	}
	
}
