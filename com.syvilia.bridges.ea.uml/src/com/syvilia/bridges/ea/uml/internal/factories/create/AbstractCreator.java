package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Creates the UML elements of one kind of EA rows (one EA table), registers them in the context
 * and applies their EA stereotypes.
 */
public abstract class AbstractCreator {

	/** When set, the EA stereotypes of the loaded elements are not applied. */
	public static boolean ignoreStereotypes = false;

	private static final Map<String, String> PRIMITIVE_ALIASES = Map.of("int", "Integer", "long", "Integer", "short", "Integer",
			"float", "Real", "double", "Real", "decimal", "Real", "bool", "Boolean");

	protected final EAFactoryContext context;
	private final EAObjectType type;
	private final String idColumn;
	private final String[] columns;

	/**
	 * @param type the kind of the created elements, its table is read
	 * @param idColumn the column holding the EA id of a row
	 * @param columns the columns read
	 */
	protected AbstractCreator(EAFactoryContext context, EAObjectType type, String idColumn, String... columns) {
		this.context = context;
		this.type = type;
		this.idColumn = idColumn;
		this.columns = columns;
	}

	/** Creates and registers the element of every row of the table, then applies their stereotypes. */
	public void createAll(IProgressMonitor monitor) throws SQLException {
		List<Map<String, Object>> rows = select(type.table, columns);
		SubMonitor sub = SubMonitor.convert(monitor, "Loading " + type.table, rows.size() + 1);
		Map<Element, String> stereotypes = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			Element element = create(row);
			if (element != null) {
				context.register(element, type, toInt(row.get(idColumn)), (String) row.get("ea_guid"));
				stereotypes.put(element, (String) row.get("Stereotype"));
			}
			sub.worked(1);
		}
		completed();
		if (!ignoreStereotypes)
			stereotypes.forEach(this::applyStereotype);
		sub.done();
	}

	/** @return the element of the row, contained in its owner; null when it is not loaded */
	protected abstract Element create(Map<String, Object> row);

	/** Called when all rows are created, before stereotypes are applied. */
	protected void completed() throws SQLException {
	}

	/** All rows of the table, ordered by Pos if that column is read. */
	protected List<Map<String, Object>> select(String table, String... cols) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>(context.db.select(table, null, cols));
		if (Arrays.asList(cols).contains("Pos"))
			rows.sort(Comparator.comparingInt(row -> toInt(row.get("Pos"))));
		return rows;
	}

	/** Reports a load warning. */
	protected void warn(EObject element, ETypedElement feature, String message) {
		LoadErrorHandler.reportLoadIssue(null, element, feature, false, message, context, new String[0]);
	}

	/** The loaded classifier of the id in the column; reports a warning when there is none. */
	protected Classifier getElement(Map<String, Object> row, String column, String what) {
		int id = toInt(row.get(column));
		Classifier element = (Classifier) context.getElement(EAObjectType.ELEMENT, id);
		if (element == null)
			warn(null, null, "Element id " + id + " (" + column + ") of " + what + " is not a loaded t_object row; skipped");
		return element;
	}

	/**
	 * Adds the member to the owner's list of the feature; reports a warning when the owner has none.
	 * 
	 * @return whether the member was added
	 */
	@SuppressWarnings("unchecked")
	protected boolean addOwned(Classifier owner, String feature, Element member, String what) {
		EStructuralFeature members = owner == null ? null : owner.eClass().getEStructuralFeature(feature);
		if (members == null) {
			if (owner != null)
				warn(owner, null, owner.eClass().getName() + " cannot own " + what + "; skipped");
			return false;
		}
		((List<Element>) owner.eGet(members)).add(member);
		return true;
	}

	/** The type of an EA Classifier id if not 0, else the UML primitive type named typeName (null if none). */
	protected Type resolveType(TypedElement typed, String typeName, Object classifierId) {
		int id = toInt(classifierId);
		if (id == 0)
			return getPrimitiveType(context.resource.getResourceSet(), typeName);
		Type type = (Type) context.getElement(EAObjectType.ELEMENT, id);
		if (type == null)
			warn(typed, UMLPackage.Literals.TYPED_ELEMENT__TYPE, "Type id " + id + " ('" + typeName + "') is not a loaded t_object row");
		return type;
	}

	/** The UML primitive type (UMLPrimitiveTypes library) of that name, ignoring case, or of a usual alias (int, double...). */
	public static Type getPrimitiveType(ResourceSet resourceSet, String name) {
		if (name == null)
			return null;
		String typeName = PRIMITIVE_ALIASES.getOrDefault(name.trim().toLowerCase(), name.trim());
		Package library = (Package) EcoreUtil.getObjectByType(resourceSet.getResource(
				URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true).getContents(), UMLPackage.Literals.PACKAGE);
		return library.getOwnedTypes().stream().filter(t -> t.getName().equalsIgnoreCase(typeName)).findFirst().orElse(null);
	}

	/** Applies the stereotype of that name from a profile UML2 knows, applying the profile to the root package first. */
	protected void applyStereotype(Element element, String name) {
		if (name == null || name.isEmpty())
			return;
		Stereotype stereotype = findStereotype(element, name);
		if (stereotype == null) {
			warn(element, null, "Stereotype '" + name + "' not found in a registered profile applicable to " + element.eClass().getName());
			return;
		}
		Package root = (Package) EcoreUtil.getRootContainer(element);
		if (!root.isProfileApplied(stereotype.getProfile()))
			root.applyProfile(stereotype.getProfile());
		element.applyStereotype(stereotype);
	}

	private Stereotype findStereotype(Element element, String name) {
		Set<URI> locations = new LinkedHashSet<>();
		locations.add(URI.createURI(UMLResource.STANDARD_PROFILE_URI));
		for (URI location : UMLPlugin.getEPackageNsURIToProfileLocationMap().values())
			locations.add(location.trimFragment());
		ResourceSet resourceSet = context.resource.getResourceSet();
		for (URI location : locations) {
			for (Object profile : EcoreUtil.getObjectsByType(resourceSet.getResource(location, true).getContents(), UMLPackage.Literals.PROFILE)) {
				Stereotype stereotype = ((Profile) profile).getOwnedStereotype(name);
				if (stereotype != null && extendsMetaclassOf(stereotype, element))
					return stereotype;
			}
		}
		return null;
	}

	/** Element.isStereotypeApplicable needs the profile applied already: this does not. */
	private static boolean extendsMetaclassOf(Stereotype stereotype, Element element) {
		for (org.eclipse.uml2.uml.Class metaclass : stereotype.getAllExtendedMetaclasses()) {
			EClassifier eClass = UMLPackage.eINSTANCE.getEClassifier(metaclass.getName());
			if (eClass instanceof EClass && ((EClass) eClass).isSuperTypeOf(element.eClass()))
				return true;
		}
		return false;
	}

	/** The int value of a number or numeric text; 0 for null or empty text. */
	protected static int toInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
	}
}
