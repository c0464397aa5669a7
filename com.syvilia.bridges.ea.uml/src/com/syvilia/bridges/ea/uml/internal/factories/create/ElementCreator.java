/*
 * Turns t_object rows of the kinds listed in KINDS into packaged elements of packages that
 * PackageCreator has registered, so it must run after that creator.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * t_object rows: Class, Interface, Enumeration, DataType, Actor, UseCase, Component in their package.
 */
public class ElementCreator extends AbstractCreator {

	/** The EA Object_Types loaded, named as their UML metaclasses */
	private static final List<String> KINDS = Arrays.asList("Class", "Interface", "Enumeration", "DataType", "Actor", "UseCase", "Component");

	public ElementCreator(EAFactoryContext context) {
		super(context, EAObjectType.ELEMENT, "Object_ID", "Object_ID", "Object_Type", "Name", "Package_ID", "ea_guid", "Stereotype");
	}

	@Override
	protected Element create(Map<String, Object> row) {
		String kind = (String) row.get("Object_Type");
		// Packages come from t_package rows, so this row yields null with no warning and is never
		// registered.
		if ("Package".equals(kind))
			return null; // a package's own t_object row
		String what = kind + " '" + row.get("Name") + "' (Object_ID " + row.get("Object_ID") + ")";
		int packageId = toInt(row.get("Package_ID"));
		Package pkg = (Package) context.getElement(EAObjectType.PACKAGE, packageId);
		if (pkg == null) {
			warn(null, null, "Package id " + packageId + " of " + what + " has no t_package row; skipped");
			return null;
		}
		// The package is looked up before the kind is checked, so an unknown kind such as "Note"
		// is reported against its package.
		if (!KINDS.contains(kind)) {
			warn(pkg, UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT, "Unknown EA element type of " + what + "; skipped");
			return null;
		}
		// KINDS holds the exact UMLPackage metaclass names, so "UseCase" yields the UseCase EClass
		// and createPackagedElement instantiates it.
		return pkg.createPackagedElement((String) row.get("Name"), (EClass) UMLPackage.eINSTANCE.getEClassifier(kind));
	}
}
