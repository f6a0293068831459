/*
 * Logs configuration change events and error events as they are received. Commons Configuration
 * reports each change twice, before and after it happens. For add, clear-property and clear
 * events, only the after-update notice is logged at info. A set event logs at debug before the
 * change and at info after it. Read events log at debug in both phases, and any other type is
 * logged as a warning.
 */
package org.almevan.commons.jdbcconfiguration.database;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedDatabaseConfigurationListener implements ConfigurationListener, ConfigurationErrorListener {

	private static final Logger logger = LoggerFactory.getLogger(ExtendedDatabaseConfigurationListener.class);


	public void configurationError(ConfigurationErrorEvent event) {
		logger.error("Configuration error for property [{}] with eventType [{}].", event.getPropertyName(), event.getType());
	}

	public void configurationChanged(ConfigurationEvent event) {
		// Any other event id is logged as a warning.
		switch (event.getType()) {
		case AbstractConfiguration.EVENT_ADD_PROPERTY:
			// Skipping the before-update notice avoids logging the same addition twice.
			if(!event.isBeforeUpdate()) {
				if(logger.isInfoEnabled()) logger.info("Property [{}]=[{}] added to configuration.", event.getPropertyName(), event.getPropertyValue());
			}
			break;
		case AbstractConfiguration.EVENT_CLEAR_PROPERTY:
			if(!event.isBeforeUpdate()) {
				if(logger.isInfoEnabled()) logger.info("Property [{}] has been cleared", event.getPropertyName());
			}
			break;
		case AbstractConfiguration.EVENT_SET_PROPERTY:
			if (!event.isBeforeUpdate()) {
				if(logger.isInfoEnabled()) logger.info("Property [{}] set to new value [{}].", event.getPropertyName(), event.getPropertyValue());
			}
			else {
				if(logger.isDebugEnabled()) logger.debug("Going to set property [{}] to new value [{}].", event.getPropertyName(), event.getPropertyValue());
			}
			break;
		case AbstractConfiguration.EVENT_CLEAR:
			if(!event.isBeforeUpdate()) {
				if(logger.isInfoEnabled()) logger.info("Configuration has been cleared");
			}
			break;
		// Unlike the cases above, no phase check is made, so both notices of a read are logged.
		case AbstractConfiguration.EVENT_READ_PROPERTY:
			if(logger.isDebugEnabled()) logger.debug("Property [{}] with value [{}] has been read.", event.getPropertyName(), event.getPropertyValue());
			break;
		default:
			if(logger.isWarnEnabled()) logger.warn("Unknown ConfigurationChange Event with type-id [{}]", event.getType());
		}

	}
}
