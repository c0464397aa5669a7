package com.syvilia.interop.enterprise.architect;

/**
 * An object of the repository whose concrete type is given by its
 * {@link ObjectType}.
 */
public interface IUnkownRepositoryObject {

	/**
	 * Indicates the data type of the object.
	 */
	ObjectType getObjectType();

	/**
	 * Provides this object as an instance of the requested interface.
	 * 
	 * @param iClass
	 *            The <em>interface type</em> this object shall be provided as.
	 * 
	 * @see IUnkownRepositoryObject#getObjectType()
	 * 
	 */
	<T extends IIdentifiableRepositoryObject> T as(Class<T> iClass)
			throws EAInterfaceException;
}
