/*
 * Main entry to a repository. It reads the app, connection string and GUIDs; opens, creates or
 * closes model files; looks up elements, attributes, connectors, packages and methods by GUID; and
 * reads the tree selection. Each method is invoked by name through JNA, and enum arguments are
 * sent as their getValue numbers.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

@ComInterface(iid="{00020400-0000-0000-C000-000000000046}")
public interface ComIRepository extends ComIRepositoryObject {
	@ComProperty
	ComIApplication getApp();
	@ComProperty
	String getConnectionString();
	@ComProperty
	String getProjectGUID();
	@ComProperty
	String getInstanceGUID();
	@ComProperty
	ComICollection getModels();
	
	@ComMethod
	void Exit();
	/**
	 * type is sent as its number, 0 for cmEAPFromBase or 1 for cmEAPFromSQLRepository, and the
	 * boolean result is returned unchanged.
	 */
	@ComMethod
	boolean CreateModel(CreateModelType type, String filePath, long sqlType);
	@ComMethod
	void OpenFile(String fileName);
	@ComMethod
	ComIElement GetElementByGuid(String guid);
	/**
	 * Declared as Object, so any wrapper from this package can be passed.
	 */
	@ComMethod
	void ShowInProjectView(Object repositoryObject);
	@ComMethod
	ComICollection GetElementSet(String guidList, long options);

	@ComMethod
	void LoadAddins();
	
	@ComMethod
	ComIAttribute GetAttributeByGuid(String attributeGUID);
	@ComMethod
	ComIConnector GetConnectorByGuid(String connectorGUID);
	@ComMethod
	ComIPackage GetPackageByGuid(String packageGUID);
	@ComMethod
	ComIMethod GetMethodByGuid(String methodGUID);
	@ComMethod
	void RefreshModelView(long packageID);
	@ComMethod
	void AdviseElementChange(long elementID);
	@ComMethod
	void ShowWindow(long showFlags);
	@ComMethod
	boolean SyncProfile(String profileId, String stereotypeName);
	@ComMethod
	void CloseFile();

    @ComMethod
    ComICollection GetTreeSelectedElements();
    
    @ComMethod
    ComIPackage GetTreeSelectedPackage();
    
    /**
     * The result has the general ComIRepositoryObject type, so getObjectType tells which kind of
     * object was selected.
     */
    @ComMethod
    ComIRepositoryObject GetTreeSelectedObject();
}
