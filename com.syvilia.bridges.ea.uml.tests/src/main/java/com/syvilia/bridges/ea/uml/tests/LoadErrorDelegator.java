/*
 * Routes the shared error-reporting calls to the load-side handler through one shared instance.
 * The console flag lives as a static field on the common error handler, so toggling it here also
 * changes output for the save-side delegator.
 */
package com.syvilia.bridges.ea.uml.tests;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import org.eclipse.core.runtime.ILog;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;

public class LoadErrorDelegator implements IErrorDelegator {

	public static final IErrorDelegator INSTANCE = new LoadErrorDelegator();

	@Override
	public boolean setConsoleOutput(boolean consoleOutput) {
		// The previous flag value is returned so a caller can restore it after changing it.
		boolean current = ErrorHandler.PRINT_TO_CONSOLE;
		ErrorHandler.PRINT_TO_CONSOLE = consoleOutput;
		return current;
	}

	@Override
	public void reportError(Throwable t, EObject element, ETypedElement failedFeature, boolean isError, String message) {
		// The factory context is looked up from the element's adapter instead of being passed in,
		// and an empty string array fills the handler's last parameter.
		EAFactoryContext context = EAAdapterImpl.adapt(element).getEAContext();
		LoadErrorHandler.reportLoadIssue(t, element, failedFeature, isError, message, context, new String[0]);
	}

	@Override
	public int promoteErrors(EAFactoryContext context) {
		return LoadErrorHandler.promoteLoadIssues(context);
	}

	@Override
	public ILog getLogger() {
		return EABridgeUMLActivator.getInstance().getLog();
	}

}
