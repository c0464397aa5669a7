/*
 * Loads .eap files built by EapFixture through an EMF resource set and checks the UML model that
 * results: containment, types, connectors and stereotypes. Elements are found by fragment, either
 * 'uml_' plus the GUID or 'uml_<kind>_<id>'. Each load builds a fresh sample with extra SQL, so
 * rows the loader cannot map show up as resource warnings. The resource field holds the last
 * loaded resource: load unloads the one before it, and the @After hook unloads the last and resets
 * the stereotype flag.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UMLLoadTest {

	/**
	 * Each test gets its own directory, so model files never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Resource resource;

	@After
	public void unload() {
		TestFlags.setIgnoreStereotypesFlag(false);
		// There is no null check, so every test must call load before it ends.
		resource.unload();
	}

	/** Loads the sample model plus the statements through a resource set. */
	private Resource load(String... sql) throws Exception {
		// newFolder is called on each load, so a second load in the same test writes a new file.
		File eap = EapFixture.createSample(new File(tmp.newFolder(), "m.eap"));
		EapFixture.exec(eap, sql);
		if (resource != null)
			resource.unload();
		// With load set to true, getResource parses the file at once. The result is kept for get,
		// the later loads and the @After hook.
		return resource = new ResourceSetImpl().getResource(URI.createFileURI(eap.getPath()), true);
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String fragment) {
		// The cast is unchecked: a wrong expected type fails with ClassCastException where the
		// result is assigned. A fragment that matches nothing gives null, as the warnings test
		// asserts.
		return (T) resource.getEObject(fragment);
	}

	private static String guid(int id) {
		// Example: guid(10) gives "uml_{00000000-0000-0000-0000-000000000010}", the fragment of
		// the element inserted with g(10).
		return String.format("uml_{00000000-0000-0000-0000-0000000000%02d}", id);
	}

	private static String messages(List<Resource.Diagnostic> diagnostics) {
		// The messages are joined with newlines, so contains checks search them all, and an empty
		// list gives "".
		return diagnostics.stream().map(Resource.Diagnostic::getMessage).collect(Collectors.joining("\n"));
	}

	@Test
	public void loadsSampleAsUmlModelWithElementsFoundByGuidAndTypeId() throws Exception {
		load();
		// The root is the Model from package 1, whose Parent_ID is 0.
		Model model = (Model) resource.getContents().get(0);
		Package domain = get(guid(2));
		Class person = get(guid(10)), employee = get("uml_element_13");
		assertEquals("Model", model.getName());
		assertSame(model, domain.getOwner());
		assertSame(domain, person.getOwner());
		// The resource reports the GUID form as the element's fragment, and the id form resolves
		// to the same object.
		assertEquals(guid(10), resource.getURIFragment(person));
		assertSame(get("uml_element_12"), resource.getEObject(guid(12)));
		EAFactoryContext context = EAAdapterImpl.adapt(person).getEAContext();
		assertEquals(EAObjectType.ELEMENT, context.getObjectType(person));
		assertEquals(10, (int) context.getIdForElement(person));

		// 'age' has row type 'int' but is typed Integer. 'boss' is resolved through Classifier 10
		// to Person itself.
		assertEquals("[name:String, boss:Person, age:Integer]", person.getOwnedAttributes().stream()
				.map(p -> p.getName() + ":" + p.getType().getName()).collect(Collectors.toList()).toString());
		// An attribute row on an Enumeration loads as an EnumerationLiteral owned by that
		// enumeration.
		assertEquals("RED", ((EnumerationLiteral) get("uml_attribute_22")).getName());
		assertSame(get("uml_element_12"), ((EnumerationLiteral) get("uml_attribute_22")).getEnumeration());
		Operation greet = get("uml_operation_30");
		assertEquals("String", greet.getType().getName());
		Parameter other = greet.getOwnedParameter("other", null);
		assertSame(person, other.getType());
		assertEquals(ParameterDirectionKind.IN_LITERAL, other.getDirection());

		Generalization generalization = get("uml_connector_40");
		assertSame(employee, generalization.getSpecific());
		assertSame(person, generalization.getGeneral());
		Association association = get("uml_connector_41");
		// Connector 41 gives two member ends. The end named by DestRole 'color' is typed by Color.
		assertEquals(2, association.getMemberEnds().size());
		assertSame(get("uml_element_12"), association.getMemberEnd("color", null).getType());
		InterfaceRealization realization = get("uml_connector_42");
		assertEquals(Arrays.asList(person), realization.getClients());
		assertSame(get("uml_element_11"), realization.getContract());
		Dependency dependency = get("uml_connector_43");
		assertEquals(UMLPackage.Literals.DEPENDENCY, dependency.eClass());
		assertEquals(Arrays.asList(employee), dependency.getClients());
		assertSame(get("uml_element_12"), dependency.getSuppliers().get(0));
		// An empty string means the sample loads with no warnings.
		assertEquals("", messages(resource.getWarnings()));
	}

	@Test
	public void reportsWhatCannotBeLoadedAsWarningsAndLoadsTheRest() throws Exception {
		// Each extra row breaks one rule. Package 3 has a missing parent. Note 14 has an unmapped
		// type. Class 15 is in the missing package 9. Actor 16 sits in the orphan package.
		// Attribute 24 names the missing classifier 99, and attribute 25 sits on the actor. The
		// parameter belongs to the missing operation 39. Connector 44 points at the missing
		// element 98, 45 is a NoteLink, and 46 realises an enumeration.
		load("INSERT INTO t_package (Package_ID, Name, Parent_ID) VALUES (3, 'Orphan', 8)",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID) VALUES (14, 'Note', 'n', 2)",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID) VALUES (15, 'Class', 'Lost', 9)",
				"INSERT INTO t_object (Object_ID, Object_Type, Name, Package_ID) VALUES (16, 'Actor', 'User', 3)",
				"INSERT INTO t_attribute (ID, Object_ID, Name, Type, Classifier, Pos) VALUES (24, 10, 'ref', 'Gone', '99', 3)",
				"INSERT INTO t_attribute (ID, Object_ID, Name) VALUES (25, 16, 'login')",
				"INSERT INTO t_operationparams (OperationID, Name, Type) VALUES (39, 'p', 'int')",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID) VALUES (44, 'Association', 10, 98)",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID) VALUES (45, 'NoteLink', 10, 13)",
				"INSERT INTO t_connector (Connector_ID, Connector_Type, Start_Object_ID, End_Object_ID) VALUES (46, 'Realisation', 13, 12)");
		String warnings = messages(resource.getWarnings());
		// The joined messages serve as the assertion text, so a failure shows every warning.
		assertEquals(warnings, 8, resource.getWarnings().size());
		for (String expected : new String[] { "Parent package id 8", "type of Note 'n'", "Package id 9", "cannot own attribute 'login'",
				"Type id 99 ('Gone')", "Operation id 39", "Element id 98", "NoteLink connector" })
			assertTrue(expected + " in " + warnings, warnings.contains(expected));
		assertTrue(resource.getErrors().isEmpty());

		Package orphan = get("uml_package_3");
		// The orphan package becomes a second root beside the model, but not a Model.
		assertTrue(resource.getContents().contains(orphan) && !(orphan instanceof Model));
		assertEquals("User", ((NamedElement) get("uml_element_16")).getName());
		assertNull(get("uml_element_14"));
		assertNull(((Property) get("uml_attribute_24")).getType());
		// A Realisation whose target is not an interface loads as a plain Realization, not an
		// InterfaceRealization, and none of the eight warnings is for it.
		assertEquals(UMLPackage.Literals.REALIZATION, ((Dependency) get("uml_connector_46")).eClass());
	}

	@Test
	public void appliesStereotypesOfKnownProfilesUnlessIgnored() throws Exception {
		// 'Utility' is set on attribute 20 and 'NoSuch' on interface 11. Employee 13 already has
		// 'Utility' from the sample.
		String[] sql = { "UPDATE t_attribute SET Stereotype = 'Utility' WHERE ID = 20", "UPDATE t_object SET Stereotype = 'NoSuch' WHERE Object_ID = 11" };
		load(sql);
		Class employee = get("uml_element_13");
		// On a class, 'Utility' resolves to the standard profile's stereotype, and that profile is
		// applied to the model.
		assertEquals("StandardProfile::Utility", employee.getAppliedStereotypes().get(0).getQualifiedName());
		assertTrue(employee.getModel().isProfileApplied(employee.getAppliedStereotypes().get(0).getProfile()));
		String warnings = messages(resource.getWarnings());
		assertEquals(warnings, 2, resource.getWarnings().size());
		// The same name 'Utility' is not found for the attribute, and 'NoSuch' is not found at
		// all, which gives exactly two warnings.
		assertTrue(warnings, warnings.contains("Stereotype 'Utility' not found") && warnings.contains("Stereotype 'NoSuch' not found"));

		// The flag stays set until the @After hook resets it.
		TestFlags.setIgnoreStereotypesFlag(true);
		load(sql);
		assertTrue(((Class) get("uml_element_13")).getAppliedStereotypes().isEmpty());
		assertTrue(((Model) resource.getContents().get(0)).getAppliedProfiles().isEmpty());
		// With the flag set, no stereotypes or profiles are applied and no warnings are raised.
		assertTrue(resource.getWarnings().isEmpty());
	}

	@Test
	public void delegatorsPromoteTheirOwnIssuesIntoErrorsOrWarnings() throws Exception {
		load();
		Class person = get(guid(10));
		EAFactoryContext context = EAAdapterImpl.adapt(person).getEAContext();
		// Console output is turned off for this test; the previous value is restored in finally so
		// later tests keep their setting.
		boolean console = LoadErrorDelegator.INSTANCE.setConsoleOutput(false);
		try {
			LoadErrorDelegator.INSTANCE.reportError(null, person, UMLPackage.Literals.NAMED_ELEMENT__NAME, true, "bad name");
			LoadErrorDelegator.INSTANCE.reportError(new IllegalStateException("cause"), person, null, false, "odd");
			SaveErrorDelegator.INSTANCE.reportError(null, person, null, false, "not saved");
			// The load delegator promotes its two reports once, and a second call returns 0, so
			// promoting empties its queue. The save delegator's report is left for its own promote
			// call.
			assertEquals(2, LoadErrorDelegator.INSTANCE.promoteErrors(context));
			assertEquals(0, LoadErrorDelegator.INSTANCE.promoteErrors(context));
			// The report flagged true becomes the one error, naming the element and the feature.
			// The report with a cause becomes a warning that contains the cause's text.
			assertEquals(1, resource.getErrors().size());
			String error = resource.getErrors().get(0).getMessage();
			assertTrue(error, error.contains("bad name") && error.contains("Person") && error.contains("name"));
			assertTrue(messages(resource.getWarnings()).contains("cause"));
			assertEquals(1, SaveErrorDelegator.INSTANCE.promoteErrors(context));
			// The save report adds a second warning beside the one promoted by the load delegator.
			assertEquals(2, resource.getWarnings().size());
			assertTrue(messages(resource.getWarnings()).contains("not saved"));
		} finally {
			LoadErrorDelegator.INSTANCE.setConsoleOutput(console);
		}
	}
}
