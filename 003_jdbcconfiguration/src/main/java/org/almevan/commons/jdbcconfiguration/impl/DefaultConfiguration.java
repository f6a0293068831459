/*
 * Binds the abstract configuration to the DefaultEnvironment stages, resolving the stage from the
 * Spring environment. Each call to the hook resolves again; only getDeploymentEnvironment caches
 * the result.
 */
package org.almevan.commons.jdbcconfiguration.impl;

import org.almevan.commons.jdbcconfiguration.AbstractConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.springframework.core.env.Environment;

public class DefaultConfiguration extends AbstractConfiguration<DefaultEnvironment> {

	public DefaultConfiguration(
			Environment environment,
			ExtendedCompositeConfiguration databaseConfiguration) {
		super(environment, databaseConfiguration);
	}

	@Override
	public DefaultEnvironment resolveConfigurationEnvironment() {
		return DefaultEnvironment.resolveEnvironment(getEnvironment());
	}
}
