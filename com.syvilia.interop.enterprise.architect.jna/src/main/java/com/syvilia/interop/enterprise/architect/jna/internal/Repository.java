/*
 * Adapts the COM repository proxy to IRepository: it looks up packages, elements, connectors,
 * methods and attributes by GUID, SQL query or tree selection, creates and opens model files, and
 * drives the application window. Each object returned by the proxy is wrapped in its matching
 * wrapper class, and the single-object lookups return null when the proxy returns null. Lists are
 * built by walking a COM collection with a short index and querying each item for its interface.
 * EAInterfaceException is rethrown unchecked in some methods, while for the tree-selected object
 * runtime failures are turned into that checked exception.
 */
package com.syvilia.interop.enterprise.architect.jna.internal;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.FactoryReference;
import com.syvilia.interop.enterprise.architect.IApplication;
import com.syvilia.interop.enterprise.architect.IAttribute;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.IMethod;
import com.syvilia.interop.enterprise.architect.IPackage;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.IUnkownRepositoryObject;
import com.syvilia.interop.enterprise.architect.ObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEObjectType;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIApplication;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIAttribute;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComICollection;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIConnector;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIElement;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIMethod;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIPackage;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepository;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepositoryObject;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.CreateModelType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Repository extends AbstractProxyWrapper<ComIRepository> implements
		IRepository {

	/**
	 * Turns the GUID strings returned by the proxy into IGuid values; each repository creates its
	 * own FactoryReference.
	 */
	IFactory factory;

	public Repository(ComIRepository proxy) {
		super(proxy);

		this.factory = new FactoryReference();
	}

	@Override
	public IGuid getGuid() {
		// The repository's identity is the running application instance's GUID, not the project
		// GUID.
		return getApplicationInstanceGuid();
	}

	public String getName() {
		// The name is the connection string after backslashes are turned into forward slashes (see
		// getConnectionString).
		return getConnectionString();
	}

	public ObjectType getObjectType() {
		ComEObjectType value = getProxy().getObjectType();
		// Mapping is by enum name: a constant named otRepository would become "Repository" and
		// resolve through ObjectType.valueOf; a name with no matching constant throws
		// IllegalArgumentException.
		return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
	}

	@Override
	public IApplication getApplication() {
		ComIApplication application = getProxy().getApp();
		// A null from the proxy yields null instead of a wrapper around nothing.
		return application == null ? null : new Application(application);
	}

	public void exit() {
		getProxy().Exit();
	} 

	@Override
	public String getConnectionString() {
		String connectionString = getProxy().getConnectionString();
		// The regex matches a single backslash, so a reported C:\models\Shop.eap is returned as
		// C:/models/Shop.eap.
		return connectionString.replaceAll("\\\\", "/");
	}

	public List<IPackage> getModels() {
		List<IPackage> result = new ArrayList<IPackage>();
		ComICollection collection = getProxy().getModels();
		// GetAt takes a short, hence the short loop counter; getCount is read again on every pass.
		for (short i = 0; i < collection.getCount(); i++) {
			ComIPackage model = collection.GetAt(i)
					.queryInterface(ComIPackage.class);
			result.add(new Package(model));
		}
		return result;
	}

	public IPackage createModel(String fullFilePath, String modelName) {
		// Uses the cmEAPFromBase creation mode; the trailing argument is passed to the proxy
		// unchanged.
		getProxy().CreateModel(CreateModelType.cmEAPFromBase, fullFilePath, 0L);
		// The new file is opened first so that the models collection read next comes from it; the
		// model at index 0 is then taken as the one to rename.
		openFile(fullFilePath);
		ComICollection collection = getProxy().getModels();
		ComIPackage model = collection.GetAt((short) 0)
				.queryInterface(ComIPackage.class);
		model.setName(modelName);
		// Update writes the new name back through the proxy, and only then is the view refreshed
		// by the model's package ID.
		model.Update();
		getProxy().RefreshModelView(model.getPackageID());
		return model == null ? null : new Package(model);
	}

	public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid) {
		// All five types passed below have cases in the two-argument overload, and its
		// EAInterfaceException is rethrown as a RuntimeException so this signature declares no
		// checked exception.
		try {
			IIdentifiableRepositoryObject object = null;
			// Types are tried in a fixed order (Package, Element, Connector, Method, Attribute),
			// and the first non-null hit wins; if none match, the result is null.
			object = getObjectByGuid(guid, ObjectType.Package);
			if (object == null) {
				object = getObjectByGuid(guid, ObjectType.Element);
			}
			if (object == null) {
				object = getObjectByGuid(guid, ObjectType.Connector);
			}
			if (object == null) {
				object = getObjectByGuid(guid, ObjectType.Method);
			}
			if (object == null) {
				object = getObjectByGuid(guid, ObjectType.Attribute);
			}
			return object;
		} catch (EAInterfaceException e) {
			// TODO: @JNA introduce throws
			throw new RuntimeException("Internal Error in getObjectByGuid", e);
		}
	}

	public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid,
			ObjectType objectType) throws EAInterfaceException {
		// Each case looks up the GUID's string form and returns null when the proxy finds nothing;
		// any other ObjectType reaches the default branch and throws with the type in the message.
		switch (objectType) {
		case Attribute:
			ComIAttribute attribute = getProxy().GetAttributeByGuid(
					guid.asString());
			return attribute == null ? null : new Attribute(attribute);
		case Connector:
			ComIConnector connector = getProxy().GetConnectorByGuid(
					guid.asString());
			return connector == null ? null : new Connector(connector);
		case Element:
			ComIElement element = getProxy().GetElementByGuid(guid.asString());
			return element == null ? null : new Element(element);
		case Method:
			ComIMethod method = getProxy().GetMethodByGuid(guid.asString());
			return method == null ? null : new Method(method);
		case Package:
			ComIPackage pkg = getProxy().GetPackageByGuid(guid.asString());
			return pkg == null ? null : new Package(pkg);
		default:
			throw new EAInterfaceException(
					"Cannot get Object by Guid for ObjectType " + objectType);
		}
	}

	/**
	 * Does the same lookup as the Element case of getObjectByGuid, without declaring the checked
	 * exception.
	 */
	public IElement getElementByGuid(IGuid guid) {
		ComIElement element = getProxy().GetElementByGuid(guid.asString());
		return element == null ? null : new Element(element);
	}

	public IGuid getApplicationInstanceGuid() {
		String value = getProxy().getInstanceGUID();
		// Unlike getProjectGuid, this passes false as the factory's second argument.
		return this.factory.createGuid(value, false);
	}

	public List<IElement> getElementsBySqlQuery(String sqlQuery) {
		List<IElement> result = new ArrayList<IElement>();
		ComICollection collection = getProxy().GetElementSet(sqlQuery, 2L);
		for (short i = 0; i < collection.getCount(); i++) {
			ComIRepositoryObject repositoryObject = collection.GetAt(i);
			// Every result row is wrapped as a plain Element whatever its actual element kind; an
			// empty result gives an empty list.
			ComIElement element = repositoryObject.queryInterface(ComIElement.class);
			// TODO: identify ElementType and create according wrapper
			result.add(new Element(element));
		}
		return result;
	}

	public IAttribute getAttributeByGuid(IGuid guid) {
		ComIAttribute attribute = getProxy().GetAttributeByGuid(guid.asString());
		return attribute == null ? null : new Attribute(attribute);
	}

	public IConnector getConnectorByGuid(IGuid guid) {
		ComIConnector connector = getProxy().GetConnectorByGuid(guid.asString());
		return connector == null ? null : new Connector(connector);
	}

	public IMethod getMethodByGuid(IGuid guid) {
		ComIMethod method = getProxy().GetMethodByGuid(guid.asString());
		return method == null ? null : new Method(method);
	}

	public IPackage getPackageByGuid(IGuid guid) {
		ComIPackage pkg = getProxy().GetPackageByGuid(guid.asString());
		return pkg == null ? null : new Package(pkg);
	}

	public IGuid getProjectGuid() {
		String value = getProxy().getProjectGUID();
		return this.factory.createGuid(value);
	}

	public List<? extends IIdentifiableRepositoryObject> getTreeSelectedElements() {
		List<IIdentifiableRepositoryObject> result =
				new ArrayList<IIdentifiableRepositoryObject>();
		ComICollection collection = getProxy().GetTreeSelectedElements();
		for (short i = 0; i < collection.getCount(); i++) {
			// An EAInterfaceException on any item aborts the whole call with a RuntimeException,
			// and the items collected so far are discarded.
			try {
				ComIRepositoryObject repositoryObject = collection.GetAt(i);
				// Each item is first wrapped generically to read its object type, then converted
				// through as() to the interface type that ObjectType maps it to, so the list can
				// mix packages, elements and other kinds.
				IUnkownRepositoryObject object = new RepositoryObject(repositoryObject);
				IIdentifiableRepositoryObject obj = object.as(
						object.getObjectType().getInterfaceType());
				result.add(obj);
			} catch (EAInterfaceException e) {
				// TODO: @JNA introduce throws EaInterfaceException
				throw new RuntimeException("Internal Error", e);
			}
		}
		return result;
	}

	public IIdentifiableRepositoryObject getTreeSelectedObject() throws EAInterfaceException {
		try {
			// The conversion goes the other way here: any RuntimeException from the proxy call,
			// the wrapping or the type conversion is rethrown as the checked EAInterfaceException.
			ComIRepositoryObject repositoryObject = getProxy().GetTreeSelectedObject();
			IUnkownRepositoryObject object = new RepositoryObject(repositoryObject);
			return object.as(object.getObjectType().getInterfaceType());
		} catch (RuntimeException e) {
			throw new EAInterfaceException("Unable to getTreeSelectedObject", e);
		}
	}

	public IPackage getTreeSelectedPackage() {
		ComIPackage pkg = getProxy().GetTreeSelectedPackage();
		return pkg == null ? null : new Package(pkg);
	}

	@Override
	public void openFile(String projectFileName) {
		getProxy().OpenFile(projectFileName);
	}

	public void closeFile() {
		getProxy().CloseFile();
	}

	public void showWindow(boolean visible) {
		// The boolean reaches the proxy as 1 or 0.
		getProxy().ShowWindow(visible ? 1 : 0);
	}

	public void showInProjectView(IUnkownRepositoryObject object) {
		// The object must be one of this layer's proxy wrappers; any other IUnkownRepositoryObject
		// implementation makes this cast throw ClassCastException.
		IProxyWrapper<?> wrapper = (IProxyWrapper<?>) object;
		getProxy().ShowInProjectView(wrapper.getProxy());
	}

	public void synchProfile(String profileName, String stereotypeName) {
		getProxy().SyncProfile(profileName, stereotypeName);
	}

	@Override
	public void loadAddins() {
		getProxy().LoadAddins();
	}

	public void bringToFront() {
		// Any exception from the steps below ends the sequence without reaching the caller.
		try {
			showWindow(true);

			// The window title is derived from the connection string: for C:/models/Shop.eap the
			// file name is Shop.eap, ".eap" sits at index 4, and the title searched for is "Shop"
			// followed by a fixed suffix.
			String conStr = getConnectionString();

			File f = new File(conStr);
			String fileName = f.getName();
			int index = fileName.indexOf(".eap");
			// An index of -1 (no ".eap" in the name) or 0 (a name starting with it) skips the
			// native window handling, so only the earlier showWindow call takes effect.
			if (index > 0) {
				fileName = fileName.substring(0, index);
				String windowTitle = fileName + " - Enterprise Architect";
				// FindWindow needs an exact title match; the handle it returns is used for the
				// placement, show and foreground calls.
				WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);

				WinUser.WINDOWPLACEMENT wndpl = new WinUser.WINDOWPLACEMENT();
				// Reads the current show state so that a minimized window is restored, while a
				// window in any other state is simply shown.
				User32.INSTANCE.GetWindowPlacement(hwnd, wndpl);
				// The window is currently minimized
				if (WinUser.SW_MINIMIZE == wndpl.showCmd || WinUser.SW_SHOWMINIMIZED == wndpl.showCmd) {
					User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE);
				} else {
					User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW);
				}
				User32.INSTANCE.SetForegroundWindow(hwnd);
			}

		} catch (Exception e) {
			// TODO: feed Log
		}
	}

}
