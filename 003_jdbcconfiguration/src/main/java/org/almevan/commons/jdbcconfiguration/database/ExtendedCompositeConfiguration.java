package org.almevan.commons.jdbcconfiguration.database;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension to {@link CompositeConfiguration} with useful methods to get and cache
 * the underlying configuration, but especially to disable 
 * the setProperty-method.<br /><br />
 * 
 * You may <em>only</em> set Properties on the {@link #getServerConfiguration() server-specific}
 * or the {@link #getDefaultConfiguration() default configuration}.<br />
 * Setting properties on the *CompositeConfiguration* would cause
 * all underlying database-configurations to get cleared. 
 *
 */
public class ExtendedCompositeConfiguration extends CompositeConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(ExtendedCompositeConfiguration.class);
	
	private Configuration serverConfiguration;
	private Configuration defaultConfiguration;


	/**
	 * CompositeConfiguration searches its parts in the order added, so setting this before the
	 * default makes server values win. A second call adds another part; the earlier one stays
	 * searched.
	 */
	public void setServerConfiguration(Configuration configuration) {
		this.serverConfiguration = configuration;
		addConfiguration(configuration);
	}
	
	public void setDefaultConfiguration(Configuration configuration) {
		this.defaultConfiguration = configuration;
		addConfiguration(configuration);
	}

	public Configuration getServerConfiguration() {
		return serverConfiguration;
	}

	public Configuration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	/**
	 * The composite stores this in its own in-memory configuration, not in either database part,
	 * so the value is lost on restart.
	 */
	@Override
	public void addProperty(String key, Object value) {
		if(logger.isWarnEnabled()) {
			logger.warn(
					"Adding property with [{}]=[{}] to IN-MEMORY configuration - NOT PERSISTENT!", 
					key, 
					value);
		}
		super.addProperty(key, value);
	}
	
	/**
	 * Disabled, since setting a property on the composite also clears
	 * the values of the underlying database configurations.
	 * 
	 * <strong>You may not set values on this {@link CompositeConfiguration} instance.</strong>
	 */
	@Override
	public void setProperty(String key, Object value) {
		logger.error("Adding properties on the *CompositeConfiguration* is disabled, "
				+ "since it also clears the values of the underlying database configurations");
		throw new NotImplementedException("Adding properties is disabled, "
				+ "since it also clears the values of the underlying database configurations");
	}

	/**
	 * Clears the CachingDatabaseConfiguration under each part, also when the part is a subset of
	 * it, as the factory builds them; any other kind is skipped.
	 */
	public void clearCache() {
		
		clearCache(getDefaultConfiguration());
		clearCache(getServerConfiguration());
	}

	private static void clearCache(Configuration configuration) {
		if (configuration instanceof SubsetConfiguration) {
			configuration = ((SubsetConfiguration)configuration).getParent();
		}
		
		if (configuration instanceof CachingDatabaseConfiguration) {
			((CachingDatabaseConfiguration)configuration).clearCache();
		}
	}
}
