package org.almevan.commons.jdbcconfiguration.database;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.configuration.DatabaseConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each value read from the database per key. Writes through this instance drop that key, but
 * rows changed elsewhere stay stale until clearCache().
 */
public class CachingDatabaseConfiguration extends DatabaseConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(CachingDatabaseConfiguration.class);
	private ConcurrentMap<String, Object> databaseConfigurationCache = new ConcurrentHashMap<>();

	public CachingDatabaseConfiguration(
			DataSource datasource, String table, 
			String nameColumn, String keyColumn,
			String valueColumn, String name, boolean commits) {
		super(datasource, table, nameColumn, keyColumn, valueColumn, name, commits);
	}

	@Override
	public Object getProperty(String key) {
		// Get and put are not one atomic step, so two readers may both query the database for
		// the same key; the later put wins. The value read is returned, even if another thread
		// drops the key meanwhile.
		Object property = databaseConfigurationCache.get(key);
		if (property == null) {
			property = super.getProperty(key);
			// the concurrent map cannot hold null values, so missing properties are not cached
			if (property == null) {
				return null;
			}
			databaseConfigurationCache.put(key, property);
		}
		return property;
	}

	@Override
	protected void addPropertyDirect(String key, Object obj) {
		super.addPropertyDirect(key, obj);
		// Removed after the write, so the next read goes back to the database and sees the new
		// value.
		databaseConfigurationCache.remove(key);
	}

	@Override
	public void addProperty(String key, Object value) {
		super.addProperty(key, value);
		databaseConfigurationCache.remove(key);
	}

	@Override
	protected void clearPropertyDirect(String key) {
		super.clearPropertyDirect(key);
		databaseConfigurationCache.remove(key);
	}

	@Override
	public void clear() {
		super.clear();
		databaseConfigurationCache.clear();
	}

	/**
	 * Drops cached values only; nothing stored in the table changes.
	 */
	public void clearCache() {
		databaseConfigurationCache.clear();
	}
}
