/*
 * Creates or finds EA COM objects through a JNA COM Factory and wraps them in the Java Application
 * and Repository wrappers. Every COM call made through this instance runs on one named ComThread
 * with a 30000 ms timeout, and disposeAll releases what that Factory holds. fetchRepository scans
 * the running object table for application instances whose repository connection string equals the
 * requested one. fetchOrCreateRepository chains up to three attempts: fetch a running repository,
 * create a new repository and open the file, and, only for file connection strings, open the file
 * through the desktop shell and poll until fetchRepository finds it.
 */
package com.syvilia.interop.enterprise.architect.jna;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.ComThread;
import com.sun.jna.platform.win32.COM.util.Factory;
import com.sun.jna.platform.win32.COM.util.IRunningObjectTable;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAInterfaceException;
import com.syvilia.interop.enterprise.architect.IApplication;
import com.syvilia.interop.enterprise.architect.IFactory;
import com.syvilia.interop.enterprise.architect.IGuid;
import com.syvilia.interop.enterprise.architect.IRepository;
import com.syvilia.interop.enterprise.architect.jna.internal.Application;
import com.syvilia.interop.enterprise.architect.jna.internal.Guid;
import com.syvilia.interop.enterprise.architect.jna.internal.Repository;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEA_App;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComEA_Repository;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIApplication;
import com.syvilia.interop.enterprise.architect.jna.internal.comInterface.ComIRepository;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implementation of a Wrap for the EA.Factory to instantiate Enterprise
 * Architect Objects.
 * 
 */
public class FactoryRealisation implements IFactory {
	/**
	 * Used only to name the object in exception messages; the COM class itself is chosen through
	 * ComEA_App.
	 */
	private static final String COM_OBJECT_NAME = "EA.App";
	/**
	 * name of the thread used for com calls
	 */
	private final String COM_THREAD_NAME = "EA.App COM Calls";

	/**
	 * time out for com calls
	 */
	private final int TIMEOUT_FOR_COM_CALLS = 30000;

	/**
	 * a com factory manages the accesses to a com object.
	 */
	private final Factory comFactory;

