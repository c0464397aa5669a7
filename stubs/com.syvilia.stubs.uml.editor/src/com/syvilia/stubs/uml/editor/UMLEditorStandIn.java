/*
 * Shows the loaded resource as a read-only tree labelled only by element kind and name, unlike the
 * UML2 editor, which edits the model through its generated item providers and also offers an
 * outline and a property sheet.
 */
package com.syvilia.stubs.uml.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;

/**
 * Stand-in for the UML2 model editor (org.eclipse.uml2.uml.editor, id
 * org.eclipse.uml2.uml.editor.presentation.UMLEditorID), which no registry
 * serves. Loads the EMF resource of its input (workspace file or URI), shows
 * its contents as a tree of element kind and name, selects the element of the
 * input URI's fragment or of a marker's {@link EValidator#URI_ATTRIBUTE} (as
 * EMF editors do) and offers its selection and a context menu to the workbench. Read-only.
 */
public class UMLEditorStandIn extends EditorPart implements IGotoMarker {

	private Resource resource;
	private String fragment;
	private TreeViewer viewer;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		URI uri;
		if (input instanceof IFileEditorInput)
			uri = URI.createPlatformResourceURI(((IFileEditorInput) input).getFile().getFullPath().toString(), true);
		else if (input instanceof IURIEditorInput)
			uri = URI.createURI(((IURIEditorInput) input).getURI().toString());
		else
			throw new PartInitException("Unsupported editor input: " + input);
		fragment = uri.fragment();
		try {
			resource = new ResourceSetImpl().getResource(uri.trimFragment(), true);
		} catch (RuntimeException e) {
			throw new PartInitException("Could not load " + uri.trimFragment() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return ((Resource) input).getContents().toArray();
			}

			public Object[] getChildren(Object element) {
				return ((EObject) element).eContents().toArray();
			}

			public Object getParent(Object element) {
				return ((EObject) element).eContainer();
			}

			public boolean hasChildren(Object element) {
				return !((EObject) element).eContents().isEmpty();
			}
		});
		viewer.setLabelProvider(LabelProvider.createTextProvider(e -> label((EObject) e)));
		viewer.setInput(resource);
		getSite().setSelectionProvider(viewer);
		MenuManager menu = new MenuManager();
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		select(fragment);
	}

	private static String label(EObject element) {
		EStructuralFeature nameFeature = element.eClass().getEStructuralFeature("name");
		Object name = nameFeature == null ? null : element.eGet(nameFeature);
		return '<' + element.eClass().getName() + '>' + (name == null ? "" : " " + name);
	}

	private void select(String uriFragment) {
		EObject element = uriFragment == null ? null : resource.getEObject(uriFragment);
		if (element != null)
			viewer.setSelection(new StructuredSelection(element), true);
	}

	@Override
	public void gotoMarker(IMarker marker) {
		String uri = marker.getAttribute(EValidator.URI_ATTRIBUTE, null);
		if (uri != null)
			select(URI.createURI(uri).fragment());
	}

	@Override
	public void dispose() {
		if (resource != null)
			resource.getResourceSet().getResources().forEach(Resource::unload);
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Saving does nothing here, and isDirty and isSaveAsAllowed always return false, unlike the
	 * UML2 editor, which tracks edits through its command stack and saves the resource.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

}
