package com.syvilia.interop.enterprise.architect;

/**
 * A parameter in the repository.
 */
public interface IParameter extends IIdentifiableRepositoryObject {
}
