package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.osgi.util.NLS;

/**
 * Issues met while loading an EA model.
 */
public class LoadErrorHandler {

	private static final ErrorHandler HANDLER = new ErrorHandler("Load");

	/**
	 * Records a load issue of the element in the context.
	 * @param message the message, with {0}, {1}... bound to args
	 */
	public static void reportLoadIssue(Throwable t, EObject element, ETypedElement failedFeature, boolean isError, String message, EAFactoryContext context, String[] args) {
		HANDLER.report(t, element, failedFeature, isError, args.length == 0 ? message : NLS.bind(message, args), context);
	}

	/** Moves the load issues of the context into its resource's errors and warnings; returns how many. */
	public static int promoteLoadIssues(EAFactoryContext context) {
		return HANDLER.promote(context);
	}
}
