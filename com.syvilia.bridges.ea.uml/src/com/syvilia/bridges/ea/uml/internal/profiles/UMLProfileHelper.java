package com.syvilia.bridges.ea.uml.internal.profiles;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Helpers about UML profiles.
 */
public class UMLProfileHelper {

	/** @return whether the object is the application of a stereotype to an element */
	public static boolean isStereotypeApplication(EObject eObject) {
		return UMLUtil.getStereotype(eObject) != null;
	}
}
