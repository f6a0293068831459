/*
 * Holds the Spring environment and the composite database configuration given at construction,
 * along with server and application names that callers set afterwards. The deployment environment
 * is worked out lazily: the first call to getDeploymentEnvironment asks the subclass hook and
 * keeps the result for later calls.
 */
package org.almevan.commons.jdbcconfiguration;

import javax.inject.Inject;

import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.springframework.core.env.Environment;

public abstract class AbstractConfiguration<T> {
	
	private final Environment env;
	private final ExtendedCompositeConfiguration databaseConfiguration;
	
	private T deploymentEnvironment;
	private String serverName;
	private String applicationName;
	
	@Inject
	public AbstractConfiguration(
			Environment environment,
			ExtendedCompositeConfiguration databaseConfiguration) {
		this.env = environment;
		this.databaseConfiguration = databaseConfiguration;
	}
	
	public T getDeploymentEnvironment() {
		// Null means "not resolved yet", so if the hook returns null it is called again on every
		// later request instead of being cached.
		if (deploymentEnvironment == null)
			deploymentEnvironment = resolveConfigurationEnvironment();
		
		return deploymentEnvironment;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
	
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	public ExtendedCompositeConfiguration getConfig() {
		return databaseConfiguration;
	}
	
	protected Environment getEnvironment() {
		return env;
	}
	
	protected abstract T resolveConfigurationEnvironment();
	
}
