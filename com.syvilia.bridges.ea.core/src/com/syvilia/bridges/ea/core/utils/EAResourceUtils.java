package com.syvilia.bridges.ea.core.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers for EA resources and model files.
 */
public class EAResourceUtils {

	private static final String EXTENSION = "eap"; //$NON-NLS-1$

	/** @return whether the element was loaded from an EA model */
	public static boolean isEAConnectedElement(EObject element) {
		return element != null && element.eResource() instanceof EAResource && EAAdapterImpl.adapt(element) != null;
	}

	/** @return whether the URI names an EA model file */
	public static boolean isEaUri(URI uri) {
		return uri != null && EXTENSION.equalsIgnoreCase(uri.fileExtension());
	}

	/** @return whether the file is an EA model file */
	public static boolean isEaFile(IFile file) {
		return file != null && EXTENSION.equalsIgnoreCase(file.getFileExtension());
	}

	/**
	 * Loads the EA model file into a new resource set.
	 * 
	 * @param resolveAll whether all proxies are resolved after loading
	 * @return the resource, or {@code null} if it could not be loaded
	 */
	public static EAResource loadEAResourceSilent(IFile file, boolean resolveAll, IProgressMonitor monitor) {
		final URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		final Resource resource = new ResourceSetImpl().createResource(uri);
		if (!(resource instanceof EAResource))
			return null;
		try {
			resource.load(Collections.singletonMap(EAResourceImpl.OPTION_PROGRESS_MONITOR, monitor));
		} catch (Exception e) {
			resource.unload();
			return null;
		}
		if (resolveAll)
			EcoreUtil.resolveAll(resource);
		return (EAResource) resource;
	}
}
