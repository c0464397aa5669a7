/*
 * Stand-in for the objects of an Enterprise Architect repository (EA.Package,
 * EA.Element, EA.Attribute, EA.Method, EA.Connector, wrapped by the jna
 * bundle's Package, Element, ...): created in memory with new GUIDs.
 */
package com.syvilia.stubs.enterprise.architect;

import java.util.Locale;
import java.util.UUID;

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
 * An object of an {@link EAStandInRepository}, registered there under a new GUID.
 */
public class EAStandInObject implements IIdentifiableRepositoryObject {

	final EAStandInRepository repository;
	private final ObjectType type;
	private final String name;
	private final IGuid guid = new Guid("{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}");

	EAStandInObject(EAStandInRepository repository, ObjectType type, String name) {
		this.repository = repository;
		this.type = type;
		this.name = name;
		repository.objects.put(guid.asString(), this);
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
		Package(EAStandInRepository repository, String name) {
			super(repository, ObjectType.Package, name);
		}

		@Override
		public IPackage createPackage(String name) {
			return new Package(repository, name);
		}

		@Override
		public IElement createElement(String name, ElementType type) {
			return new Element(repository, name, type);
		}
	}

	/** EA.Element */
	static class Element extends EAStandInObject implements IElement {
		private final ElementType elementType;

		Element(EAStandInRepository repository, String name, ElementType elementType) {
			super(repository, ObjectType.Element, name);
			this.elementType = elementType;
		}

		@Override
		public ElementType getElementType() {
			return elementType;
		}

		@Override
		public IAttribute createAttribute(String name) {
			return new Attribute(repository, name);
		}

		@Override
		public IMethod createMethod(String name) {
			return new Method(repository, name);
		}

		@Override
		public IConnector createConnectorTo(String name, ConnectorType type, IElement target) {
			return new Connector(repository, name);
		}
	}

	/** EA.Attribute */
	static class Attribute extends EAStandInObject implements IAttribute {
		Attribute(EAStandInRepository repository, String name) {
			super(repository, ObjectType.Attribute, name);
		}
	}

	/** EA.Method */
	static class Method extends EAStandInObject implements IMethod {
		Method(EAStandInRepository repository, String name) {
			super(repository, ObjectType.Method, name);
		}
	}

	/** EA.Connector */
	static class Connector extends EAStandInObject implements IConnector {
		Connector(EAStandInRepository repository, String name) {
			super(repository, ObjectType.Connector, name);
		}
	}
}
