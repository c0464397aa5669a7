package com.syvilia.bridges.ea.uml.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the EA Bridge UML bundle.
 */
public class EABridgeUMLActivator extends Plugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.uml";

	private static EABridgeUMLActivator instance;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	/** @return the shared instance */
	public static EABridgeUMLActivator getInstance() {
		return instance;
	}
}
