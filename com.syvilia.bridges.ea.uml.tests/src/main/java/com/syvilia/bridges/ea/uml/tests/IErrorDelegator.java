/*
 * Declares the common calls tests use to report issues on model elements, promote the issues
 * collected for a context, toggle console output and obtain a log.
 */
package com.syvilia.bridges.ea.uml.tests;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.core.runtime.ILog;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;

public interface IErrorDelegator {
	
	public boolean setConsoleOutput(boolean consoleOutput);

	public void reportError(Throwable t, EObject element, ETypedElement failedFeature, boolean isError, String message);

	public int promoteErrors(EAFactoryContext context);

	public ILog getLogger();
}
