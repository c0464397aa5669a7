package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Collects the issues met while loading or saving an EA model, per context, until they are promoted
 * into the errors and warnings of the context's resource.
 */
public class ErrorHandler {

	/** Whether reported issues are printed to the console, too. */
	public static boolean PRINT_TO_CONSOLE = false;

	private final String kind;
	private final Map<EAFactoryContext, List<Issue>> issues = new WeakHashMap<>();

	/** @param kind what the issues are about, e.g. "Load" */
	public ErrorHandler(String kind) {
		this.kind = kind;
	}

	/** Records an issue about the element (and feature, may be null) in the context. */
	public synchronized void report(Throwable t, EObject element, ETypedElement feature, boolean isError, String message, EAFactoryContext context) {
		StringBuilder text = new StringBuilder(kind).append(isError ? " error: " : " warning: ").append(message);
		if (element != null) {
			text.append(" [element: ").append(element.eClass().getName());
			if (element instanceof NamedElement)
				text.append(" '").append(((NamedElement) element).getName()).append('\'');
			String guid = context.getGuidForElement(element);
			text.append(guid == null ? "" : " " + guid).append(']');
		}
		if (feature != null)
			text.append(" [feature: ").append(feature.getName()).append(']');
		if (t != null)
			text.append(" [").append(t).append(']');
		Issue issue = new Issue(text.toString(), isError, context.resource.getURI() == null ? null : context.resource.getURI().toString());
		issues.computeIfAbsent(context, c -> new ArrayList<>()).add(issue);
		if (PRINT_TO_CONSOLE) {
			System.err.println(issue.message);
			if (t != null)
				t.printStackTrace();
		}
	}

	/** Moves the recorded issues of the context into its resource's errors or warnings; returns how many. */
	public synchronized int promote(EAFactoryContext context) {
		List<Issue> list = issues.remove(context);
		if (list == null)
			return 0;
		for (Issue issue : list)
			(issue.isError ? context.resource.getErrors() : context.resource.getWarnings()).add(issue);
		return list.size();
	}

	private static class Issue implements Resource.Diagnostic {
		private final String message;
		private final boolean isError;
		private final String location;

		Issue(String message, boolean isError, String location) {
			this.message = message;
			this.isError = isError;
			this.location = location;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public String getLocation() {
			return location;
		}

		@Override
		public int getLine() {
			return 0;
		}

		@Override
		public int getColumn() {
			return 0;
		}

		@Override
		public String toString() {
			return message;
		}
	}
}
