package com.syvilia.bridges.ea.core.internal.jdbc.template;

/**
 * Marks the pages that edit an MSSQL configuration of an EA model.
 */
public interface MssqlConfigurationConstants {
}
