/*
 * Maps each kind of repository object to the integer COM uses for it, so getObjectType results
 * arrive as Java constants.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IComEnum;

/**
 * Constants are listed by name, not by value, so ordinal() does not match the COM number: otNone
 * has value 0 yet is the 31st constant. The 63 constants cover each value from 0 to 62 exactly
 * once.
 */
public enum ComEObjectType implements IComEnum {
	otAttribute(23),
	otAttributeConstraint(33),
	otAttributeTag(34),
	otAuthor(27),
	otClient(26),
	otCollection(3),
	otConnector(7),
	otConnectorConstraint(37),
	otConnectorEnd(22),
	otConnectorTag(38),
	otConstraint(11),
	otCustomProperty(42),
	otDatatype(28),
	otDiagram(8),
	otDiagramLink(20),
	otDiagramObject(19),
	otDocumentGenerator(58),
	otEffort(14),
	otElement(4),
	otEventProperties(46),
	otEventProperty(45),
	otFile(13),
	otIssue(16),
	otMailInterface(59),
	otMethod(24),
	otMethodConstraint(35),
	otMethodTag(36),
	otMetric(15),
	otModel(6),
	otModelWatcher(53),
	otNone(0),
	otPackage(5),
	otParameter(25),
	otParamTag(56),
	otPartition(43),
	otProject(1),
	otProjectIssues(32),
	otProjectResource(39),
	otProjectRole(57),
	otProperties(48),
	otProperty(49),
	otPropertyType(47),
	otReference(40),
	otRepository(2),
	otRequirement(9),
	otResource(21),
	otRisk(17),
	otRoleTag(41),
	otScenario(10),
	otScenarioExtension(55),
	otScenarioStep(54),
	otSimulation(60),
	otStereotype(29),
	otSwimlane(52),
	otSwimlaneDef(50),
	otSwimlanes(51),
	otTaggedValue(12),
	otTask(30),
	otTemplateBinding(61),
	otTemplateParameter(62),
	otTerm(31),
	otTest(18),
	otTransition(44);
	
	/**
	 * COM-side number. It is set only in the constructor and read only through getValue.
	 */
	private long value;
	
	ComEObjectType(long value) {
		this.value = value;
	}

	/**
	 * IComEnum hook through which JNA gets the integer that crosses the COM boundary.
	 */
	@Override
	public long getValue() {
		return this.value;
	}
}
