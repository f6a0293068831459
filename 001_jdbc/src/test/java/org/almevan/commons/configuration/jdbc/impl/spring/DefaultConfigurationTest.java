/*
 * Tests that starting a Spring context from a server name, an application name and a deployment
 * environment gives a DefaultConfiguration that reads the app_config table of an in-memory H2
 * database. The tests also check that the environment becomes an active profile, that a JNDI-bound
 * mail session becomes a bean, and that the context is published through SpringApplicationContext.
 * Each test gets a fresh empty naming context, and start always runs the same steps in the same
 * order. Blank names must stop the context, with a ConfigurationException as the root cause.
 */
package org.almevan.commons.configuration.jdbc.impl.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Session;
import javax.sql.DataSource;

import org.almevan.commons.jdbcconfiguration.ConfigurationException;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedDatabaseConfigurationFactory;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConfiguration;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConstants;
import org.almevan.commons.jdbcconfiguration.spring.support.SpringApplicationContext;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class DefaultConfigurationTest {

	private SimpleNamingContextBuilder jndi;

	/**
	 * Fills in the abstract configuration's hooks: where the configuration rows live, which object
	 * wraps them, and how the factory maps the table's columns.
	 */
	@Configuration
	static class ShopConfiguration extends AbstractDefaultConfigConfiguration<DefaultConfiguration> {

		@Bean(name = CONFIGURATIONS_DATASOURCE_NAME)
		public DataSource configurationsDataSource() {
			// generateUniqueName(true) gives every started context its own H2 database with its
			// own copy of the configuration.sql rows, so contexts started one after another share
			// no data.
			return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2).addScript("configuration.sql").build();
		}

		@Override
		protected DataSource getDataSource() {
			// In a @Configuration class, Spring proxies calls to @Bean methods, so this returns
			// the singleton database rather than building a second one.
			return configurationsDataSource();
		}

		@Override
		protected DefaultConfiguration getConfigurationInstance(Environment env, ExtendedCompositeConfiguration compositeConfiguration) {
			return new DefaultConfiguration(env, compositeConfiguration);
		}

		@Override
		protected ExtendedDatabaseConfigurationFactory databaseConfigurationFactory(DataSource dataSource, Environment env) {
			// Both names come from the environment that start fills, so start("web1", "shop")
			// makes the factory read the shop rows of server web1, with rows marked "defaults" as
			// the other source.
			ExtendedDatabaseConfigurationFactory factory = new ExtendedDatabaseConfigurationFactory(
					dataSource, env.getProperty(DefaultConstants.SERVER_NAME), env.getProperty(DefaultConstants.APPLICATION_NAME));
			factory.setTable("app_config");
			factory.setNameColumn("app_name");
			factory.setKeyColumn("config_key");
			factory.setValueColumn("config_value");
			factory.setDefaultsIdentifier("defaults");
			return factory;
		}
	}

	/**
	 * The environment must be set before the initializer runs and before refresh, because both
	 * read these properties. Beans are created in refresh, so a ConfigurationException reaches the
	 * caller wrapped in a BeanCreationException. The caller must close the returned context.
	 */
	private static AnnotationConfigApplicationContext start(String serverName, String applicationName) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.setEnvironment(new MockEnvironment()
				.withProperty(DefaultConstants.ENVIRONMENT, "DEVEL")
				.withProperty(DefaultConstants.SERVER_NAME, serverName)
				.withProperty(DefaultConstants.APPLICATION_NAME, applicationName));
		new DefaultConfigurationContextInitializer().initialize(ctx);
		ctx.register(ShopConfiguration.class);
		ctx.refresh();
		return ctx;
	}

	@Before
	public void emptyJndi() throws Exception {
		// A new, empty, activated naming context for each test keeps the session bound in one test
		// out of the next.
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
	}

	@Test
	public void contextStartGivesConfigurationProfileMailSessionAndContext() {
		Session session = Session.getInstance(new Properties());
		// Bound before start so the context finds it during refresh; assertSame below checks that
		// the bean is this very instance.
		jndi.bind("java:comp/env/mail/Session", session);
		try (AnnotationConfigApplicationContext ctx = start("web1", "shop")) {
			DefaultConfiguration configuration = ctx.getBean(
					AbstractDefaultConfigConfiguration.CONFIGURATION_BEAN_NAME, DefaultConfiguration.class);
			assertEquals("web1", configuration.getServerName());
			assertEquals("shop", configuration.getApplicationName());
			// smtp.web1 is the server-specific row for web1, which shows the server part of the
			// lookup is used.
			assertEquals("smtp.web1", configuration.getConfig().getString("mail.host"));

			assertTrue(Arrays.asList(ctx.getEnvironment().getActiveProfiles()).contains("DEVEL"));
			assertSame(session, ctx.getBean("mailSession"));
			assertSame(ctx, SpringApplicationContext.getApplicationContext());
		}
	}

	@Test
	public void startsWithoutMailSessionButNotWithoutNames() {
		// Nothing is bound here, because emptyJndi left the naming context empty, so the context
		// must still start and simply lack the bean.
		try (AnnotationConfigApplicationContext ctx = start("web1", "shop")) {
			assertFalse(ctx.containsBean("mailSession"));
		}
		// Two cases: an empty server name, and an application name made only of a space. Both
		// count as blank.
		for (String[] names : new String[][] { { "", "shop" }, { "web1", " " } }) {
			try {
				start(names[0], names[1]);
				fail("started with " + Arrays.toString(names));
			} catch (BeanCreationException e) {
				// getMostSpecificCause unwraps nested causes down to the root, which must be the
				// library's ConfigurationException.
				assertTrue(e.getMostSpecificCause() instanceof ConfigurationException);
			}
		}
	}
}