	public FactoryRealisation() {
		// Every COM object created or fetched by this instance is bound to this single ComThread,
		// and its 30000 ms timeout also bounds the polling loop in createRepositoryViaOS.
		this.comFactory = new Factory(new ComThread(COM_THREAD_NAME,
				TIMEOUT_FOR_COM_CALLS, new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						// exceptions of the COM thread are ignored
					}
				}));
	}

	public void disposeAll() {
		// Releases the COM objects tracked by comFactory, which include those behind the wrappers
		// this instance has returned.
		comFactory.disposeAll();
	}

	public IGuid createGuid(String value) {
		return new Guid(value);
	}

	/**
	 * With checkIsValid false, Guid rejects only null or empty values and skips the brace pattern
	 * check.
	 */
	public IGuid createGuid(String value, boolean checkIsValid) {
		return new Guid(value, checkIsValid);
	}

	public IApplication createApplication() throws EAInterfaceException {
		try {
			// A new COM instance is started, and queryInterface then yields the interface that the
			// Application wrapper needs.
			ComEA_App obj = comFactory
					.createObject(ComEA_App.class);
			ComIApplication proxy = obj
					.queryInterface(ComIApplication.class);
			IApplication result = new Application(proxy);
			try {
				// Add-ins are loaded through the new application's repository before the wrapper
				// is returned; a COMException here still returns the application.
				proxy.getRepository().LoadAddins();
			} catch (COMException e) {
				// errors from LoadAddins() are ignored
			}

			return result;
		} catch (Exception ex) {
			throw new EAInterfaceException("Unable to create instance of "
					+ COM_OBJECT_NAME, ex);
		}
	}

	public IApplication fetchApplication() throws EAInterfaceException {
		try {
			// Attaches to an instance that is already running instead of starting one, and loads
			// no add-ins.
			ComEA_App obj = comFactory
					.fetchObject(ComEA_App.class);
			ComIApplication proxy = obj
					.queryInterface(ComIApplication.class);
			return new Application(proxy);
		} catch (Exception ex) {
			throw new EAInterfaceException("Unable to fetch instance of "
					+ COM_OBJECT_NAME, ex);
		}
	}

	public IRepository createRepository() throws EAInterfaceException {
		// Declared outside the first try so the add-in and application checks below can use the
		// created repository.
		IRepository rep = null;
		
		try {
			ComEA_Repository obj = comFactory
					.createObject(ComEA_Repository.class);
			ComIRepository proxy = obj
					.queryInterface(ComIRepository.class);
			rep = new Repository(proxy);
		} catch (Exception ex) {
			throw new EAInterfaceException("Unable to create instance of "
					+ "EA.Repository", ex);
		}
		
		try {
			// Only a COMException is swallowed here; other runtime exceptions reach the caller
			// unwrapped.
			rep.loadAddins();
		} catch (COMException e) {
			// errors from loadAddins() are ignored
		}

		// without an application object the repository is not usable
		IApplication app = rep.getApplication();
		if (app == null) {
			throw new EAInterfaceException(
					"EA.App (Application) object not created, created "
					+ "Repository would be unstable");
		}

		return rep;
	}

	public IRepository fetchRepository(String connectionString)
			throws EAInterfaceException {
		return fetchRepository(new EAConnectionString(connectionString));
	}

	public IRepository fetchRepository(EAConnectionString connectionString)
			throws EAInterfaceException {

		// Get the running object table
		IRunningObjectTable rot = comFactory.getRunningObjectTable();

		// Every running object that exposes ComIApplication is a candidate; an empty list fails at
		// once with a message distinct from the no-match case.
		List<ComIApplication> activeEAs = rot.getActiveObjectsByInterface(ComIApplication.class);

		if (activeEAs.isEmpty())
			throw new EAInterfaceException("No running instance of "
					+ "Enterprise Architect can be found");

		// Instances are tried in list order and the first whose connection string matches wins; an
		// instance that throws at any step is skipped.
		for (ComIApplication comApp : activeEAs) {
			try {
				ComIRepository proxy = comApp.getRepository();
				IRepository rep = new Repository(proxy);

				String conStr = rep.getConnectionString();

				// EAConnectionString.equals is given the raw String, so its rules decide what
				// counts as a match.
				boolean found = connectionString.equals(conStr);

				if (!found)
					continue;

				return rep;
			} catch (Exception e) {
				// ignore and continue
			}
		}

		throw new EAInterfaceException("No Repository '" + connectionString + "' found in a running instance of " + COM_OBJECT_NAME);
	}

	public IRepository fetchOrCreateRepository(String connectionString) throws EAInterfaceException {

		return fetchOrCreateRepository(new EAConnectionString(connectionString));

	}

	public IRepository fetchOrCreateRepository(EAConnectionString connectionString) throws EAInterfaceException {

		// A failed fetch, for any reason including no running instance, falls through to creation.
		try {
			return fetchRepository(connectionString);
		} catch (EAInterfaceException e) {
			// Repository not open
		}

		EAInterfaceException createException;
		try {
			IRepository rep = createRepository();
			// The new repository opens the connection string as a file; on failure the exception
			// is kept as the cause for the non-file error below.
			rep.openFile(connectionString.getConnectionString());

			return rep;
		} catch (EAInterfaceException e) {
			createException = e;
		}

		// no file, then we cannot attempt to open this
		if (!connectionString.isFile()) {
			throw new EAInterfaceException("Cannot fetch or create an EA Repository " + "for: " + connectionString, createException);
		}

		try {
			// For a file, the OS shell opens it with its associated program, and this method waits
			// for that program to register; createException is not passed on in this branch.
			return createRepositoryViaOS(connectionString.getConnectionString());
		} catch (Exception e) {
			throw new EAInterfaceException("Cannot open EA Repository: " + connectionString, e);
		}
	}

	/**
	 * try to open the path with the operating system and wait for fetching the
	 * repository
	 * 
	 * @throws InterruptedException
	 */
	private IRepository createRepositoryViaOS(String filePath) throws IOException, InterruptedException, EAInterfaceException {

		File file = new File(filePath);

		// Desktop.open hands the file to the OS default handler and returns without waiting for
		// the program to start.
		Desktop.getDesktop().open(file);

		long startTime = System.currentTimeMillis();

		// With a 30000 ms limit and 6000 ms sleeps, the loop makes about five fetch attempts, at
		// roughly 6, 12, 18, 24 and 30 seconds; a fetch started just before the limit may finish
		// after it.
		while (System.currentTimeMillis() - startTime < TIMEOUT_FOR_COM_CALLS) {
			Thread.sleep(6000);

			try {
				return fetchRepository(filePath);
			} catch (EAInterfaceException e) {
				// nothing to do - we just failed
			}

		}

		throw new EAInterfaceException("Timeout waiting for EA to start with " + filePath);
	}
}
