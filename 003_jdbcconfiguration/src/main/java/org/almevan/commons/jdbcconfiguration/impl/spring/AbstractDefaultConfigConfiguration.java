/*
 * Builds two Spring beans for a database-backed configuration. First comes a composite
 * configuration, made by a subclass-supplied factory over a subclass-supplied DataSource. Then
 * comes a typed configuration object that a subclass creates around that composite. Because
 * configuration() takes the composite bean as a parameter, Spring creates the composite first.
 * Both the server and application names come from Environment properties and must be non-blank,
 * otherwise startup fails with ConfigurationException.
 */
package org.almevan.commons.jdbcconfiguration.impl.spring;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.almevan.commons.jdbcconfiguration.ConfigurationException;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedDatabaseConfigurationFactory;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public abstract class AbstractDefaultConfigConfiguration<T extends DefaultConfiguration> {

	public static final String CONFIGURATIONS_DATASOURCE_NAME = "configurationsDataSource";

	@Bean(name="compositeDatabaseConfiguration")
	@Inject
	public ExtendedCompositeConfiguration compositeDatabaseConfiguration(Environment env) {
		DataSource dataSource = getDataSource();
		ExtendedDatabaseConfigurationFactory factory = databaseConfigurationFactory(dataSource, env);
		return factory.buildConfiguration();
	}

	@Bean(name="configuration")
	@Inject
	public T configuration(Environment env, ExtendedCompositeConfiguration compositeDatabaseConfiguration) {
		// The subclass builds the instance, and the names are set afterwards, so any values it
		// gives them are overwritten.
		T configuration = getConfigurationInstance(env, compositeDatabaseConfiguration);
		configuration.setServerName(resolveServerName(env));
		configuration.setApplicationName(resolveApplicationName(env));
		return configuration;
	}

	protected String resolveServerName(final Environment env) {
		final String name = env.getProperty("config.serverName");
		// isBlank rejects null, empty and whitespace-only values, so a property set to "  " fails
		// here just like a missing one.
		if (StringUtils.isBlank(name)) {
			final String msg = String.format("Please specify a servername (Parameter [%s])", "config.serverName");
			throw new ConfigurationException(msg);
		}
		return name;
	}

	protected String resolveApplicationName(final Environment env) {
		final String name = env.getProperty("config.applicationName");
		if (StringUtils.isBlank(name)) {
			String msg = String.format("Please specify a applicationname (Parameter [%s])", "config.applicationName");
			throw new ConfigurationException(msg);
		}
		return name;
	}

	/**
	 * Called each time the compositeDatabaseConfiguration bean is created, and the returned
	 * DataSource goes straight into databaseConfigurationFactory.
	 */
	protected abstract DataSource getDataSource();
	protected abstract T getConfigurationInstance(Environment env, ExtendedCompositeConfiguration compositeConfiguration);
	protected abstract ExtendedDatabaseConfigurationFactory databaseConfigurationFactory(final DataSource dataSource, final Environment env);
}
