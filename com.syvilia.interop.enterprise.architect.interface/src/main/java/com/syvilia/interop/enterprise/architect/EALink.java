package com.syvilia.interop.enterprise.architect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A collection of static helper methods for EA link management.
 */
public class EALink {
	/**
	 * The exception message thrown by this class when a call to the EA
	 * interface fails
	 */
	private static final String EA_COMMUNICATION_ERROR = "An error occurred during communication with EA";

	/**
	 * Returns the repository for a given Connection String. Optional parameter
	 * decides if EA should be started or not if it is not yet present
	 * 
	 * @param connectionString
	 *            The connection string of the repository which shall be
	 *            returned
	 * @param openEAIfNotYetOpen
	 *            If set to true an additional EA instance is created or an
	 *            existing EA instance reused. If an existing EA instance
	 *            contains the repository it is reused; however <code>null</code> is
	 *            returned otherwise.
	 * @return The (newly instantiated) open instance of an EA process
	 */
	private static IRepository getRepository(String connectionString,
			boolean openEAIfNotYetOpen) {
		final FactoryReference fac = new FactoryReference();
		// Backslashes become forward slashes before the path is matched against running instances.
		String osPath = connectionString.replaceAll("\\\\", "/");
		try {
			// Running EA instances are searched first; a new one is started only when
			// openEAIfNotYetOpen is true, otherwise null is returned.
			return fac.fetchRepository(osPath);
		} catch (EAInterfaceException e1) {
			if (openEAIfNotYetOpen) {
				try {
					return fac.fetchOrCreateRepository(osPath);
				} catch (EAInterfaceException e) {
					throw new RuntimeException("Could not create EA instance",
							e);
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Synchronizes the given stereotypes with the given profile
	 * 
	 * @param osPath
	 *            The path of a EA repository file
	 * @param profile
	 *            The profile from which the stereotypes are sync'ed
	 * @param stereotypes
	 *            A list of stereotype names which should be synced
	 */
	public static void syncStereotypes(String osPath,
			String profile, Collection<String> stereotypes) {
		try {
			// A failure to start EA surfaces as a RuntimeException wrapped again with
			// EA_COMMUNICATION_ERROR.
			IRepository rep = getRepository(osPath, true);
			for (String stereotype : stereotypes) {
				rep.synchProfile(profile, stereotype);
			}
		} catch (Throwable ex) {
			throw new RuntimeException(EA_COMMUNICATION_ERROR, ex);
		}
	}

	/**
	 * Closes the EA instance which opened the EA file with the given
	 * {@code osPath}
	 * 
	 * @param osPath
	 *            The path of a EA repository file
	 */
	public static void closeEA(String osPath) {
		try {
			// EA is not started just to close it; cleanupCall runs in every case, also when
			// closeFile fails or no instance holds the file.
			IRepository rep = getRepository(osPath, false);
			if (rep != null) {
				try {
					rep.closeFile();
				} catch (Throwable ex) {
					throw new RuntimeException(EA_COMMUNICATION_ERROR, ex);
				}
			}
		} finally {
			cleanupCall();
		}
	}

	/**
	 * Opens an EA instance showing the EA file referenced by {@code osPath}
	 * 
	 * @param osPath
	 *            The path of a EA repository file
	 */
	public static void showEA(String osPath) {
		try {
			IRepository rep = getRepository(osPath, true);
			showEAWindow(rep);
		} catch (Throwable ex) {
			throw new RuntimeException(EA_COMMUNICATION_ERROR, ex);
		}
	}

	/**
	 * Returns the Guids of the elements which are selected in the EA project
	 * view of the already open EA instance working on a EA repository file
	 * referenced by {@code osPath}, or <code>null</code> if no such instance
	 * is open
	 * 
	 * @param osPath
	 *            The path of a EA repository file
	 */
	public static Collection<String> getSelectedElementGuidInProjectView(
			String osPath) {
		try {
			// null means no open instance holds the file; an empty collection means one does but
			// nothing is selected.
			IRepository rep = getRepository(osPath, false);
			if (rep == null) {
				return null;
			}
			return getSelectedElementGuids(rep);
		} catch (Throwable ex) {
			throw new RuntimeException(EA_COMMUNICATION_ERROR, ex);
		}
	}

	/**
	 * Marks an element, connector, attribute, operation or package in the
	 * appropriate EA project view
	 * 
	 * @param osPath
	 *            The path of a EA repository file
	 * @param guid
	 *            The guid of the object to show
	 * @param type
	 *            The data type of the object. If <code>null</code>, then the
	 *            repository determines the type itself
	 * @return <code>true</code> if the item was found, <code>false</code>
	 *         otherwise
	 * @throws IllegalArgumentException
	 *             the guid was <code>null</code>, empty or invalid
	 */
	public static boolean showElementInEAProjectView(String osPath,
			String guid, EAObjectType type) {
		// Checked before any EA call, so an empty guid never starts EA.
		if (guid == null || guid.isEmpty()) {
			throw new IllegalArgumentException(
					"GUID must not be null or empty");
		}

		try {
			IRepository rep = getRepository(osPath, true);
			FactoryReference fac = new FactoryReference();
			IGuid guidObject;
			try {
				guidObject = fac.createGuid(guid);
			} catch (Exception ex) {
				// Mapped to IllegalArgumentException so the handler below passes it through
				// unwrapped.
				throw new IllegalArgumentException("Invalid Guid: " + guid, ex);
			}

			IUnkownRepositoryObject object = getObjectByGuid(rep, guidObject,
					type);
			if (object != null) {
				// show ea-window to update project-tree-view
				showEAWindow(rep);

				rep.showInProjectView(object);
				return true;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(EA_COMMUNICATION_ERROR, ex);
		}
		// Reached when no object of the requested type has this guid.
		return false;
	}

	/**
	 * Disposes all EA instances fetched by the factory.
	 */
	private static void cleanupCall() {
		try {
			FactoryReference fac = new FactoryReference();
			// Failures are swallowed so an exception from closeEA is not replaced by one thrown in
			// its finally block.
			fac.disposeAll();
		} catch (Exception ex) {
			// discard exception
		}
	}

	/**
	 * Returns the guids of the selected elements of the given
	 * {@link IRepository}
	 */
	private static Collection<String> getSelectedElementGuids(IRepository rep) {
		List<? extends IIdentifiableRepositoryObject> selectedElements = rep
				.getTreeSelectedElements();
		// Fallback order: multi-selection, then the single selected object, then the selected
		// package, then an empty list.
		if (selectedElements != null && selectedElements.size() > 0) {
			ArrayList<String> guids = new ArrayList<String>();
			for (IIdentifiableRepositoryObject object : selectedElements) {
				// Null entries are skipped; a non-empty selection of only null entries yields an
				// empty list without trying the fallbacks.
				String currentGuid = object == null ? null : object.getGuid()
						.asString();
				if (currentGuid != null) {
					guids.add(currentGuid);
				}
			}
			return guids;
		}

		try {
			IIdentifiableRepositoryObject selectedObject = rep
					.getTreeSelectedObject();
			if (selectedObject != null) {
				IGuid selectedObjectGuid = selectedObject.getGuid();
				return Collections.singletonList(selectedObjectGuid
						.asString());
			}
		} catch (EAInterfaceException e) {
			// fall back to the selected package
		}

		IPackage selectedPackage = rep.getTreeSelectedPackage();
		if (selectedPackage != null) {
			return Collections.singletonList(selectedPackage.getGuid()
					.asString());
		}

		return Collections.emptyList();
	}

	/**
	 * Brings the EA instance of the specified repository to the front.
	 * 
	 * @param repository
	 *            An open file to show in the EA instance.
	 */
	private static void showEAWindow(IRepository repository) {
		repository.bringToFront();
	}

	/**
	 * Retrieves an object from the repository, using getPackageByGuid(),
	 * getElementByGuid(), getMethodByGuid(), getAttributeByGuid() or
	 * getConnectorByGuid() depending on the given type.
	 */
	private static IIdentifiableRepositoryObject getObjectByGuid(
			IRepository rep, IGuid guid, EAObjectType type) {
		// A null type lets the repository find the object by guid alone.
		if (type == null) {
			return rep.getObjectByGuid(guid);
		}
		switch (type) {
		case PACKAGE:
			return rep.getPackageByGuid(guid);
		case ELEMENT:
			return rep.getElementByGuid(guid);
		case OPERATION:
			return rep.getMethodByGuid(guid);
		case ATTRIBUTE:
			return rep.getAttributeByGuid(guid);
		case CONNECTOR:
			return rep.getConnectorByGuid(guid);
		default:
			// Reached only by an enum constant added without a case here;
			// showElementInEAProjectView then returns false.
			return null;
		}
	}

	/**
	 * The type of model objects in the EA repository.
	 */
	public enum EAObjectType {
		PACKAGE, ELEMENT, OPERATION, ATTRIBUTE, CONNECTOR;
	}
}
