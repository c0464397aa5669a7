/*
 * Stand-in for the objects of an Enterprise Architect repository (EA.Package,
 * EA.Element, EA.Attribute, EA.Method, EA.Connector, wrapped by the jna
 * bundle's Package, Element, ...): read from the model file under their GUIDs,
 * or created in memory with new GUIDs.
 */
package com.syvilia.stubs.enterprise.architect;

import java.util.Locale;
import java.util.UUID;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.interop.enterprise.architect.ConnectorType;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.ElementType;
import com.syvilia.interop.enterprise.architect.IAttribute;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.IMethod;
import com.syvilia.interop.enterprise.architect.IPackage;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.Guid;

/**
 * An object of an {@link EAStandInRepository}, registered there under its GUID.
 */
public class EAStandInObject implements IIdentifiableRepositoryObject {

	final EAStandInRepository repository;
	private final ObjectType type;
	private final String name;
	private final IGuid guid;

	/** @param guid the object's GUID, {@code null} = a new one */
	EAStandInObject(EAStandInRepository repository, ObjectType type, String guid, String name) {
		this.repository = repository;
		this.type = type;
		this.guid = new Guid(guid != null ? guid : "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}");
		this.name = name;
		repository.objects.putIfAbsent(this.guid.asString(), this);
	}

	/**
	 * Registers an object read from the model's table of that kind; a
	 * package's element keeps the GUID for the package read before it.
	 */
	static void read(EAStandInRepository repository, EAObjectType kind, String guid, String name, String elementType) {
		switch (kind) {
		case PACKAGE:
			new Package(repository, guid, name);
			break;
		case ELEMENT:
			new Element(repository, guid, name, elementType);
			break;
		case ATTRIBUTE:
			new Attribute(repository, guid, name);
			break;
		case OPERATION:
			new Method(repository, guid, name);
			break;
		case CONNECTOR:
			new Connector(repository, guid, name);
			break;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IGuid getGuid() {
		return guid;
	}

	@Override
	public ObjectType getObjectType() {
		return type;
	}

	@Override
	public <T extends IIdentifiableRepositoryObject> T as(Class<T> iClass) throws EAInterfaceException {
		throw new UnsupportedOperationException();
	}

	/** EA.Package */
	static class Package extends EAStandInObject implements IPackage {
		Package(EAStandInRepository repository, String guid, String name) {
			super(repository, ObjectType.Package, guid, name);
		}

		@Override
		public IPackage createPackage(String name) {
			return new Package(repository, null, name);
		}

		@Override
		public IElement createElement(String name, ElementType type) {
			return new Element(repository, null, name, type.name());
		}
	}

	/** EA.Element */
	static class Element extends EAStandInObject implements IElement {
		private final String elementType;

		/** @param elementType the type as EA names it (t_object.Object_Type) */
		Element(EAStandInRepository repository, String guid, String name, String elementType) {
			super(repository, ObjectType.Element, guid, name);
			this.elementType = elementType;
		}

		/** As EA.Element.Type, read through the jna bundle: a type ElementType lacks fails. */
		@Override
		public ElementType getElementType() {
			return ElementType.valueOf(elementType);
		}

		@Override
		public IAttribute createAttribute(String name) {
			return new Attribute(repository, null, name);
		}

		@Override
		public IMethod createMethod(String name) {
			return new Method(repository, null, name);
		}

		@Override
		public IConnector createConnectorTo(String name, ConnectorType type, IElement target) {
			// Unlike the jna Element, which passes type.name() to AddNew and sets the target's
			// element ID as supplier, this stub ignores type and target; the connector gets only a
			// name and a new GUID.
			return new Connector(repository, null, name);
		}
	}

	/** EA.Attribute */
	static class Attribute extends EAStandInObject implements IAttribute {
		Attribute(EAStandInRepository repository, String guid, String name) {
			super(repository, ObjectType.Attribute, guid, name);
		}
	}

	/** EA.Method */
	static class Method extends EAStandInObject implements IMethod {
		Method(EAStandInRepository repository, String guid, String name) {
			super(repository, ObjectType.Method, guid, name);
		}
	}

	/** EA.Connector */
	static class Connector extends EAStandInObject implements IConnector {
		Connector(EAStandInRepository repository, String guid, String name) {
			super(repository, ObjectType.Connector, guid, name);
		}
	}
}
