package com.syvilia.bridges.ea.core.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the EA Bridge core UI plug-in (wizards, selection and editor helpers).
 */
public class EABridgeUIActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.core.ui"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so it is null outside the bundle's active lifetime.
	 */
	private static EABridgeUIActivator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EABridgeUIActivator getDefault() {
		return plugin;
	}

	/**
	 * Logs the message to the plug-in log (to stdout outside a running platform),
	 * prints its stack trace if <code>syserr</code> and throws it as runtime
	 * exception if <code>rethrow</code>.
	 */
	public static void log(String message, int severity, Throwable t, boolean rethrow, boolean syserr) {
		// Outside a running platform the bundle log is not used, so the message goes to stdout.
		if (!Platform.isRunning())
			System.out.println("EABridgeUIActivator.log: " + message); //$NON-NLS-1$
		else
			plugin.getLog().log(new Status(severity, PLUGIN_ID, message, t));

		// The exception printed for syserr is the one rethrown, so both show the same stack trace.
		RuntimeException exc = null;
		if (syserr) {
			exc = initRuntimeException(message, t);
			exc.printStackTrace();
		}
		if (rethrow)
			throw exc != null ? exc : initRuntimeException(message, t);
	}

	private static RuntimeException initRuntimeException(String message, Throwable t) {
		return t == null ? new RuntimeException(message) : new RuntimeException(message, t);
	}

}
