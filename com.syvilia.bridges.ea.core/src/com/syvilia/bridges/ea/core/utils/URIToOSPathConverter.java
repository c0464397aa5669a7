package com.syvilia.bridges.ea.core.utils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.util.URI;

/**
 * Converts EMF URIs and workspace files into paths of the OS file system.
 */
public class URIToOSPathConverter {

	/** @return the OS path of the file the URI names, or {@code null} if it names no local file */
	public static String getFileFromURI(URI uri) {
		if (uri.isPlatformResource())
			return getFileFromIFile(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true))));
		final URI resolved = CommonPlugin.resolve(uri);
		return resolved.isFile() ? resolved.toFileString() : null;
	}

	/** @return the OS path of the workspace file, or {@code null} if it has no local location */
	public static String getFileFromIFile(IFile file) {
		final IPath location = file.getLocation();
		return location == null ? null : location.toOSString();
	}
}
