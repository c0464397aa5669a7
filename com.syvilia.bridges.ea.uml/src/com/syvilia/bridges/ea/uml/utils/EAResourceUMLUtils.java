package com.syvilia.bridges.ea.uml.utils;

import com.syvilia.bridges.ea.core.EAResource;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * UML helpers for EA resources.
 */
public class EAResourceUMLUtils {

	/** @return a new UML resource at the URI (in a new resource set) holding a copy of the EA resource's contents; not saved */
	public static UMLResource exportEapToUmlResource(EAResource eaResource, URI uri, IProgressMonitor monitor) {
		UMLResource umlResource = (UMLResource) UMLResource.Factory.INSTANCE.createResource(uri);
		new ResourceSetImpl().getResources().add(umlResource);
		Copier copier = new Copier();
		umlResource.getContents().addAll(copier.copyAll(eaResource.getContents()));
		copier.copyReferences();
		return umlResource;
	}

	/**
	 * Copies many-valued references without adding a value twice: UML2 fills some of them when the copy is contained
	 * (e.g. InterfaceRealization.client with its implementing classifier).
	 */
	private static class Copier extends EcoreUtil.Copier {
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings("unchecked")
		protected void copyReference(EReference reference, EObject eObject, EObject copyEObject) {
			if (!reference.isMany() || !eObject.eIsSet(reference)) {
				super.copyReference(reference, eObject, copyEObject);
				return;
			}
			List<EObject> target = (List<EObject>) copyEObject.eGet(reference);
			for (EObject value : (List<EObject>) eObject.eGet(reference)) {
				EObject copy = get(value);
				if (copy == null && reference.getEOpposite() == null)
					copy = value; // outside the copied contents: referenced as it is
				if (copy != null && !target.contains(copy))
					target.add(copy);
			}
		}
	}
}
