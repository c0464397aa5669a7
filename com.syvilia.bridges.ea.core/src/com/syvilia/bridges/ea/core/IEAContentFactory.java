package com.syvilia.bridges.ea.core;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates the contents of an {@link EAResource} from the EA model database.
 * Contributed to the extension point
 * {@code com.syvilia.bridges.ea.core.content_factory}.
 */
public interface IEAContentFactory {

	/**
	 * Creates the model read from {@code context.db} into the contents of
	 * {@code context.resource}, registering every element in the context.
	 */
	void load(EAFactoryContext context, IProgressMonitor monitor) throws Exception;
}
