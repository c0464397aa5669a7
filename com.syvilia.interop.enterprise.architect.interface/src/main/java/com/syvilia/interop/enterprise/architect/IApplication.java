package com.syvilia.interop.enterprise.architect;

/**
 * Represents an instance of Enterprise Architect and exposes its
 * {@link IRepository} and {@link IProject}.
 */
public interface IApplication {
	/**
	 * Orders EA to move to the foreground without requiring mouse interaction
	 * from the user.
	 */
	void bringToFront();

	/**
	 * Exposes the repository opened in this instance of EA.
	 */
	IRepository getRepository();

	/**
	 * Exposes the project of this instance of EA.
	 */
	IProject getProject();

	/**
	 * Represents the visibility of this instance of EA.
	 */
	boolean isVisible();

	/**
	 * Sets the visibility of this instance of EA.
	 */
	void setVisible(boolean value);
}
