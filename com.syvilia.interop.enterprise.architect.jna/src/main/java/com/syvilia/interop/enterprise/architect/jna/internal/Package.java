/*
 * Wraps a JNA package proxy: it reads the name, GUID and object type, and creates child packages
 * and elements through the package's COM collections. Both create methods call AddNew, query the
 * specific interface, call Update, then Refresh the collection before wrapping the result.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.syvilia.interop.enterprise.architect.ElementType;
import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IPackage;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComICollection;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIElement;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIPackage;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepositoryObject;

public class Package extends AbstractProxyWrapper<ComIPackage> implements IPackage {
	
	IFactory factory = new FactoryReference();
	
	public Package(ComIPackage proxy) {
		super(proxy);
	}

	public String getName() {
		return getProxy().getName();
	}

	public IGuid getGuid(){
		String value = getProxy().getPackageGUID();
		return factory.createGuid(value);
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

	public IPackage createPackage(String name) {
		ComICollection collection = getProxy().getPackages();
		// The type argument is the constant name of ElementType.Package, so the string passed
		// stays in step with the enum.
		ComIRepositoryObject newObject = collection.AddNew(name, ElementType.Package.name());
		ComIPackage comPackage = newObject.queryInterface(ComIPackage.class);
		comPackage.Update();
		collection.Refresh();
		// The wrapper receives a fresh queryInterface result rather than comPackage itself; both
		// refer to the same COM object.
		return comPackage == null ? null : new Package(comPackage.queryInterface(ComIPackage.class));
	}

	public IElement createElement(String name, ElementType type) {

		// Create element
		ComICollection collection = getProxy().getElements();
		// The element type is passed as its ElementType constant name, the same spelling that
		// getElementType in Element expects back from the proxy.
		ComIRepositoryObject newObject = collection.AddNew(name, type.name());
		ComIElement comElement = newObject.queryInterface(ComIElement.class);
		comElement.Update();
		collection.Refresh();

		return comElement == null ? null : new Element(comElement);
	}
}
