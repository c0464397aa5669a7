/*
 * Stand-in for a running Enterprise Architect instance with its EA.Repository
 * (what jna's Repository wraps over COM): the model, read from its file through
 * the core bundle's EAModelDB, the project view's selection and the window
 * state are kept in memory.
 */
package com.syvilia.stubs.enterprise.architect;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.IApplication;
import com.syvilia.interop.enterprise.architect.IAttribute;
import com.syvilia.interop.enterprise.architect.IConnector;
import com.syvilia.interop.enterprise.architect.IElement;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IIdentifiableRepositoryObject;
import com.syvilia.interop.enterprise.architect.IMethod;
import com.syvilia.interop.enterprise.architect.IPackage;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.IUnkownRepositoryObject;
import com.syvilia.interop.enterprise.architect.ObjectType;

/**
 * An EA instance and its repository, held in memory while its file is open.
 */
public class EAStandInRepository implements IRepository {

	private String connectionString = "";

	/** The objects of the open repository by GUID. */
	final Map<String, EAStandInObject> objects = new HashMap<>();

	private EAStandInObject selected;

	/** Whether the EA window is shown. */
	boolean visible;

	/** The stereotypes synchronized with each profile. */
	final Map<String, Set<String>> synchedProfiles = new LinkedHashMap<>();

	@Override
	public String getConnectionString() {
		return connectionString.replaceAll("\\\\", "/");
	}

	/**
	 * Opens the model as EA does: its packages, elements, attributes, methods
	 * and connectors are then found by their GUIDs.
	 * 
	 * @throws IllegalArgumentException the file cannot be read as a model
	 */
	@Override
	public void openFile(String osPath) {
		try {
			final EAModelDB db = new EAModelDB(osPath, true, null, null, null, null);
			try {
				for (EAObjectType kind : EAObjectType.values()) {
					final String[] columns = kind == EAObjectType.ELEMENT ? new String[] { "ea_guid", "Name", "Object_Type" } : new String[] { "ea_guid", "Name" };
					for (Map<String, Object> row : db.select(kind.table, null, columns))
						EAStandInObject.read(this, kind, (String) row.get("ea_guid"), (String) row.get("Name"), (String) row.get("Object_Type"));
				}
			} finally {
				db.close();
			}
		} catch (SQLException e) {
			throw new IllegalArgumentException("Cannot open the model " + osPath, e);
		}
		connectionString = osPath;
	}

	/** Closes the file: its content and the selection go, the instance keeps running. */
	@Override
	public void closeFile() {
		connectionString = "";
		objects.clear();
		selected = null;
	}

	/** Creates a root package. */
	@Override
	public IPackage createModel(String name, String className) {
		return new EAStandInObject.Package(this, null, name);
	}

	@Override
	public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid) {
		return objects.get(guid.asString());
	}

	private <T extends IIdentifiableRepositoryObject> T get(IGuid guid, ObjectType type, Class<T> iClass) {
		EAStandInObject object = objects.get(guid.asString());
		return object != null && object.getObjectType() == type ? iClass.cast(object) : null;
	}

	@Override
	public IAttribute getAttributeByGuid(IGuid guid) {
		return get(guid, ObjectType.Attribute, IAttribute.class);
	}

	@Override
	public IConnector getConnectorByGuid(IGuid guid) {
		return get(guid, ObjectType.Connector, IConnector.class);
	}

	@Override
	public IElement getElementByGuid(IGuid guid) {
		return get(guid, ObjectType.Element, IElement.class);
	}

	@Override
	public IMethod getMethodByGuid(IGuid guid) {
		return get(guid, ObjectType.Method, IMethod.class);
	}

	@Override
	public IPackage getPackageByGuid(IGuid guid) {
		return get(guid, ObjectType.Package, IPackage.class);
	}

	/** The selected element, if an element is selected. */
	@Override
	public List<? extends IIdentifiableRepositoryObject> getTreeSelectedElements() {
		return selected instanceof IElement ? List.of(selected) : List.of();
	}

	@Override
	public IIdentifiableRepositoryObject getTreeSelectedObject() throws EAInterfaceException {
		if (selected == null) {
			throw new EAInterfaceException("Unable to getTreeSelectedObject");
		}
		return selected;
	}

	@Override
	public IPackage getTreeSelectedPackage() {
		return selected instanceof IPackage ? (IPackage) selected : null;
	}

	@Override
	public void showInProjectView(IUnkownRepositoryObject object) {
		selected = (EAStandInObject) object;
	}

	@Override
	public void showWindow(boolean show) {
		visible = show;
	}

	@Override
	public void bringToFront() {
		showWindow(true);
	}

	@Override
	public void synchProfile(String profileGuid, String stereotype) {
		synchedProfiles.computeIfAbsent(profileGuid, p -> new LinkedHashSet<>()).add(stereotype);
	}

	@Override
	public String getName() {
		return getConnectionString();
	}

	/**
	 * From here on every member throws UnsupportedOperationException in this stub, whereas EA
	 * answers each one: the GUID, the application, the project GUID, the models, typed and SQL
	 * lookups, exit and add-in loading.
	 */
	@Override
	public IGuid getGuid() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectType getObjectType() {
		return ObjectType.Repository;
	}

	@Override
	public <T extends IIdentifiableRepositoryObject> T as(Class<T> iClass) throws EAInterfaceException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IApplication getApplication() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGuid getApplicationInstanceGuid() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGuid getProjectGuid() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<IPackage> getModels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid, ObjectType type) throws EAInterfaceException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<IElement> getElementsBySqlQuery(String sql) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void exit() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void loadAddins() {
		throw new UnsupportedOperationException();
	}
}
