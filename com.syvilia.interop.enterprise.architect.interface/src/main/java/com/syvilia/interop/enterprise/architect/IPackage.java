package com.syvilia.interop.enterprise.architect;

/**
 * A UML package in the repository.
 */
public interface IPackage extends IIdentifiableRepositoryObject {
	/**
	 * Creates an {@link IPackage} with the given name within this
	 * {@link IPackage}.
	 * 
	 * @param name
	 *            The name of the {@link IPackage} that shall be created.
	 * @return Returns the newly created {@link IPackage}.
	 */
	public IPackage createPackage(String name);

	/**
	 * Creates an {@link IElement} with the given name and {@link ElementType}
	 * within this {@link IPackage}.
	 * 
	 * @param name
	 *            The name of the {@link IElement} that shall be created.
	 * @param type
	 *            The {@link ElementType} of the {@link IElement} that shall be
	 *            created.
	 * @return Returns the newly created {@link IElement}.
	 */
	public IElement createElement(String name, ElementType type);
}
