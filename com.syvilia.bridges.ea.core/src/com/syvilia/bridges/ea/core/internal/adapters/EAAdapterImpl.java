package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Default {@link EAAdapter}.
 */
public class EAAdapterImpl extends AdapterImpl implements EAAdapter {

	private final EAFactoryContext context;

	public EAAdapterImpl(EAFactoryContext context) {
		this.context = context;
	}

	@Override
	public EAFactoryContext getEAContext() {
		return context;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == EAAdapter.class;
	}

	/**
	 * @return the EA adapter attached to the element, or {@code null} if there is none
	 */
	public static EAAdapter adapt(EObject element) {
		if (element == null)
			return null;
		for (Adapter adapter : element.eAdapters())
			if (adapter instanceof EAAdapter)
				return (EAAdapter) adapter;
		return null;
	}
}
