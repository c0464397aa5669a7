/*
 * Builds the UML content of an EA model by running five creators in a fixed order. Each creator
 * reads one EA table and registers what it creates in the shared context, and later creators look
 * up earlier results there by EA id. Once all five have run, the warnings they reported are handed
 * to LoadErrorHandler in one step.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.factories.create.AbstractCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.AttributeCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConnectorCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ElementCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.OperationCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.PackageCreator;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Loads an EA model as UML: packages, elements, attributes, operations, connectors; then promotes the load issues.
 * Contributed with id "uml" to com.syvilia.bridges.ea.core.content_factory.
 */
public class UMLContentFactory implements IEAContentFactory {

	@Override
	public void load(EAFactoryContext context, IProgressMonitor monitor) throws Exception {
		if (!EMFPlugin.IS_ECLIPSE_RUNNING) // inside Eclipse the plug-ins register UML's resource factories and pathmaps
			UMLResourcesUtil.init(context.resource.getResourceSet());
		// Order matters. Elements look up their package, and attributes, operations and connectors
		// look up their owning or end element. A creator placed before the one it depends on would
		// therefore skip its rows with warnings.
		AbstractCreator[] creators = { new PackageCreator(context), new ElementCreator(context), new AttributeCreator(context),
				new OperationCreator(context), new ConnectorCreator(context) };
		SubMonitor sub = SubMonitor.convert(monitor, "Loading UML model", creators.length);
		for (AbstractCreator creator : creators)
			creator.createAll(sub.split(1));
		LoadErrorHandler.promoteLoadIssues(context);
	}
}
