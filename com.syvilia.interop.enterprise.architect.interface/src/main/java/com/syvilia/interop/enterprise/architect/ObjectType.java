package com.syvilia.interop.enterprise.architect;

/**
 * The data types of objects in an EA repository.
 */
public enum ObjectType {

	/**
	 * The object represents a UML Attribute.
	 * 
	 */
	Attribute,
	/**
	 * A constant added here also needs a case in getInterfaceType, or that method throws for it.
	 */
	AttributeConstraint,
	AttributeTag,
	Author,
	Client,
	Collection,

	/**
	 * The object represents a connector between {@linkplain IElement}
	 * instances.
	 */
	Connector,
	ConnectorConstraint,
	ConnectorEnd,
	ConnectorTag,
	Constraint,
	CustomProperty,
	Datatype,
	Diagram,
	DiagramLink,
	DiagramObject,
	Effort,

	/**
	 * Describes an instance of an {@linkplain IElement}.
	 */
	Element,
	EventProperties,
	EventProperty,
	File,
	Issue,
	MailInterface,

	/**
	 * Represents a UML operation.
	 */
	Method,
	MethodConstraint,
	MethodTag,
	Metric,
	Model,

	/**
	 * The object does not correspond to any known object type, UML or
	 * otherwise.
	 */
	None,

	/**
	 * Describes a package, which contains {@linkplain IElement} elements.
	 */
	Package,

	/**
	 * Represents a UML parameter.
	 */
	Parameter,
	ParamTag,
	Partition,
	Project,
	ProjectIssues,
	ProjectResource,
	Properties,
	Property,
	PropertyType,
	Reference,
	Repository,
	Requirement,
	Resource,
	Risk,
	RoleTag,
	Scenario,
	ScenarioExtension,
	ScenarioStep,
	Stereotype,
	Swimlane,
	SwimlaneDef,
	Swimlanes,
	TaggedValue,
	Task,
	Term,
	Test,
	Transition;

	/**
	 * Returns the interface implemented by objects of this type; throws for
	 * types without such an interface.
	 */
	public Class<? extends IIdentifiableRepositoryObject> getInterfaceType() {
		// Only these eight types have a matching interface. Every other constant, including None,
		// throws an unchecked RuntimeException, so check the type before converting an object to
		// it.
		switch (this) {
		case Attribute:
			return IAttribute.class;
		case Connector:
			return IConnector.class;
		case Element:
			return IElement.class;
		case Method:
			return IMethod.class;
		case Package:
			return IPackage.class;
		case Parameter:
			return IParameter.class;
		case Project:
			return IProject.class;
		case Repository:
			return IRepository.class;
		default:
			// The message carries the constant's name, e.g. Collection yields "(Currently)
			// Unsupported Object Type: Collection".
			throw new RuntimeException("(Currently) Unsupported Object Type: "
					+ this.name());
		}
	}
}
