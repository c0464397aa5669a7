package com.syvilia.bridges.ea.core;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * An EMF resource whose contents are read from an EA model (an Access
 * {@code .eap} file or a remote database named by a shortcut or properties
 * file).
 */
public interface EAResource extends Resource {
}
