/*
 * Wraps a JNA element proxy: it reads the name, GUID, element type and object type, and adds
 * attributes, methods and outgoing connectors through the element's COM collections. Each create
 * method follows the same sequence: AddNew on the collection, query the new object for its
 * specific interface, Update, Refresh the collection, then wrap the result.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.ConnectorType;
import com.syvilia.interop.enterprise.architect.ElementType;
import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IAttribute;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IMethod;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIAttribute;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComICollection;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIConnector;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIElement;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIMethod;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepositoryObject;

public class Element extends AbstractProxyWrapper<ComIElement> implements IElement {
	
	IFactory factory = new FactoryReference();
	
	public Element(ComIElement proxy) {
		super(proxy);
	}

	public String getName() {
		return getProxy().getName();
	}

	public IGuid getGuid(){
		String value = getProxy().getElementGUID();
		return factory.createGuid(value);
	}
	
	public ElementType getElementType() {
		String value = getProxy().getType();
		// The COM type string must equal an ElementType constant name exactly, case included;
		// otherwise valueOf throws IllegalArgumentException, or NullPointerException when the
		// string is null.
		return ElementType.valueOf(ElementType.class, value);
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

	public IAttribute createAttribute(String name) {
		
		// Create attribute of element
		ComICollection collection = getProxy().getAttributes();
		ComIRepositoryObject newObject = collection.AddNew(name, "Attribute");
		ComIAttribute comAttribute = newObject.queryInterface(ComIAttribute.class);
		// The new attribute is written with Update before Refresh reloads the attributes
		// collection.
		comAttribute.Update();
		collection.Refresh();
		
		return comAttribute == null ? null : new Attribute(comAttribute);
	}

	public IConnector createConnectorTo(String name, ConnectorType type, IElement target) {
		
		// Create a connection to the target
		
		ComICollection collection = getProxy().getConnectors();
		// The connector is added to this element's own connectors collection, and its type is
		// passed as the enum constant's name.
		ComIRepositoryObject newObject = collection.AddNew(name, type.name());
		ComIConnector comConnector = newObject.queryInterface(ComIConnector.class);
		
		@SuppressWarnings("unchecked")
		IProxyWrapper<ComIElement> tgt = (IProxyWrapper<ComIElement>) target;
		
		// The supplier end is set from the target's element ID, not from its GUID.
		comConnector.setSupplierID( tgt.getProxy().getElementID() );
		
		comConnector.Update();
		
		collection.Refresh();
		
		return comConnector == null ? null : new Connector(comConnector);
		
	}

	public IMethod createMethod(String name) {
		// Create method
		ComICollection collection = getProxy().getMethods();
		ComIRepositoryObject newObject = collection.AddNew(name, "Method");
		ComIMethod comMethod = newObject.queryInterface(ComIMethod.class);
		comMethod.Update();
		collection.Refresh();
		return comMethod == null ? null : new Method(comMethod);
	}
}
