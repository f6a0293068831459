/*
 * Builds an ExtendedCompositeConfiguration from two CachingDatabaseConfiguration instances over
 * the same table and rows. Each instance is narrowed to a key prefix: one uses the server name and
 * the other uses the defaults identifier. The data source, server name and application name are
 * fixed at construction. The table, column names and defaults identifier come from setters and
 * have to be set before buildConfiguration is called. The composite and each database
 * configuration get their own logging listener.
 */
package org.almevan.commons.jdbcconfiguration.database;

import javax.sql.DataSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.event.EventSource;

/**
 * A standardized configuration factory to create database configurations consisting of
 * two configuration areas, looked up in this order
 * <ol>
 * <li>server-specific</li>
 * <li>defaults (identified by the DefaultsIdentifier)</li>
 * </ol>
 *
 */
public class ExtendedDatabaseConfigurationFactory {

	
	/**
	 * These stay null until their setters run, and buildConfiguration passes them on unchecked.
	 */
	private String table;
	private String nameColumn;
	private String keyColumn;
	private String valueColumn;
	private String defaultsIdentifier;
	private final DataSource dataSource;
	private final String serverName;
	private final String applicationName;
	
	public ExtendedDatabaseConfigurationFactory(DataSource dataSource, String serverName, String applicationName) {
		this.dataSource = dataSource;
		this.serverName = serverName;
		this.applicationName = applicationName;
	}
	
	public ExtendedCompositeConfiguration buildConfiguration() {
		
		Configuration serverConfiguration = buildDatabaseConfiguration(getServerName());
		Configuration defaultConfiguration = buildDatabaseConfiguration(getDefaultsIdentifier());
		
		
		ExtendedCompositeConfiguration config = new ExtendedCompositeConfiguration();
		addListeners(config);
		
		// CompositeConfiguration answers from the first added part that holds a key, so adding
		// server before defaults lets a server value override a default for the same key.
		config.setServerConfiguration(serverConfiguration);
		config.setDefaultConfiguration(defaultConfiguration);
		
		return config;
	}
	
	
	private Configuration buildDatabaseConfiguration(String subset) {
		// The application name is the value matched in the name column, so both parts read the
		// same application's rows; false leaves commits to the data source.
		CachingDatabaseConfiguration config = new CachingDatabaseConfiguration(
				getDataSource(),
				getTable(),
				getNameColumn(),
				getKeyColumn(),
				getValueColumn(),
				getApplicationName(), false);
		
		addListeners(config);
		
		// The listeners stay on the parent, and a subset view maps key "x" to "prefix.x": with
		// server name "srv1", key "db.url" reads "srv1.db.url".
		return config.subset(subset);
	}
	
	/**
	 * Each call makes a new listener, registered for both change and error events.
	 */
	private void addListeners(EventSource config) {
		ExtendedDatabaseConfigurationListener listener = new ExtendedDatabaseConfigurationListener();
		config.addConfigurationListener(listener);
		config.addErrorListener(listener);
	}
	
	private DataSource getDataSource() {
		return dataSource;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getNameColumn() {
		return nameColumn;
	}

	public void setNameColumn(String nameColumn) {
		this.nameColumn = nameColumn;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public String getValueColumn() {
		return valueColumn;
	}

	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}

	public String getDefaultsIdentifier() {
		return defaultsIdentifier;
	}

	public void setDefaultsIdentifier(String defaultsIdentifier) {
		this.defaultsIdentifier = defaultsIdentifier;
	}

	public String getServerName() {
		return serverName;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
