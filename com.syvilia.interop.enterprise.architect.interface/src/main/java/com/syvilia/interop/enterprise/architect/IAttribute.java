package com.syvilia.interop.enterprise.architect;

/**
 * An attribute of an {@link IElement} in the repository.
 */
public interface IAttribute extends IIdentifiableRepositoryObject {
}
