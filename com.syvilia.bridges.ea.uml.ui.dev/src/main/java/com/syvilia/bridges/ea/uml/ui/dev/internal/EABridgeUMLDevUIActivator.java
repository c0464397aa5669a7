package com.syvilia.bridges.ea.uml.ui.dev.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class EABridgeUMLDevUIActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.uml.ui.dev";

	// The shared instance
	private static EABridgeUMLDevUIActivator plugin;

	/**
	 * The constructor
	 */
	public EABridgeUMLDevUIActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Publish only after super.start has completed.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Clear before super.stop so getDefault stops returning an instance that is shutting down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static EABridgeUMLDevUIActivator getDefault() {
		return plugin;
	}

	/**
	 * This is a helper utility method to easily create error log entries.
	 *
	 * @param message
	 * @param severity - see IStatus.
	 * @param throwable - optional
	 * @param throwRuntimeException - if true, this method throws a RuntimeException
	 * @param printStackTrace - if true, a RuntimeException is created and its stack trace is printed
	 *
	 */
	public static void log(String message, int severity, Throwable throwable, boolean throwRuntimeException, boolean printStackTrace) {
		// Outside a running platform only the message reaches stdout; severity and throwable are
		// dropped.
		if (!Platform.isRunning()) {
			System.out.println("EABridgeUIDevActivator.log: " + message);
		} else {
			// This branch relies on start having set the shared instance and stop not yet having
			// cleared it.
			plugin.getLog().log(new Status(severity, PLUGIN_ID, message, throwable));
		}
		RuntimeException e = null;
		if (printStackTrace) {
			e = initRuntimeException(message, throwable);
			e.printStackTrace();
		}
		// Reuse the exception whose stack trace was just printed, so the thrown exception and the
		// printed trace are the same object.
		if (throwRuntimeException)
			throw (e == null) ? initRuntimeException(message, throwable) : e;
	}

	private static RuntimeException initRuntimeException(String message, Throwable throwable) {
		return (throwable == null) ? new RuntimeException(message) : new RuntimeException(message, throwable);
	}
}
