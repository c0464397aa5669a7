/*
 * Turns t_connector rows into UML relationships between two classifiers that ElementCreator has
 * already registered, choosing the UML kind from Connector_Type. A row whose ends are not both
 * loaded, or whose type is not handled, yields null and is not registered.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * t_connector rows: Generalization, Association (with its two member ends), Dependency,
 * Realisation (InterfaceRealization towards an interface, else Realization).
 */
public class ConnectorCreator extends AbstractCreator {

	public ConnectorCreator(EAFactoryContext context) {
		super(context, EAObjectType.CONNECTOR, "Connector_ID", "Connector_ID", "Name", "Connector_Type", "Start_Object_ID", "End_Object_ID",
				"ea_guid", "Stereotype", "SourceRole", "DestRole");
	}

	@Override
	protected Element create(Map<String, Object> row) {
		String name = (String) row.get("Name");
		String kind = (String) row.get("Connector_Type");
		String what = kind + " connector (Connector_ID " + row.get("Connector_ID") + ")";
		Classifier source = getElement(row, "Start_Object_ID", what);
		Classifier target = getElement(row, "End_Object_ID", what);
		// Each missing end has already been warned about by getElement, so a row lacking both ends
		// gives two warnings.
		if (source == null || target == null)
			return null;
		switch (kind) {
		case "Generalization":
			// The generalization is owned by the source, the specific classifier, with the target
			// as its general.
			return source.createGeneralization(target);
		case "Association":
			// while its resource is loading, UML2 does not add to supersets (memberEnd of ownedEnd, client of implementingClassifier...)
			Association association = (Association) source.getNearestPackage().createPackagedElement(name, UMLPackage.Literals.ASSOCIATION);
			// Both ends are owned by the association. The end typed by the target takes the
			// DestRole name and comes first in memberEnds, followed by the SourceRole end typed by
			// the source.
			association.getMemberEnds().add(association.createOwnedEnd((String) row.get("DestRole"), target));
			association.getMemberEnds().add(association.createOwnedEnd((String) row.get("SourceRole"), source));
			return association;
		case "Dependency":
			return createDependency(UMLPackage.Literals.DEPENDENCY, name, source, target);
		case "Realisation":
			// InterfaceRealization needs an Interface target and a BehavioredClassifier source.
			// Any other Realisation pair, such as a class realizing a component, falls through to
			// a plain Realization in the source's package.
			if (target instanceof Interface && source instanceof BehavioredClassifier) {
				InterfaceRealization realization = ((BehavioredClassifier) source).createInterfaceRealization(name, (Interface) target);
				realization.getClients().add(source);
				realization.getSuppliers().add(target);
				return realization;
			}
			return createDependency(UMLPackage.Literals.REALIZATION, name, source, target);
		default:
			warn(source, null, "Unknown EA connector type of " + what + "; skipped");
			return null;
		}
	}

	/**
	 * Dependency and Realization both go into the client's nearest package, and client and
	 * supplier are added after creation.
	 */
	private static Dependency createDependency(EClass eClass, String name, Classifier client, Classifier supplier) {
		Dependency dependency = (Dependency) client.getNearestPackage().createPackagedElement(name, eClass);
		dependency.getClients().add(client);
		dependency.getSuppliers().add(supplier);
		return dependency;
	}
}
