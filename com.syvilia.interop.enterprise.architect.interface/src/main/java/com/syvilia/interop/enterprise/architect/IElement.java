package com.syvilia.interop.enterprise.architect;

/**
 * An element of the repository, e.g. a use case, class or actor.
 */
public interface IElement extends IIdentifiableRepositoryObject {
	/**
	 * Returns the {@link ElementType} of this {@link IElement}.
	 */
	ElementType getElementType();

	/**
	 * Creates an {@link IAttribute} with the given name.
	 * 
	 * @param name
	 *            The name of the {@link IAttribute} that shall be created.
	 * @return Returns the newly created {@link IAttribute}.
	 */
	public IAttribute createAttribute(String name);

	/**
	 * Creates an {@link IMethod} with the given name.
	 * 
	 * @param name
	 *            The name of the {@link IMethod} that shall be created.
	 * @return Returns the newly created {@link IMethod}.
	 */
	public IMethod createMethod(String name);

	/**
	 * Creates an connector between the this {@link IElement} and the given
	 * {@link IElement} of a given {@link ConnectorType}.
	 * 
	 * @param name
	 *            The name of the connector which shall be created.
	 * @param type
	 *            The connector's type.
	 * @param target
	 *            The target element of the connector.
	 * @return Returns the newly created {@link IConnector}.
	 */
	public IConnector createConnectorTo(String name, ConnectorType type,
			IElement target);
}
