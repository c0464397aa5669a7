/*
 * Exposes a COM repository proxy through the IRepository interface, turning each COM result into
 * the matching wrapper class (Package, Element, Connector, Method, Attribute, Application) and
 * returning null wherever the proxy returns null. The proxy comes in through the constructor and
 * is always reached through getProxy from AbstractProxyWrapper. GUID lookups pass the GUID's
 * string form to the proxy. Collections are walked by index, and each item is queried for the COM
 * interface that is needed. bringToFront adds native window handling via JNA User32, finding the
 * window by a title built from the connection string.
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

public class Repository
extends AbstractProxyWrapper<ComIRepository>
implements IRepository {
	
	 /**
	  * One factory per repository, used to turn the proxy's GUID strings into IGuid values.
	  */
	 IFactory factory = new FactoryReference();

    public Repository(ComIRepository proxy) {
        super(proxy);
    }

    @Override
    public IGuid getGuid() {
        // The repository's identity is the running application instance's GUID, not the project
        // GUID.
        return this.getApplicationInstanceGuid();
    }

    /**
     * Returns the same as {@link #getConnectionString()}
     */
    public String getName() {
    	
     return this.getConnectionString();
    }

    public ObjectType getObjectType() {
        // Maps the COM enum name onto ObjectType by dropping the first "ot", e.g. otPackage
        // becomes Package; valueOf throws IllegalArgumentException if no constant has the
        // remaining name.
        ComEObjectType value = this.getProxy().getObjectType();
        return ObjectType.valueOf(value.toString().replaceFirst("ot", ""));
    }

    @Override
    public IApplication getApplication() {
        ComIApplication app = this.getProxy().getApp();
        return app == null ? null : new Application(app);
    }

    public void exit() {
        this.getProxy().Exit();
    }

    @Override
    public String getConnectionString() {
    	String raw = this.getProxy().getConnectionString();
    	// The regex matches one backslash, so C:\models\a.eap becomes C:/models/a.eap; callers
    	// such as bringToFront rely on this form.
    	String normalized = raw.replaceAll("\\\\", "/");
    	return normalized;
    }

    public List<IPackage> getModels() {
        List<IPackage>                 result = new ArrayList<IPackage>();
        ComICollection                     col = this.getProxy().getModels();
        // Index is a short because GetAt takes a short; each item is queried for ComIPackage
        // before wrapping.
        for (short i=0; i<col.getCount(); i++) {
            ComIPackage com = col.GetAt(i).queryInterface(ComIPackage.class);
            result.add(new Package(com));
        }
        return result;
    }

    public IPackage createModel(String fullFilePath, String modelName) {
    	// The model file must be created and then opened before getModels reflects it, so the
    	// steps must run in this order.
    	this.getProxy().CreateModel(CreateModelType.cmEAPFromBase, fullFilePath, 0L);
    	this.openFile(fullFilePath);

    	ComICollection col = this.getProxy().getModels();
        // Takes the first root model of the newly opened file as the created model.
        ComIPackage m = col.GetAt((short)0).queryInterface(ComIPackage.class);
        
        m.setName(modelName);
        // Update is called after setName so the new name is committed before the model view is
        // refreshed for that package id.
        m.Update();
        this.getProxy().RefreshModelView(m.getPackageID());

	    return m == null ? null : new Package(m);
    }

    public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid) {
        try {
            IIdentifiableRepositoryObject o = null;
            
            // Tries types in a fixed order (Package, Element, Connector, Method, Attribute), and
            // the first non-null hit wins; null means no type matched.
            o = this.getObjectByGuid(guid, ObjectType.Package);
            o = o == null ?
                this.getObjectByGuid(guid, ObjectType.Element) : o;
            o = o == null ?
                this.getObjectByGuid(guid, ObjectType.Connector) : o;
            o = o == null ?
                this.getObjectByGuid(guid, ObjectType.Method) : o;
            o = o == null ?
                this.getObjectByGuid(guid, ObjectType.Attribute) : o;
            
            return o;
        } catch (EAInterfaceException e) {
            // The checked exception can only come from the typed overload's fallthrough, so it is
            // rethrown unchecked.
            throw new RuntimeException("Internal Error in getObjectByGuid", e);
        }
    }

    public IIdentifiableRepositoryObject getObjectByGuid(IGuid guid, ObjectType objectType) throws EAInterfaceException {
        // A null objectType makes the switch throw NullPointerException; any type other than these
        // five falls through to the exception below.
        switch (objectType) {
            case Attribute: {
                ComIAttribute comAttribute = this.getProxy().GetAttributeByGuid(guid.asString());
                return comAttribute == null ? null : new Attribute(comAttribute);
            }
            case Connector: {
                ComIConnector comConnector = this.getProxy().GetConnectorByGuid(guid.asString());
                return comConnector == null ? null : new Connector(comConnector);
            }
            case Element: {
                ComIElement comElement = this.getProxy().GetElementByGuid(guid.asString());
                return comElement == null ? null : new Element(comElement);
            }
            case Method: {
                ComIMethod comMethod = this.getProxy().GetMethodByGuid(guid.asString());
                return comMethod == null ? null : new Method(comMethod);
            }
            case Package: {
                ComIPackage comPackage = this.getProxy().GetPackageByGuid(guid.asString());
                return comPackage == null ? null : new Package(comPackage);
            }
        }
        throw new EAInterfaceException("Cannot get Object by Guid for ObjectType " + objectType);
    }

    public IElement getElementByGuid(IGuid guid) {
        ComIElement com = this.getProxy().GetElementByGuid(guid.asString());
        return com == null ? null : new Element(com);
    }

    public IGuid getApplicationInstanceGuid() {
        String value = this.getProxy().getInstanceGUID();
        // Passes false as the second argument, unlike getProjectGuid, which uses the one-argument
        // form.
        IGuid guid = factory.createGuid(value,false);
        return guid;
    }

    public List<IElement> getElementsBySqlQuery(String sqlQuery) {
        List<IElement>                 result = new ArrayList<IElement>();
        
        // Each row of the returned set is queried for ComIElement, so the query must select
        // elements only.
        ComICollection                    col = this.getProxy().GetElementSet( sqlQuery, 2L);
        
        for (short i=0; i<col.getCount(); i++) {
            ComIRepositoryObject cObj = col.GetAt(i);
            ComIElement el = cObj.queryInterface(ComIElement.class);
            result.add(new Element(el));
        }
        return result;
    }

    public IAttribute getAttributeByGuid(IGuid guid) {
        ComIAttribute com = this.getProxy().GetAttributeByGuid(guid.asString());
        return com == null ? null : new Attribute(com);
    }

    public IConnector getConnectorByGuid(IGuid guid) {
        ComIConnector com = this.getProxy().GetConnectorByGuid(guid.asString());
        return com == null ? null : new Connector(com);
    }

    public IMethod getMethodByGuid(IGuid guid) {
        ComIMethod com = this.getProxy().GetMethodByGuid(guid.asString());
        return com == null ? null : new Method(com);
    }

    public IPackage getPackageByGuid(IGuid guid) {
        ComIPackage com = this.getProxy().GetPackageByGuid(guid.asString());
        return com == null ? null : new Package(com);
    }

    /**
     * Builds the project GUID through the factory's single-argument createGuid.
     */
    public IGuid getProjectGuid() {
        String value = this.getProxy().getProjectGUID();
        IGuid guid = factory.createGuid(value);
        return guid;
    }

    public List< ? extends IIdentifiableRepositoryObject> getTreeSelectedElements() {
        List<IIdentifiableRepositoryObject>    result = new ArrayList<IIdentifiableRepositoryObject>();
        ComICollection                             col = this.getProxy().GetTreeSelectedElements();
        for (short i=0; i<col.getCount();i++) {
            IUnkownRepositoryObject object      ;
            IIdentifiableRepositoryObject obj;
            try {
	            ComIRepositoryObject cObj = col.GetAt(i);
	            object  = new RepositoryObject(cObj);
	            // Converts the generic wrapper into the typed interface reported by its own object
	            // type, then casts it; one failing item aborts the whole list with a
	            // RuntimeException.
	            obj = (IIdentifiableRepositoryObject) object.as(object.getObjectType().getInterfaceType());
	            result.add(obj);
            } catch (EAInterfaceException e) {
           	 throw new RuntimeException( "Internal Error", e);
            }
        }
        return result;
    }

    /**
     * Works the opposite way to getTreeSelectedElements: runtime failures such as a bad cast are
     * turned into the checked EAInterfaceException.
     */
    public IIdentifiableRepositoryObject getTreeSelectedObject() throws EAInterfaceException {
    	try {
        ComIRepositoryObject cObj = this.getProxy().GetTreeSelectedObject();
        IUnkownRepositoryObject object  = new RepositoryObject(cObj);
        
        return (IIdentifiableRepositoryObject) object.as(object.getObjectType().getInterfaceType());
    	} catch ( RuntimeException e) {
    		throw new EAInterfaceException( "Unable to getTreeSelectedObject", e);
    	}
    }

    public IPackage getTreeSelectedPackage() {
        ComIPackage com = this.getProxy().GetTreeSelectedPackage();
        return com == null ? null : new Package(com);
    }

    @Override
    public void openFile(String projectFileName) {
    	this.getProxy().OpenFile(projectFileName);
    }

    public void closeFile() {
        this.getProxy().CloseFile();
    }

    public void showWindow(boolean visible) {
    	// The boolean maps to 1 or 0 for the COM call.
    	this.getProxy().ShowWindow(visible ? 1 : 0);
    }

    public void showInProjectView(IUnkownRepositoryObject object) {
        // The argument must be an IProxyWrapper implementation so its raw proxy can be handed back
        // to COM, otherwise ClassCastException.
        IProxyWrapper< ? > o = (IProxyWrapper< ? >)object;
        this.getProxy().ShowInProjectView(o.getProxy());
    }

    public void synchProfile(String profileName, String stereotypeName) {
        this.getProxy().SyncProfile(profileName, stereotypeName);
    }

    @Override
    public void loadAddins() {
     this.getProxy().LoadAddins();
    }
    
	/**
	 * Any exception here is swallowed, so the call never fails for the caller even when the window
	 * is not found.
	 */
	public void bringToFront() {
		try {
			showWindow(true);
			String conStr = getConnectionString();
			// Uses the normalized connection string as a file path, e.g. C:/models/Demo.eap gives
			// the file name Demo.eap.
			File f = new File(conStr);
			String fileName = f.getName();
	
			int index = fileName.indexOf( ".eap");
			// The first ".eap" must come after at least one character: Demo.eap gives index 4 and
			// the stem Demo, while a name that starts with ".eap" or has no ".eap" skips the
			// window handling.
			if (index > 0) {
				fileName = fileName.substring( 0, index);
			
				// The window is found by exact title, e.g. "Demo - Enterprise Architect" for
				// Demo.eap.
				String windowTitle = fileName + " - Enterprise Architect";
			    WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
			    WinUser.WINDOWPLACEMENT wndpl = new WinUser.WINDOWPLACEMENT();
			    // The current placement decides, through showCmd, which ShowWindow command is used
			    // below.
			    User32.INSTANCE.GetWindowPlacement(hwnd, wndpl);
			    // minimized windows are restored, others just shown
			    if(6 == wndpl.showCmd || 2 == wndpl.showCmd)
			    {
			        User32.INSTANCE.ShowWindow(hwnd, 9);
			    }
			    else
			    {
			        User32.INSTANCE.ShowWindow(hwnd, 5);
			    }
			    // Runs in both branches so the located window also gets focus.
			    User32.INSTANCE.SetForegroundWindow(hwnd);
			}
		} catch (Exception e) {
		}
	}
}
