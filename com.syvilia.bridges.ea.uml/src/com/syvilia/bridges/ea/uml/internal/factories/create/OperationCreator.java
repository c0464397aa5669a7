/*
 * Adds operations from t_operation rows to already loaded classifiers in Pos order. Then, once
 * every operation is registered, it adds their parameters from t_operationparams.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.sql.SQLException;
import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * t_operation rows: Operations with their return parameter, then their t_operationparams rows as Parameters.
 */
public class OperationCreator extends AbstractCreator {

	public OperationCreator(EAFactoryContext context) {
		super(context, EAObjectType.OPERATION, "OperationID", "OperationID", "Object_ID", "Name", "Type", "Classifier", "ea_guid", "Stereotype", "Pos");
	}

	@Override
	protected Element create(Map<String, Object> row) {
		String name = (String) row.get("Name");
		// A null owner from getElement makes addOwned return false without a further warning, so
		// the operation is dropped.
		Classifier owner = getElement(row, "Object_ID", "operation '" + name + "'");
		Operation operation = UMLFactory.eINSTANCE.createOperation();
		operation.setName(name);
		if (!addOwned(owner, "ownedOperation", operation, "operation '" + name + "'"))
			return null;
		String type = (String) row.get("Type");
		// A return parameter is created only for a non-empty Type other than "void". For example,
		// Type "double" with Classifier 0 gives an unnamed return parameter typed Real.
		if (type != null && !type.isEmpty() && !"void".equals(type)) {
			Parameter result = operation.createOwnedParameter(null, null);
			result.setDirection(ParameterDirectionKind.RETURN_LITERAL);
			result.setType(resolveType(result, type, row.get("Classifier")));
		}
		return operation;
	}

	@Override
	protected void completed() throws SQLException {
		// Parameters are read here, after all rows were created, because each looks up its
		// operation by OperationID. They are sorted by Pos but are neither registered nor given
		// stereotypes.
		for (Map<String, Object> row : select("t_operationparams", "OperationID", "Name", "Type", "Classifier", "Pos", "Kind")) {
			int id = toInt(row.get("OperationID"));
			Operation operation = (Operation) context.getElement(EAObjectType.OPERATION, id);
			if (operation == null) {
				warn(null, null, "Operation id " + id + " of parameter '" + row.get("Name") + "' is not a loaded t_operation row; skipped");
				continue;
			}
			Parameter parameter = operation.createOwnedParameter((String) row.get("Name"), null);
			// A Kind that matches no ParameterDirectionKind literal leaves the parameter's default
			// direction.
			ParameterDirectionKind kind = ParameterDirectionKind.get((String) row.get("Kind"));
			if (kind != null)
				parameter.setDirection(kind);
			parameter.setType(resolveType(parameter, (String) row.get("Type"), row.get("Classifier")));
		}
	}
}
