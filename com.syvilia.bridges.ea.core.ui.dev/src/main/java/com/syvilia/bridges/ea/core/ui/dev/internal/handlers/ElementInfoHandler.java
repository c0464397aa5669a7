/*
 * Command handler that shows a table of database details for the selected model element. It first
 * checks that the element belongs to an EA resource and has an EAFactoryContext, and otherwise
 * shows an information message. buildMessage collects the name, object type, table, ID, GUID,
 * optional language and connector endpoints, URI and driver into an ordered map. The private
 * dialog shows that map as two columns and can copy one value or all lines to the clipboard.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.handlers.HandlerUtil;

public class ElementInfoHandler extends AbstractHandler {
	
	private static final String MESSAGE_ELEMENT_NULL = 
			"The current selection is not registered in the context of an EA model.\nIf you expect it to be connected, it may be an element that belongs to its parent or that has been loaded by an extension.";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);
		final ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		showInfo(shell, currentSelection);
		return null;
	}

	private void showInfo(Shell shell, ISelection currentSelection) {
		final EObject eaElement = SelectionUtil.unwrap(currentSelection, EObject.class);
		if (!EAResourceUtils.isEAConnectedElement(eaElement)) {
			MessageDialog.openInformation(shell, "No EA Element selected", MESSAGE_ELEMENT_NULL);
		} else {
			// The cast relies on the connected-element check above.
			final EAResourceImpl eaResource = (EAResourceImpl) eaElement.eResource();
			final EAFactoryContext context = (EAFactoryContext) eaResource.adapt(EAFactoryContext.class, eaElement);
			final String name = extractName(eaElement);
			// A connected element can still lack a context, so the same message is shown in that
			// case.
			if (context == null) {
				MessageDialog.openInformation(shell, "No EA Element selected", MESSAGE_ELEMENT_NULL);
			} else {
				final Map<String, String> message = buildMessage(context, eaElement, name);
				new ElementInformationDialog(shell, "Information about: " + name, message).open();
			}
		}
	}

	private String extractName(EObject eaElement) {
		// Elements without a name feature, or with a blank name, get the "(no name)" form.
		final EStructuralFeature nameFeature = eaElement.eClass().getEStructuralFeature("name");
		if (nameFeature != null) {
			Object name = eaElement.eGet(nameFeature);
			// For example a Class named Order gives "<Class> Order", and a blank name falls
			// through to "<Class> (no name)".
			if (name != null && !((String) name).trim().isEmpty()) 
				return '<' + eaElement.eClass().getName() + "> " + name;
		}
		return '<' + eaElement.eClass().getName() + "> (no name)";
	}

	private Map<String, String> buildMessage(EAFactoryContext context, EObject eaElement, String name) {
		final String guid = context.getGuidForElement(eaElement);
		final EAObjectType type = context.getObjectType(eaElement);
		final Integer id = context.getIdFor(eaElement, type);
		final String fragment = eaElement.eResource().getURIFragment(eaElement);
		final URI uri = eaElement.eResource().getURI();
		final String fileLocation = URIToOSPathConverter.getFileFromURI(uri);
		final String language = getLanguage(context, type, eaElement);
		final String connector = getConnector(context, type, eaElement);
		
		// A LinkedHashMap keeps insertion order, so rows show in the order they are put here.
		final Map<String, String> message = new LinkedHashMap<String, String>();
		message.put("Element Name", name);
		
		// Without a known type there is no table row and the type is shown as other.
		if (type != null) {
			message.put("EA Element Type", firstUpper(type.name));
			message.put("EA Database Table", type.table);
		} else
			message.put("EA Element Type", "other");
		if (id != null)
			message.put(firstUpper(type.name) + " ID", String.valueOf(id));
		message.put("GUID", guid);
		// Language and connector rows appear only when their lookups found a value.
		if (language != null)
			message.put("Primitive Type Language", language);
		if (connector != null)
			message.put("Connector between two EA Elements", connector);
		message.put("URI Fragment", fragment);
		message.put("Resource", uri.toString());
		message.put("File System Location", fileLocation);
		message.put("Current Database Driver", context.db.getCurrentDriver());
		
		return message;
	}

	/**
	 * Only connectors are looked up; the first matching t_connector row gives a text such as "12
	 * -> 34" from its start and end object IDs.
	 */
	private String getConnector(EAFactoryContext context, EAObjectType type, EObject element) {
		if (!EAObjectType.CONNECTOR.equals(type))
			return null;
		
		try {
			String where = "Connector_ID = " + context.getIdForConnector(element);
			List<Map<String, Object>> rows = context.db.select("t_connector", where, new String[] { "Start_Object_ID", "End_Object_ID" });
			// No matching row, like a database error, yields null so the row is left out.
			if (rows.size() < 1)
				return null;
			Map<String, Object> row = rows.get(0);
			return row.get("Start_Object_ID") + " -> " + row.get("End_Object_ID");
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getLanguage(EAFactoryContext context, EAObjectType type, EObject element) {
		// Walks up the containers until it reaches an element of type ELEMENT, so a nested feature
		// reports the language of its owning element.
		while (element != null && !EAObjectType.ELEMENT.equals(type)) {
			element = element.eContainer();
			type = element == null ? null : context.getObjectType(element);
		}
		
		if (element == null || !EAObjectType.ELEMENT.equals(type))
			return null;
		
		try {
			String where = "Object_ID = " + context.getIdForElement(element);
			// Any non-String value, including null, is treated as no language.
			Object lang = context.db.selectSingle("t_object", where,  "GenType");
			if (!(lang instanceof String))
				return null;
			return (String) lang;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Upper-cases only the first character, for example "element" becomes "Element"; the string
	 * must not be empty.
	 */
	private String firstUpper(final String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	/**
	 * Status dialog that lists the message map in a read-only table and copies values to the
	 * clipboard.
	 */
	private final class ElementInformationDialog extends StatusDialog {
		
		private final Map<String, String> message;
		/**
		 * Reused as a feedback line after a copy; created in createDialogArea, which runs before
		 * the copy button can be pressed.
		 */
		private Label copyLabel;

		private ElementInformationDialog(Shell shell, String title, Map<String, String> message) {
			super(shell);
			setHelpAvailable(false);
			setTitle(title);
			this.message = message;
		}

		protected boolean isResizable() {
			return true;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Calls super.createButton directly so the copy button bypasses the filtering override
			// below; it is created before the standard buttons.
			final Button copyButton = super.createButton(parent, IDialogConstants.SELECT_ALL_ID, "Copy all to clipboard", false);
			copyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					StringBuilder builder = new StringBuilder();
					for (String key : message.keySet()) {
						// Each line has the form "key = value".
						builder.append(key + " = " + message.get(key) + "\n");
					}
					copyToClipboard(builder.toString());
					copyLabel.setText("All " + message.size() + " lines copied to clipboard.");
				}
			});
			super.createButtonsForButtonBar(parent);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			final Composite composite = (Composite) super.createDialogArea(parent);

			final Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.READ_ONLY);
			table.setLayoutData(new GridData(GridData.FILL_BOTH));
			final TableColumn one = new TableColumn(table, SWT.LEFT);
			final TableColumn two = new TableColumn(table, SWT.LEFT);
			// Headers are hidden because rows are label and value pairs.
			table.setHeaderVisible(false);
			for (String key : message.keySet()) {
				final TableItem item = new TableItem(table, SWT.NONE);
				item.setText(0, key);
				item.setText(1, message.get(key));
			}
			// Columns are packed after the rows are added so their widths fit the longest text.
			one.pack();
			two.pack();
			
			copyLabel = new Label(composite, SWT.NONE);
			copyLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			copyLabel.setText("Tip: double-click a row to copy value to clipboard.");

			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// getItem returns null when the double-click is not on a row, so nothing is
					// copied then.
					TableItem item = table.getItem(new Point(e.x,e.y));
					if (item != null) {
						String text = item.getText(1);
						copyToClipboard(text);
						copyLabel.setText("Copied to clipboard: " + text);
					}
				}
			});

			return composite;
		}
		
		protected void copyToClipboard(String text) {
			// A new clipboard per copy, disposed in finally even if setting the contents fails.
			Clipboard cb = new Clipboard(getShell().getDisplay());
			TextTransfer textTransfer = TextTransfer.getInstance();
			try {
				cb.setContents(new Object[] { text }, new Transfer[] { textTransfer });
			} finally {
				cb.dispose();
			}
		}
		
		// Only the OK button is shown besides the copy button
		@Override
		protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
			// Every other id, such as Cancel, gets no button; the copy button is unaffected
			// because it does not go through this method.
			if (id == IDialogConstants.OK_ID)
				return super.createButton(parent, id, label, defaultButton);
			return null;
		}
		
	}
	
}
