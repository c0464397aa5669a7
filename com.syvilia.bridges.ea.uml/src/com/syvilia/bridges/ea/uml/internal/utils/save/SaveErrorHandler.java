package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;

/**
 * Issues met while saving into an EA model.
 */
public class SaveErrorHandler {

	private static final ErrorHandler HANDLER = new ErrorHandler("Save");

	/** Records a save issue of the element in the context. */
	public static void reportSaveIssue(Throwable t, EObject element, ETypedElement failedFeature, boolean isError, String message, EAFactoryContext context) {
		HANDLER.report(t, element, failedFeature, isError, message, context);
	}

	/** Moves the save issues of the context into its resource's errors and warnings; returns how many. */
	public static int promoteSaveIssues(EAFactoryContext context) {
		return HANDLER.promote(context);
	}
}
