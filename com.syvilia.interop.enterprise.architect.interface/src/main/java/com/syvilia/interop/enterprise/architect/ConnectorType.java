package com.syvilia.interop.enterprise.architect;

/**
 * The types of connectors between {@link IElement}s of an Enterprise Architect
 * repository.
 */
public enum ConnectorType {

	/**
	 * Kept in alphabetical order; inserting a constant shifts the ordinal of every later one.
	 */
	Aggregation,
	Assembly,
	Association,
	Collaboration,
	CommunicationPath,
	Connector,
	ControlFlow,
	Delegate,
	Dependency,
	Deployment,
	ERLink,
	Generalization,
	InformationFlow,
	Instantiation,
	InterruptFlow,
	Manifest,
	Nesting,
	NoteLink,
	ObjectFlow,
	Package,
	Realization,
	Sequence,
	StateFlow,
	TemplateBinding,
	UseCase
}
