package com.syvilia.interop.enterprise.architect;

/**
 * The project of an {@link IApplication}.
 */
public interface IProject extends IIdentifiableRepositoryObject {
}
