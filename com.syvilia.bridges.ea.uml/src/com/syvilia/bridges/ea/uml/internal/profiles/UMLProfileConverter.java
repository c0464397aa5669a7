package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.uml.internal.factories.create.AbstractCreator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts EA's profile XML (a UMLProfile, or the UMLProfiles of an MDG technology file) into Eclipse UML profiles.
 */
public class UMLProfileConverter {

	/** EA names of UML metaclasses that differ from the UML names */
	private static final Map<String, String> METACLASSES = Map.of("Attribute", "Property", "Realisation", "Realization");

	private final ResourceSet resourceSet;

	/** @param resourceSet the resource set to work in; null for a new one */
	public UMLProfileConverter(ResourceSet resourceSet) {
		this.resourceSet = resourceSet == null ? new ResourceSetImpl() : resourceSet;
	}

	/**
	 * Reads the EA profile XML: each Stereotype becomes a stereotype extending the metaclasses of its AppliesTo/Apply types,
	 * with an attribute of a UML primitive type per TaggedValues/Tag, generalizing the stereotype its "generalizes" names.
	 * The profiles are defined and saved into umlFile.
	 */
	public List<Profile> deriveEclipseProfilesFromEaXml(IFile eaXml, IFile umlFile) throws Exception {
		Document document;
		try (InputStream in = eaXml.getContents()) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Package metamodel = (Package) resourceSet.getEObject(URI.createURI(UMLResource.UML_METAMODEL_URI).appendFragment("_0"), true);
		Resource resource = resourceSet.createResource(URI.createPlatformResourceURI(umlFile.getFullPath().toString(), true));
		List<Profile> profiles = new ArrayList<>();
		Map<String, Stereotype> stereotypes = new HashMap<>();
		Map<Stereotype, String> generals = new HashMap<>();
		for (Element xmlProfile : getProfileElements(document.getDocumentElement())) {
			Profile profile = UMLFactory.eINSTANCE.createProfile();
			resource.getContents().add(profile);
			profile.setName(getChild(xmlProfile, "Documentation").getAttribute("name"));
			for (Element xmlStereotype : getChildren(getChild(getChild(xmlProfile, "Content"), "Stereotypes"), "Stereotype")) {
				Stereotype stereotype = profile.createOwnedStereotype(xmlStereotype.getAttribute("name"), false);
				stereotypes.put(stereotype.getName(), stereotype);
				if (!xmlStereotype.getAttribute("generalizes").isEmpty())
					generals.put(stereotype, xmlStereotype.getAttribute("generalizes"));
				for (Element apply : getChildren(getChild(xmlStereotype, "AppliesTo"), "Apply")) {
					String type = METACLASSES.getOrDefault(apply.getAttribute("type"), apply.getAttribute("type"));
					Type metaclass = metamodel.getOwnedType(type);
					if (!(metaclass instanceof Class))
						throw new IllegalArgumentException("Stereotype " + stereotype.getName() + " applies to '" + type + "', which is no UML metaclass");
					if (!profile.getReferencedMetaclasses().contains(metaclass))
						profile.createMetaclassReference((Class) metaclass);
					stereotype.createExtension((Class) metaclass, false);
				}
				for (Element tag : getChildren(getChild(xmlStereotype, "TaggedValues"), "Tag")) {
					Type type = AbstractCreator.getPrimitiveType(resourceSet, tag.getAttribute("type"));
					stereotype.createOwnedAttribute(tag.getAttribute("name"), type != null ? type : AbstractCreator.getPrimitiveType(resourceSet, "String"));
				}
			}
			profiles.add(profile);
		}
		for (Map.Entry<Stereotype, String> general : generals.entrySet()) {
			Stereotype stereotype = stereotypes.get(general.getValue().substring(general.getValue().lastIndexOf(':') + 1));
			if (stereotype == null)
				throw new IllegalArgumentException("Stereotype " + general.getKey().getName() + " generalizes unknown stereotype '" + general.getValue() + "'");
			general.getKey().createGeneralization(stereotype);
		}
		for (Profile profile : profiles)
			profile.define();
		resource.save(null);
		return profiles;
	}

	/** The root UMLProfile, or the UMLProfile elements in the UMLProfiles of an MDG technology. */
	private static List<Element> getProfileElements(Element root) {
		if ("UMLProfile".equals(root.getNodeName()))
			return List.of(root);
		List<Element> profiles = new ArrayList<>();
		for (Element umlProfiles : getChildren(root, "UMLProfiles"))
			profiles.addAll(getChildren(umlProfiles, "UMLProfile"));
		return profiles;
	}

	private static Element getChild(Element parent, String name) {
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/** The child elements of that name; none if parent is null. */
	private static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(node.getNodeName()))
				children.add((Element) node);
		return children;
	}
}
