package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.common.notify.Adapter;

/**
 * Adapter attached to every element loaded from an EA model; it knows the
 * context the element was loaded in.
 */
public interface EAAdapter extends Adapter {

	/**
	 * The error delegators use this context to find where an element's issues are reported.
	 */
	EAFactoryContext getEAContext();
}
