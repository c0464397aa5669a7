package com.syvilia.bridges.ea.core.internal.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Creates {@link EAResourceImpl}s; registered for the extension {@code eap}.
 */
public class EAResourceFactoryImpl extends ResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		return new EAResourceImpl(uri);
	}
}
