package com.syvilia.interop.enterprise.architect;

/**
 * A method (operation) of an {@link IElement} in the repository.
 */
public interface IMethod extends IIdentifiableRepositoryObject {
}
