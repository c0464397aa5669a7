package com.syvilia.interop.enterprise.architect;

/**
 * A factory through which the lifecycle of EA objects is controlled.
 */
public interface IFactory {

	/**
	 * Disposes all EA instances which were fetched by this factory.
	 */
	void disposeAll();

	/**
	 * Creates a new {@link IGuid} object.
	 * 
	 * @param value
	 *            The string representation of the guid to return (i.e:
	 *            "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}")
	 * @return Returns an instance of an {@link IGuid} implementation.
	 */
	IGuid createGuid(String value);

	/**
	 * Creates a new {@link IGuid} object.
	 * 
	 * @param value
	 *            The string representation of the guid to return (i.e:
	 *            "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}")
	 * @param checkIsValid
	 *            Indicates whether the given value shall be checked for
	 *            validity.
	 * @return Returns an instance of an {@link IGuid} implementation.
	 */
	IGuid createGuid(String value, boolean checkIsValid);

	/**
	 * Creates a new instance of the EA application.
	 * 
	 * @return Returns an instance of an {@link IApplication} implementation.
	 */
	@Deprecated
	IApplication createApplication() throws EAInterfaceException;

	/**
	 * Fetches an {@link IApplication} object for the currently running EA
	 * instance.
	 * 
	 * @return Returns an instance of an {@link IApplication} implementation.
	 */
	IApplication fetchApplication() throws EAInterfaceException;

	/**
	 * Creates a new {@link IRepository} instance.
	 * 
	 * @return Returns an instance of an {@link IRepository} implementation.
	 */
	IRepository createRepository() throws EAInterfaceException;

	/**
	 * Fetches an {@link IRepository} object for an already running EA instance
	 * that contains the repository identified by the given connection string.
	 * 
	 * @param connectionString
	 *            A String value that identifies the repository.
	 * @return Returns an instance of an {@link IRepository} implementation.
	 */
	IRepository fetchRepository(String connectionString)
			throws EAInterfaceException;

	/**
	 * Fetches an {@link IRepository} object for an already running EA instance
	 * that contains the repository identified by the given connection string,
	 * or creates a new instance for this purpose.
	 * 
	 * @param connectionString
	 *            A String value that identifies the repository.
	 * @return Returns an instance of an {@link IRepository} implementation.
	 */
	IRepository fetchOrCreateRepository(String connectionString)
			throws EAInterfaceException;

	/**
	 * Fetches an {@link IRepository} object for an already running EA instance
	 * that contains the repository identified by the given connection string
	 * object.
	 * 
	 * @param connectionObject
	 *            A connection-string value object which identifies the
	 *            repository.
	 * @return Returns an instance of an {@link IRepository} implementation.
	 */
	IRepository fetchRepository(EAConnectionString connectionObject)
			throws EAInterfaceException;

	/**
	 * Fetches an {@link IRepository} object for an already running EA instance
	 * that contains the repository identified by the given connection string
	 * object, or creates a new instance for this purpose.
	 * 
	 * @param connectionObject
	 *            A connection-string value object which identifies the
	 *            repository.
	 * @return Returns an instance of an {@link IRepository} implementation.
	 */
	IRepository fetchOrCreateRepository(EAConnectionString connectionObject)
			throws EAInterfaceException;

}
