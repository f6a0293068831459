/*
 * Builds one Spring bean, named by CONFIGURATION_BEAN_NAME, from a database-backed configuration,
 * with subclasses deciding where the data comes from and which class to create. configuration()
 * first asks the subclass for a DataSource. It passes that DataSource and the environment to the
 * subclass's factory hook, and lets the factory build the composite configuration. It then hands
 * the composite to the subclass to create the instance. Last, it stamps the instance with a server
 * name and an application name, both required environment properties, and a blank value for either
 * stops bean creation with a ConfigurationException.
 */
package org.almevan.commons.configuration.jdbc.impl.spring;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.almevan.commons.configuration.jdbc.spring.support.ApplicationContextProvider;
import org.almevan.commons.jdbcconfiguration.ConfigurationException;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedDatabaseConfigurationFactory;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Configures a configuration instance from JDBC properties
 *
 * @param <T> the type of the configuration class to create
 */
@Configuration
@ComponentScan(basePackageClasses = ApplicationContextProvider.class)
public abstract class AbstractDefaultConfigConfiguration<T extends DefaultConfiguration> {

	public final static String CONFIGURATION_BEAN_NAME = "configuration";
	public final static String CONFIGURATIONS_DATASOURCE_NAME = "configurationsDataSource";

	@Bean(name=CONFIGURATION_BEAN_NAME)
	@Inject
	public T configuration(final Environment env) {
		// The composite is built first because getConfigurationInstance receives it as an
		// argument.
		final ExtendedCompositeConfiguration compositeDatabaseConfiguration = compositeDatabaseConfiguration(env);

		final T configuration = getConfigurationInstance(env, compositeDatabaseConfiguration);

		// The names are set after construction, so getConfigurationInstance sees an instance
		// without them; if either resolver throws, no bean is returned.
		configuration.setServerName(resolveServerName(env));
		configuration.setApplicationName(resolveApplicationName(env));

		return configuration;
	}

	/**
	 * Builds a CompositeConfiguration from a DataSource via JDBC properties
	 * @return the composite configuration built by the factory
	 */
	protected ExtendedCompositeConfiguration compositeDatabaseConfiguration(Environment env) {
		// The subclass hook decides the data source, and the factory gets it together with env; a
		// new factory and composite are built on each call.
		final DataSource dataSource = getDataSource();

		final ExtendedDatabaseConfigurationFactory factory = databaseConfigurationFactory(dataSource, env);
		return factory.buildConfiguration();
	}

	protected String resolveServerName(Environment env) {
		String name = env.getProperty("config.serverName");
	
		// isBlank treats an absent property (null), "" and whitespace such as "  " alike, so each
		// of these throws and names the missing parameter.
		if(StringUtils.isBlank(name)) {
			String msg = String.format("Please specify a servername (Parameter [%s])", "config.serverName");
			throw new ConfigurationException(msg);
		}
	
		return name;
	}

	protected String resolveApplicationName(Environment env) {
		String name = env.getProperty("config.applicationName");
	
		// Same rule as resolveServerName, applied to config.applicationName.
		if(StringUtils.isBlank(name)) {
			String msg = String.format("Please specify a applicationname (Parameter [%s])", "config.applicationName");
			throw new ConfigurationException(msg);
		}
	
		return name;
	}

	/**
	 * configuration() calls these hooks in the order getDataSource, databaseConfigurationFactory,
	 * getConfigurationInstance.
	 */
	protected abstract DataSource getDataSource();
	protected abstract T getConfigurationInstance(Environment env, ExtendedCompositeConfiguration compositeConfiguration);
	protected abstract ExtendedDatabaseConfigurationFactory databaseConfigurationFactory(DataSource dataSource, Environment env);
}
