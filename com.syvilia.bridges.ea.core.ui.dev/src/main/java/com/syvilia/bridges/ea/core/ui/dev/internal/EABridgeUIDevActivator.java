/*
 * Plugin activator that holds the running instance in a static field between start and stop, so
 * getDefault returns null before start and after stop. The static log helper sends a message to
 * the platform log, or to standard output when the platform is not running. It can also print a
 * RuntimeException's stack trace and throw that exception.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EABridgeUIDevActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.core.ui.dev"; //$NON-NLS-1$

	private static EABridgeUIDevActivator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EABridgeUIDevActivator getDefault() {
		return plugin;
	}

	public static void log(String message, int severity, Throwable t, boolean rethrow, boolean syserr) {
		// Outside a running platform only the message text is printed, so the severity and
		// throwable are not recorded anywhere on this path.
		if (!Platform.isRunning())
			System.out.println("EABridgeUIDevActivator.log: " + message); //$NON-NLS-1$
		else
			plugin.getLog().log(new Status(severity, PLUGIN_ID, message, t));

		RuntimeException exc = null;
		if (syserr) {
			exc = initRuntimeException(message, t);
			exc.printStackTrace();
		}
		// When both syserr and rethrow are set, the exception whose trace was printed is the one
		// thrown, so the two match.
		if (rethrow)
			throw exc != null ? exc : initRuntimeException(message, t); 
	}
	
	private static RuntimeException initRuntimeException(String message, Throwable t) {
		return t == null ? new RuntimeException(message) : new RuntimeException(message, t);
	}	

}
