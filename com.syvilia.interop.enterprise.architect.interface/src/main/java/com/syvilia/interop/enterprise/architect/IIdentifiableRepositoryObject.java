package com.syvilia.interop.enterprise.architect;

/**
 * A repository object which has a name and can be identified by its GUID.
 */
public interface IIdentifiableRepositoryObject extends IUnkownRepositoryObject {
	/**
	 * Only the GUID, not this name, is documented as the identifying value.
	 */
	String getName();

	/**
	 * Provides a way of identifying a repository object, independently of that
	 * object's {@linkplain ObjectType data type} .
	 */
	IGuid getGuid();
}
