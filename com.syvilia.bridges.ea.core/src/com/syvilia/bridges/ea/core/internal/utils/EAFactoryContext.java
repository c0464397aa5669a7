package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Context of loading an EA model into a resource: the database and the
 * mapping between the created elements and their EA type, id and GUID.
 */
public class EAFactoryContext {

	public final EAModelDB db;
	public final EAResourceImpl resource;
	public final String contentFactoryId;

	private final Map<EObject, Registration> registrations = new HashMap<>();
	private final Map<String, EObject> byGuid = new HashMap<>();
	private final Map<EAObjectType, Map<Integer, EObject>> byId = new EnumMap<>(EAObjectType.class);

	private static final class Registration {
		final EAObjectType type;
		final int id;
		final String guid;

		Registration(EAObjectType type, int id, String guid) {
			this.type = type;
			this.id = id;
			this.guid = guid;
		}
	}

	public EAFactoryContext(EAResourceImpl resource, EAModelDB db, String contentFactoryId) {
		this.resource = resource;
		this.db = db;
		this.contentFactoryId = contentFactoryId;
	}

	/**
	 * Registers an element created for the EA object of the given type, id
	 * and GUID, and attaches an EA adapter to it.
	 */
	public void register(EObject element, EAObjectType type, int id, String guid) {
		registrations.put(element, new Registration(type, id, guid));
		if (guid != null)
			byGuid.put(guid, element);
		byId.computeIfAbsent(type, t -> new HashMap<>()).put(id, element);
		if (EAAdapterImpl.adapt(element) == null)
			element.eAdapters().add(new EAAdapterImpl(this));
	}

	/** @return the GUID of the element, or {@code null} if it is not registered */
	public String getGuidForElement(EObject element) {
		Registration r = registrations.get(element);
		return r == null ? null : r.guid;
	}

	/** @return the EA type of the element, or {@code null} if it is not registered */
	public EAObjectType getObjectType(EObject element) {
		Registration r = registrations.get(element);
		return r == null ? null : r.type;
	}

	/** @return the id of the element, or {@code null} if it is not registered under that type */
	public Integer getIdFor(EObject element, EAObjectType type) {
		Registration r = registrations.get(element);
		return r == null || r.type != type ? null : r.id;
	}

	/** @return the {@code Object_ID} of the element, or {@code null} */
	public Integer getIdForElement(EObject element) {
		return getIdFor(element, EAObjectType.ELEMENT);
	}

	/** @return the {@code Connector_ID} of the element, or {@code null} */
	public Integer getIdForConnector(EObject element) {
		return getIdFor(element, EAObjectType.CONNECTOR);
	}

	/** @return the element registered with the GUID, or {@code null} */
	public EObject getElementForGuid(String guid) {
		return byGuid.get(guid);
	}

	/** @return the element registered with the type and id, or {@code null} */
	public EObject getElement(EAObjectType type, int id) {
		Map<Integer, EObject> elements = byId.get(type);
		return elements == null ? null : elements.get(id);
	}
}
