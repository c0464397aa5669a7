/*
 * Turns t_attribute rows into members of already loaded classifiers, in Pos order, because reading
 * that column makes select sort by it.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * t_attribute rows: EnumerationLiterals of enumerations, typed Properties of other classifiers.
 */
public class AttributeCreator extends AbstractCreator {

	public AttributeCreator(EAFactoryContext context) {
		super(context, EAObjectType.ATTRIBUTE, "ID", "ID", "Object_ID", "Name", "Type", "Classifier", "ea_guid", "Stereotype", "Pos");
	}

	@Override
	protected Element create(Map<String, Object> row) {
		String name = (String) row.get("Name");
		// When the Object_ID is not loaded, getElement warns and returns null. That null fails
		// both the Enumeration test and addOwned, so the row is skipped without a second warning.
		Classifier owner = getElement(row, "Object_ID", "attribute '" + name + "'");
		if (owner instanceof Enumeration)
			return ((Enumeration) owner).createOwnedLiteral(name);
		Property property = UMLFactory.eINSTANCE.createProperty();
		property.setName(name);
		if (!addOwned(owner, "ownedAttribute", property, "attribute '" + name + "'"))
			return null;
		// The type is set only after the property is contained. A Classifier id of 0 falls back to
		// the Type text, so "int" resolves to the UML Integer.
		property.setType(resolveType(property, (String) row.get("Type"), row.get("Classifier")));
		return property;
	}
}
