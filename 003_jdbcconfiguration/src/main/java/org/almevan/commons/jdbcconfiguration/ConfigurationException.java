package org.almevan.commons.jdbcconfiguration;

/**
 * Unchecked, so a missing or illegal setting stops the Spring context from starting.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
