/*
 * Holds shared string keys; ENVIRONMENT is the property DefaultEnvironment reads to choose the
 * deployment stage.
 */
package org.almevan.commons.jdbcconfiguration.impl;

public abstract class DefaultConstants {

	public static final String MAIL_SESSION = "mail/Session";
	
	/** Valid values are DEVEL, TEST and PROD */
	public static final String ENVIRONMENT = "config.environment";	
	public static final String SERVER_NAME = "config.serverName";
	public static final String APPLICATION_NAME = "config.applicationName";
	
}
