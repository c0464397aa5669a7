/*
 * Creates one package per t_package row but links the hierarchy only in completed, once every
 * package is registered, because a row may come before its parent's row.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * t_package rows: root packages (Parent_ID 0) become Models in the resource, the others Packages in their parent.
 */
public class PackageCreator extends AbstractCreator {

	/**
	 * Insertion order keeps siblings in table order when they are added to their parent.
	 */
	private final Map<Package, Integer> parentIds = new LinkedHashMap<>();

	public PackageCreator(EAFactoryContext context) {
		super(context, EAObjectType.PACKAGE, "Package_ID", "Package_ID", "Name", "Parent_ID", "ea_guid");
	}

	@Override
	protected Element create(Map<String, Object> row) {
		int parentId = toInt(row.get("Parent_ID"));
		// A Parent_ID of 0, or an empty value that toInt maps to 0, marks a root, which is created
		// as a Model.
		Package pkg = parentId == 0 ? UMLFactory.eINSTANCE.createModel() : UMLFactory.eINSTANCE.createPackage();
		pkg.setName((String) row.get("Name"));
		parentIds.put(pkg, parentId);
		return pkg;
	}

	@Override
	protected void completed() {
		parentIds.forEach((pkg, parentId) -> {
			Package parent = parentId == 0 ? null : (Package) context.getElement(EAObjectType.PACKAGE, parentId);
			if (parent != null) {
				parent.getPackagedElements().add(pkg);
			} else {
				// An orphan, for example Parent_ID 7 with no package 7, stays a plain Package
				// rather than a Model but is still put at the resource root.
				if (parentId != 0)
					warn(pkg, UMLPackage.Literals.ELEMENT__OWNER, "Parent package id " + parentId + " has no t_package row; loaded as a root package");
				context.resource.getContents().add(pkg);
			}
		});
	}
}
