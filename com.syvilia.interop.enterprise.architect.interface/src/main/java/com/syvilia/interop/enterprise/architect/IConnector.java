package com.syvilia.interop.enterprise.architect;

/**
 * A relationship between two {@link IElement} objects in the repository.
 */
public interface IConnector extends IIdentifiableRepositoryObject {
}
