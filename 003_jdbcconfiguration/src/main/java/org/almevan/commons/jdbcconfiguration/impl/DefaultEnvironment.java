/*
 * Lists the deployment stages and maps the config.environment property onto one of them. When the
 * property is absent, blank or not an exact constant name, it logs and throws a
 * ConfigurationException whose message lists DEVEL, TEST and PROD.
 */
package org.almevan.commons.jdbcconfiguration.impl;

import org.almevan.commons.jdbcconfiguration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public enum DefaultEnvironment {

	DEVEL, TEST, PROD;
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultEnvironment.class);
	
	public static DefaultEnvironment resolveEnvironment(Environment env) {
		
		String environment = env.getProperty(DefaultConstants.ENVIRONMENT);
		
		// hasText is false for null, empty and whitespace-only strings, so all three take this
		// branch.
		if (!StringUtils.hasText(environment)) {
			String msg = String.format(
					"No deployment environment. Please specify one of the following environments: %s", 
					org.apache.commons.lang.StringUtils.join(values(), ", "));
			logger.error(msg);
			throw new ConfigurationException(msg);
		}
		
		try {
			// valueOf matches names exactly and case-sensitively: "PROD" works, but "prod" or "
			// PROD" throw IllegalArgumentException, which is wrapped below with the cause kept.
			return valueOf(environment);
		}
		catch (Exception e) {
			String msg = String.format(
					"Illegal deployment environment found [%s]. Please specify one of the following environments: %s", 
					environment, 
					org.apache.commons.lang.StringUtils.join(values(), ", "));
			logger.error(msg);
			throw new ConfigurationException(msg, e);
		}
	}
}
