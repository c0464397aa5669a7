/*
 * Routes the shared error-reporting calls to the save-side handler through one shared instance.
 * Console output uses the same static flag as the load delegator, and the log is the UML bridge
 * activator's log, as on the load side.
 */
package com.syvilia.bridges.ea.uml.tests;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import org.eclipse.core.runtime.ILog;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;

public class SaveErrorDelegator implements IErrorDelegator {

	public final static IErrorDelegator INSTANCE = new SaveErrorDelegator();

	@Override
	public boolean setConsoleOutput(boolean consoleOutput) {
		// The previous flag value is returned so a caller can restore it later.
		boolean current = ErrorHandler.PRINT_TO_CONSOLE;
		ErrorHandler.PRINT_TO_CONSOLE = consoleOutput;
		return current;
	}

	@Override
	public void reportError(Throwable t, EObject element, ETypedElement failedFeature, boolean isError, String message) {
		// The context comes from the element's adapter; unlike the load handler, the save handler
		// takes no trailing string array.
		EAFactoryContext context = EAAdapterImpl.adapt(element).getEAContext();
		SaveErrorHandler.reportSaveIssue(t, element, failedFeature, isError, message, context);

	}

	@Override
	public int promoteErrors(EAFactoryContext context) {
		return SaveErrorHandler.promoteSaveIssues(context);
	}

	@Override
	public ILog getLogger() {
		return EABridgeUMLActivator.getInstance().getLog();
	}

}
