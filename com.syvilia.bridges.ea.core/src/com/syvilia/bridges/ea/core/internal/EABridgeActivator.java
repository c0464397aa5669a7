package com.syvilia.bridges.ea.core.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the EA Bridge core bundle.
 */
public class EABridgeActivator extends Plugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.core"; //$NON-NLS-1$

	/** Whether the bundle runs in debug mode (debug option {@code com.syvilia.bridges.ea.core/debug}). */
	public static boolean DEBUG_MODE = false;

	private static EABridgeActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		DEBUG_MODE = isDebugging();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EABridgeActivator getDefault() {
		return plugin;
	}
}
