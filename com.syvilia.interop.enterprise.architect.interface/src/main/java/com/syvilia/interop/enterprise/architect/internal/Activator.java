/*
 * Manages the plug-in life cycle: on start it reads the factory extension point, creates a factory
 * from the first contribution that instantiates, keeps it, and then publishes this object in the
 * static INSTANCE; on stop it clears INSTANCE. Failed contributions are logged as errors, later
 * ones as warnings.
 */
package com.syvilia.interop.enterprise.architect.internal;

import com.syvilia.interop.enterprise.architect.IFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.syvilia.interop.enterprise.architect.interface"; //$NON-NLS-1$

	private static final String EXTENSION_POINT_ID = "com.syvilia.interop.enterprise.architect.interface.interop_ea_factory";
	
	// The shared instance
	public static Activator INSTANCE;
	
	/*
	 * The interface for EA interop services
	 */
	private IFactory eaFactory;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The lookup runs before INSTANCE is assigned, so code reaching INSTANCE finds the factory
		// lookup already done, though the factory may be null.
		setEAFactory(getEAFactoryFromExtension());
		INSTANCE = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		INSTANCE = null;
	}

	private IFactory getEAFactoryFromExtension() {
		IFactory factory = null;

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint ep = extensionRegistry.getExtensionPoint(EXTENSION_POINT_ID);
		// Every configuration element of every extension is visited, so surplus contributions are
		// each logged.
		for (IExtension extension : ep.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				// If the first element fails to instantiate, factory stays null and the next
				// element is tried; after a success, all remaining elements are only logged.
				if (factory == null) {
					try {
						factory = (IFactory) element.createExecutableExtension("interop_ea_factory");
					} catch (Exception e) {
						this.getLog().log(
								new Status(IStatus.ERROR, PLUGIN_ID, "EAFactory '"
										+ element.getAttribute("interop_ea_factory") + "' could not be instantiated.",
										e));
					}
				} else {
					this.getLog().log(new Status(IStatus.WARNING, PLUGIN_ID,
							"Multiple extensions for EAFactory found; ignoring: "
									+ element.getAttribute("interop_ea_factory")));
				}
			}
		}

		// Null is returned rather than thrown, so getEaFactory yields null when nothing could be
		// created.
		if (factory == null) {
			this.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, "No extension found for EAFactory!"));
		}
		return factory;
	}
	
	public void setEAFactory(IFactory eaFactory) {
		this.eaFactory = eaFactory;
	}
	public IFactory getEaFactory() {
		return eaFactory;
	}
}
