package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * Resource of an EA model: loaded read-only from its database by the
 * content factory contributed to {@value #CONTENT_FACTORY_EXTENSION_POINT};
 * the database stays open until the resource is unloaded. The URI fragment of
 * a loaded element is {@code <contentFactoryId>_<guid>}; {@link #getEObject(String)}
 * also resolves {@code <contentFactoryId>_<type>_<id>}, e.g. {@code uml_element_12}.
 */
public class EAResourceImpl extends ResourceImpl implements EAResource {

	public static final String CONTENT_FACTORY_EXTENSION_POINT = "com.syvilia.bridges.ea.core.content_factory"; //$NON-NLS-1$

	/** Load option: the {@link IProgressMonitor} of loading. */
	public static final String OPTION_PROGRESS_MONITOR = "eaProgressMonitor"; //$NON-NLS-1$

	private EAFactoryContext context;

	public EAResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		final String path = URIToOSPathConverter.getFileFromURI(getURI());
		if (path == null)
			throw new IOException("Not a local file: " + getURI());
		final IConfigurationElement[] factories = Platform.getExtensionRegistry().getConfigurationElementsFor(CONTENT_FACTORY_EXTENSION_POINT);
		if (factories.length == 0)
			throw new IOException("No EA content factory contributed to " + CONTENT_FACTORY_EXTENSION_POINT);
		final Object monitor = options == null ? null : options.get(OPTION_PROGRESS_MONITOR);
		EAModelDB db = null;
		try {
			db = new EAModelDB(path, true, null, null, null, null);
			final IEAContentFactory factory = (IEAContentFactory) factories[0].createExecutableExtension("class"); //$NON-NLS-1$
			context = new EAFactoryContext(this, db, factories[0].getAttribute("id")); //$NON-NLS-1$
			factory.load(context, monitor instanceof IProgressMonitor ? (IProgressMonitor) monitor : new NullProgressMonitor());
		} catch (Exception e) {
			context = null;
			if (db != null)
				try { db.close(); } catch (SQLException e2) { /* already failed */ }
			throw e instanceof IOException ? (IOException) e : new IOException("Loading the EA model failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doUnload() {
		super.doUnload();
		if (context != null) {
			try {
				context.db.close();
			} catch (SQLException e) {
				/* closed anyway */
			}
			context = null;
		}
	}

	/** EA resources are read-only: saving would overwrite the model file. */
	@Override
	public void save(Map<?, ?> options) throws IOException {
		throw new IOException("EA resources are read-only: " + getURI());
	}

	@Override
	public String getURIFragment(EObject eObject) {
		final String guid = context == null ? null : context.getGuidForElement(eObject);
		return guid == null ? super.getURIFragment(eObject) : context.contentFactoryId + "_" + guid; //$NON-NLS-1$
	}

	@Override
	public EObject getEObject(String uriFragment) {
		final String prefix = context == null ? null : context.contentFactoryId + "_"; //$NON-NLS-1$
		if (prefix == null || !uriFragment.startsWith(prefix))
			return super.getEObject(uriFragment);
		final String key = uriFragment.substring(prefix.length());
		final EObject element = context.getElementForGuid(key);
		if (element != null)
			return element;
		for (EAObjectType type : EAObjectType.values()) {
			if (key.startsWith(type.name + "_")) { //$NON-NLS-1$
				try {
					return context.getElement(type, Integer.parseInt(key.substring(type.name.length() + 1)));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * @return the EA context if it is of the type and the element is registered in it, else {@code null}
	 */
	public Object adapt(Class<?> type, EObject element) {
		return context != null && type.isInstance(context) && context.getObjectType(element) != null ? context : null;
	}

	/**
	 * @return name and version of each JDBC driver, read from the driver's jar:
	 *         {@code access} (UCanAccess) and {@code mssql} (mssql-jdbc)
	 */
	public static Map<String, String> getDatabaseDrivers() {
		final Map<String, String> drivers = new LinkedHashMap<>();
		drivers.put("access", describeDriver(EAModelDB.ACCESS_DRIVER)); //$NON-NLS-1$
		drivers.put("mssql", describeDriver(MSSQLAccess.DRIVER)); //$NON-NLS-1$
		return drivers;
	}

	/** Product name (without its "for ..." part) and version from the manifest of the driver's jar. */
	private static String describeDriver(String className) {
		try {
			final Class<?> driver = Class.forName(className);
			final URL manifest = new URL(driver.getResource(driver.getSimpleName() + ".class"), "/META-INF/MANIFEST.MF"); //$NON-NLS-1$ //$NON-NLS-2$
			try (InputStream in = manifest.openStream()) {
				final Attributes attributes = new Manifest(in).getMainAttributes();
				String name = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
				String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if (name == null) {
					name = attributes.getValue("Bundle-Name"); //$NON-NLS-1$
					version = attributes.getValue("Bundle-Version"); //$NON-NLS-1$
				}
				return name.replaceFirst(" for .*", "") + " " + version; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} catch (Exception e) {
			return e.toString();
		}
	}
}
