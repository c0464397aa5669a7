package com.syvilia.bridges.ea.core.internal.utils;

/**
 * Kinds of EA objects with their name and database table.
 */
public enum EAObjectType {
	PACKAGE("package", "t_package"),
	ELEMENT("element", "t_object"),
	OPERATION("operation", "t_operation"),
	ATTRIBUTE("attribute", "t_attribute"),
	CONNECTOR("connector", "t_connector");

	/** Name used in URI fragments ({@code <name>_<id>}) and messages. */
	public final String name;
	/** EA database table holding objects of this kind. */
	public final String table;

	private EAObjectType(String name, String table) {
		this.name = name;
		this.table = table;
	}
}
