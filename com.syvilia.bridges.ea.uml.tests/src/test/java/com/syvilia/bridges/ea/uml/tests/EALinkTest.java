/*
 * Exercises EALink's calls into EA for a model file: showing an element, attribute or package in
 * the project view by GUID, reading that view's selection, syncing stereotypes, closing and
 * reopening the model. Each test starts from a new sample file, and
 * FactoryReference.fetchRepository reaches the repository those calls opened, to add an attribute
 * or to tell whether a model is open. It also checks how Guid validates the braced GUID form.
 */
package com.syvilia.bridges.ea.uml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.EALink;
import com.syvilia.interop.enterprise.architect.EALink.EAObjectType;
import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.jna.internal.Guid;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EALink reaching Enterprise Architect (here its stand-in) through FactoryReference, and the GUIDs of the jna bundle. */
public class EALinkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The sample model's package Domain and its class Person. */
	private static final String DOMAIN = "{00000000-0000-0000-0000-000000000002}", PERSON = "{00000000-0000-0000-0000-000000000010}";

	/**
	 * Each EALink call of a test names the model by this path.
	 */
	private String path;

	/** The sample model file, not yet open in EA. */
	@Before
	public void setUp() throws Exception {
		path = EapFixture.createSample(tmp.newFile("model.eap")).getPath();
	}

	private static String guid(IIdentifiableRepositoryObject object) {
		return object.getGuid().asString();
	}

	@Test
	public void showsObjectOfTheModelFileByGuidAndReadsSelection() throws Exception {
		// Showing opens the model if needed and selects the object; the selection reads back as a
		// list of GUIDs.
		assertTrue(EALink.showElementInEAProjectView(path, PERSON, EAObjectType.ELEMENT));
		assertEquals(List.of(PERSON), EALink.getSelectedElementGuidInProjectView(path));
		IElement person = new FactoryReference().fetchRepository(path).getElementByGuid(new Guid(PERSON));
		String attribute = guid(person.createAttribute("title"));
		// With a null object type the new attribute is still found by its GUID alone.
		assertTrue(EALink.showElementInEAProjectView(path, attribute, null));
		assertEquals(List.of(attribute), EALink.getSelectedElementGuidInProjectView(path));
		assertTrue(EALink.showElementInEAProjectView(path, DOMAIN, EAObjectType.PACKAGE));
		assertEquals(List.of(DOMAIN), EALink.getSelectedElementGuidInProjectView(path));
	}

	@Test
	public void unknownGuidIsNotShown() {
		assertFalse(EALink.showElementInEAProjectView(path, "{0A1B2C3D-0000-0000-0000-000000000000}", null));
		// A package GUID asked for as ELEMENT is not shown, and with nothing shown the selection
		// is an empty list, not null.
		assertFalse(EALink.showElementInEAProjectView(path, DOMAIN, EAObjectType.ELEMENT));
		assertTrue(EALink.getSelectedElementGuidInProjectView(path).isEmpty());
	}

	@Test
	public void emptyOrMalformedGuidIsRefused() {
		// Empty and non-GUID strings throw IllegalArgumentException, where an unknown but
		// well-formed GUID only returns false.
		try {
			EALink.showElementInEAProjectView(path, "", null);
			fail();
		} catch (IllegalArgumentException e) {
			// refused before EA is asked
		}
		try {
			EALink.showElementInEAProjectView(path, "Person", null);
			fail();
		} catch (IllegalArgumentException e) {
			// refused as an invalid GUID, not as a failure of EA
		}
	}

	@Test
	public void syncStereotypesOpensTheModel() throws Exception {
		String other = EapFixture.create(tmp.newFile("other.eap")).getPath();
		// Syncing stereotypes leaves the model open, so fetchRepository finds a repository whose
		// connection string is the file path.
		EALink.syncStereotypes(other, "{0A1B2C3D-0000-0000-0000-000000000000}", List.of("entity", "value"));
		assertEquals(other, new FactoryReference().fetchRepository(other).getConnectionString());
	}

	@Test
	public void closeEAClosesTheModelAndShowEAOpensIt() {
		EALink.showElementInEAProjectView(path, PERSON, null);
		// Once closed, the selection query gives null, unlike the empty list of an open model, and
		// fetchRepository throws.
		EALink.closeEA(path);
		assertNull(EALink.getSelectedElementGuidInProjectView(path));
		try {
			new FactoryReference().fetchRepository(path);
			fail();
		} catch (EAInterfaceException e) {
			// no EA holds the file
		}
		// showEA reopens the model without selecting anything.
		EALink.showEA(path);
		assertTrue(EALink.getSelectedElementGuidInProjectView(path).isEmpty());
	}

	@Test
	public void guidsAreValidated() {
		String value = "{0A1B2C3D-0000-0000-0000-00000000000A}";
		assertEquals(value, new Guid(value).asString());
		// With false the format check is skipped and Person is kept, yet an empty value is still
		// refused.
		assertEquals("Person", new Guid("Person", false).asString());
		for (String invalid : new String[] { null, "", "Person", value.substring(1) }) {
			try {
				new Guid(invalid);
				fail(invalid);
			} catch (RuntimeException e) {
				// invalid
			}
		}
		try {
			new Guid("", false);
			fail();
		} catch (RuntimeException e) {
			// empty even unchecked
		}
	}
}
