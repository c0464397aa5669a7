package com.syvilia.interop.enterprise.architect;

import java.util.List;

/**
 * An EA repository holding models.
 */
public interface IRepository extends IIdentifiableRepositoryObject {

	/**
	 * Returns the {@link IApplication} to which this repository is attached.
	 */
	IApplication getApplication();

	/**
	 * Returns the GUID of the repository's attached application instance.
	 */
	IGuid getApplicationInstanceGuid();

	/**
	 * Returns the connection string used to connect this repository.
	 */
	String getConnectionString();

	/**
	 * Returns the Unique Identifier (GUID) for the repository's project.
	 */
	IGuid getProjectGuid();

	/**
	 * Returns the models (root packages) of this repository.
	 */
	List<IPackage> getModels();

	/**
	 * Retrieves any object from the repository with the specified GUID.
	 * 
	 * @param guid
	 *            The GUID of the object that should be returned.
	 * 
	 * @return An specific {@link IIdentifiableRepositoryObject} implementation
	 *         for the data type of the associated repository object.
	 */
	IIdentifiableRepositoryObject getObjectByGuid(IGuid guid);

	/**
	 * Retrieves any object from the repository with the specified GUID and
	 * type.
	 * 
	 * @param guid
	 *            The guid of the object.
	 * @param type
	 *            The object type
	 * @return An {@link IIdentifiableRepositoryObject} implementation for the
	 *         requested data type.
	 * @throws EAInterfaceException
	 *             If the object could not be retrieved.
	 */
	IIdentifiableRepositoryObject getObjectByGuid(IGuid guid, ObjectType type)
			throws EAInterfaceException;

	/**
	 * Returns the attribute corresponding to the specified GUID.
	 * 
	 * @param guid
	 *            The attribute's GUID.
	 */
	IAttribute getAttributeByGuid(IGuid guid);

	/**
	 * Returns the connector corresponding to the specified GUID.
	 * 
	 * @param guid
	 *            The connector's GUID.
	 */
	IConnector getConnectorByGuid(IGuid guid);

	/**
	 * Returns the element corresponding to the specified GUID.
	 * 
	 * @param guid
	 *            The element's GUID.
	 */
	IElement getElementByGuid(IGuid guid);

	/**
	 * Returns the method corresponding to the specified GUID.
	 * 
	 * @param guid
	 *            The method's GUID.
	 */
	IMethod getMethodByGuid(IGuid guid);

	/**
	 * Returns the package corresponding to the specified GUID.
	 * 
	 * @param guid
	 *            The package's GUID.
	 */
	IPackage getPackageByGuid(IGuid guid);

	/**
	 * Executes an SQL query on the repository and returns the matching
	 * elements.
	 * 
	 * @param sql
	 *            The SQL query.
	 * @return The new {@link List}&lt;{@link IElement}&gt; collection.
	 */
	List<IElement> getElementsBySqlQuery(String sql);

	/**
	 * Returns the repository objects that have currently been selected in the
	 * EA Project View.
	 */
	List<? extends IIdentifiableRepositoryObject> getTreeSelectedElements();

	/**
	 * Returns the object currently selected in the Project View.
	 * 
	 * @throws EAInterfaceException
	 *             If the selected object could not be retrieved.
	 */
	IIdentifiableRepositoryObject getTreeSelectedObject()
			throws EAInterfaceException;

	/**
	 * Returns the package that has currently been selected in the Project
	 * View.
	 */
	IPackage getTreeSelectedPackage();

	/**
	 * Creates a new model with the specified {@code name} and {@code className}
	 * .
	 * 
	 * @param name
	 *            The name of the new model.
	 * @param className
	 *            The class name of the new model.
	 */
	IPackage createModel(String name, String className);

	/**
	 * Shuts down this repository object.
	 */
	void exit();

	/**
	 * Closes the currently opened repository.
	 */
	void closeFile();

	/**
	 * Opens the referenced EA repository file.
	 * 
	 * @param osPath
	 *            The path of the EA repository file.
	 */
	void openFile(String osPath);

	/**
	 * Highlights the specified object in the Project View window.
	 * 
	 * @param unknownRepositoryObject
	 *            A Repository Object.
	 */
	void showInProjectView(IUnkownRepositoryObject unknownRepositoryObject);

	/**
	 * Shows or hides the Enterprise Architect user interface window.
	 * 
	 * @param show
	 *            {@code true} to show the EA user interface window.
	 */
	void showWindow(boolean show);

	/**
	 * Synchronizes the specified stereotype in the referenced EA file with the
	 * profile referenced by |profileGuid|
	 * 
	 * @param profileGuid
	 *            The guid of the profile.
	 * @param stereotype
	 *            The name of the stereotype.
	 */
	void synchProfile(String profileGuid, String stereotype);

	/**
	 * Loads the add-ins of the repository.
	 */
	void loadAddins();

	/**
	 * Brings the EA window of this repository to the front. EALink calls it in showEA and right
	 * before showInProjectView, so the window is in front when the object is highlighted.
	 */
	void bringToFront();
}
