package com.syvilia.bridges.ea.core.internal.jdbc.template;

/**
 * Marks the wizards that write an MSSQL configuration file of an EA model.
 */
public interface MssqlConfigurationFileTemplate {
}
