/*
 * Tests the configuration stack through one context per test, started in startContext for server
 * web1 and application shop, with its own H2 database. The tests cover resolving the deployment
 * environment, the beans registered on startup, and lookup through the composite: server rows
 * first, then the shop defaults. They also cover that only the server part writes rows, caching
 * and clearCache, and the listener's log lines on System.err. A JdbcTemplate on the same data
 * source changes rows behind the configuration, so tests can tell cached values from stored ones.
 * closeContext ends the shared context after each test.
 */
package org.almevan.commons.jdbcconfiguration.impl.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Session;
import javax.sql.DataSource;

import org.almevan.commons.jdbcconfiguration.ConfigurationException;
import org.almevan.commons.jdbcconfiguration.database.CachingDatabaseConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedDatabaseConfigurationFactory;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConfiguration;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConstants;
import org.almevan.commons.jdbcconfiguration.impl.DefaultEnvironment;
import org.almevan.commons.jdbcconfiguration.spring.support.SpringApplicationContext;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.lang.NotImplementedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class DefaultConfigurationTest {

	/**
	 * One instance is both bound in JNDI and compared by identity against the mailSession bean.
	 */
	private final Session session = Session.getInstance(new Properties());
	private SimpleNamingContextBuilder jndi;
	private AnnotationConfigApplicationContext ctx;
	private JdbcTemplate jdbc;
	private ExtendedCompositeConfiguration config;

	@Configuration
	static class ShopConfiguration extends AbstractDefaultConfigConfiguration<DefaultConfiguration> {

		@Bean(name = CONFIGURATIONS_DATASOURCE_NAME)
		public DataSource configurationsDataSource() {
			return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2).addScript("configuration.sql").build();
		}

		@Override
		protected DataSource getDataSource() {
			return configurationsDataSource();
		}

		@Override
		protected DefaultConfiguration getConfigurationInstance(Environment env, ExtendedCompositeConfiguration compositeConfiguration) {
			return new DefaultConfiguration(env, compositeConfiguration);
		}

		@Override
		protected ExtendedDatabaseConfigurationFactory databaseConfigurationFactory(DataSource dataSource, Environment env) {
			// Only the server name is taken from the environment; the application name is always
			// "shop", as set in factory.
			return factory(dataSource, env.getProperty(DefaultConstants.SERVER_NAME), "app_config");
		}
	}

	/**
	 * The table is a parameter so the listener test can point a factory at a table that does not
	 * exist.
	 */
	static ExtendedDatabaseConfigurationFactory factory(DataSource dataSource, String serverName, String table) {
		ExtendedDatabaseConfigurationFactory factory = new ExtendedDatabaseConfigurationFactory(dataSource, serverName, "shop");
		factory.setTable(table);
		factory.setNameColumn("app_name");
		factory.setKeyColumn("config_key");
		factory.setValueColumn("config_value");
		factory.setDefaultsIdentifier("defaults");
		return factory;
	}

	/**
	 * The environment first, then the initializer, registration and refresh. Blank names make
	 * refresh throw a BeanCreationException, so the caller gets no context to close.
	 */
	static AnnotationConfigApplicationContext start(String serverName, String applicationName) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.setEnvironment(new MockEnvironment()
				.withProperty(DefaultConstants.ENVIRONMENT, "TEST")
				.withProperty(DefaultConstants.SERVER_NAME, serverName)
				.withProperty(DefaultConstants.APPLICATION_NAME, applicationName));
		new DefaultConfigurationContextInitializer().initialize(ctx);
		ctx.register(ShopConfiguration.class);
		ctx.refresh();
		return ctx;
	}

	@Before
	public void startContext() throws Exception {
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		// The session is bound before start so the first context registers mailSession.
		jndi.bind("java:comp/env/mail/Session", session);
		ctx = start("web1", "shop");
		jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
		// The composite bean is fetched by name; the configuration bean is expected to hold this
		// same instance.
		config = ctx.getBean("compositeDatabaseConfiguration", ExtendedCompositeConfiguration.class);
	}

	@After
	public void closeContext() {
		ctx.close();
	}

	@Test
	public void deploymentEnvironmentMustBeAnExactName() {
		// Only the exact name resolves. A missing property and the lowercase "prod" must both
		// throw a ConfigurationException.
		assertEquals(DefaultEnvironment.PROD,
				DefaultEnvironment.resolveEnvironment(new MockEnvironment().withProperty(DefaultConstants.ENVIRONMENT, "PROD")));
		for (MockEnvironment env : Arrays.asList(new MockEnvironment(),
				new MockEnvironment().withProperty(DefaultConstants.ENVIRONMENT, "prod"))) {
			try {
				DefaultEnvironment.resolveEnvironment(env);
				fail("resolved " + env.getProperty(DefaultConstants.ENVIRONMENT));
			} catch (ConfigurationException expected) {
			}
		}
	}

	@Test
	public void contextStartActivatesProfileAndRegistersBeans() {
		// The ENVIRONMENT value "TEST" is both the active profile and DefaultEnvironment.TEST
		// below.
		assertTrue(Arrays.asList(ctx.getEnvironment().getActiveProfiles()).contains("TEST"));
		assertSame(ctx, SpringApplicationContext.getApplicationContext());
		assertSame(session, ctx.getBean("mailSession"));

		DefaultConfiguration configuration = ctx.getBean("configuration", DefaultConfiguration.class);
		assertEquals(DefaultEnvironment.TEST, configuration.getDeploymentEnvironment());
		assertEquals("web1", configuration.getServerName());
		assertEquals("shop", configuration.getApplicationName());
		assertSame(config, configuration.getConfig());
	}

	@Test
	public void contextStartsWithoutMailSessionWhenNothingIsBound() {
		// Clearing removes the binding made in startContext. The context started there keeps its
		// bean, so a second context is needed to see the unbound case.
		jndi.clear();
		try (AnnotationConfigApplicationContext started = start("web1", "shop")) {
			assertFalse(started.containsBean("mailSession"));
		}
	}

	@Test
	public void blankNamesStopTheContext() {
		// A server name made only of a space, then an empty application name. The factory here
		// ignores the application name, yet an empty one must still stop the context.
		for (String[] names : new String[][] { { " ", "shop" }, { "web1", "" } }) {
			try {
				start(names[0], names[1]);
				fail("started with " + Arrays.toString(names));
			} catch (BeanCreationException e) {
				assertTrue(e.getMostSpecificCause() instanceof ConfigurationException);
			}
		}
	}

	@Test
	public void serverRowsOverDefaultsOfTheApplicationOnly() {
		// mail.host comes from the server row web1.mail.host, and mail.port from the defaults row
		// defaults.mail.port. A key with no row yields null, not an exception.
		assertEquals("smtp.web1", config.getString("mail.host"));
		assertEquals("25", config.getString("mail.port"));
		assertNull(config.getString("mail.from"));
	}

	@Test
	public void onlyTheServerPartWritesRows() {
		try {
			// The composite refuses setProperty outright.
			config.setProperty("mail.host", "smtp.set");
			fail("setProperty on the composite");
		} catch (NotImplementedException expected) {
		}
		// addProperty on the composite keeps the value readable, but no row whose key ends in
		// mail.debug is written.
		config.addProperty("mail.debug", "true");
		assertEquals("true", config.getString("mail.debug"));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM app_config WHERE config_key LIKE '%mail.debug'", Integer.class));

		// Writing through the server part stores the key with the server prefix under app shop:
		// mail.port becomes row web1.mail.port with value 2525, and the composite sees it at once.
		config.getServerConfiguration().setProperty("mail.port", "2525");
		assertEquals("2525", config.getString("mail.port"));
		assertEquals("2525", jdbc.queryForObject(
				"SELECT config_value FROM app_config WHERE app_name = 'shop' AND config_key = 'web1.mail.port'", String.class));
	}

	@Test
	public void clearCacheReadsRowsChangedBehindTheLibrary() {
		assertEquals("smtp.web1", config.getString("mail.host"));
		assertEquals("25", config.getString("mail.port"));
		// Both a server row and a defaults row change behind the library; the next two reads must
		// still return the cached smtp.web1 and 25.
		jdbc.update("UPDATE app_config SET config_value = 'smtp.new' WHERE config_key = 'web1.mail.host'");
		jdbc.update("UPDATE app_config SET config_value = '587' WHERE config_key = 'defaults.mail.port'");
		assertEquals("smtp.web1", config.getString("mail.host"));
		assertEquals("25", config.getString("mail.port"));

		// After clearCache both parts read the database again, so the changed server and defaults
		// rows show up.
		config.clearCache();
		assertEquals("smtp.new", config.getString("mail.host"));
		assertEquals("587", config.getString("mail.port"));
	}

	@Test
	public void cacheServesReadsUntilAWriteThroughIt() {
		// Built directly on the table for app shop, without a server subset, so keys carry their
		// full prefix, such as defaults.mail.port.
		CachingDatabaseConfiguration cache = new CachingDatabaseConfiguration(
				ctx.getBean(DataSource.class), "app_config", "app_name", "config_key", "config_value", "shop", false);
		assertEquals("25", cache.getString("defaults.mail.port"));
		jdbc.update("UPDATE app_config SET config_value = '587' WHERE config_key = 'defaults.mail.port'");
		// The first read filled the cache, so the changed row is not seen.
		assertEquals("25", cache.getString("defaults.mail.port"));

		// A write through the cache updates the cached value, so 465 is read back at once.
		cache.setProperty("defaults.mail.port", "465");
		assertEquals("465", cache.getString("defaults.mail.port"));
	}

	@Test
	public void listenerLogsChangesAndErrorsWithoutThrowing() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Autoflush makes every println reach the buffer; err is restored in finally so later
		// tests write to the real stream.
		System.setErr(new PrintStream(log, true));
		try {
			config.addProperty("mail.debug", "true");
			config.getServerConfiguration().setProperty("mail.port", "2525");
			((SubsetConfiguration) config.getServerConfiguration()).getParent().setProperty("web1.mail.port", "587");
			// Reading from a missing table is expected to give null, and to log an error naming
			// the prefixed key web1.mail.host, rather than throw.
			assertNull(factory(ctx.getBean(DataSource.class), "web1", "missing_table").buildConfiguration().getString("mail.host"));
		} finally {
			System.setErr(err);
		}
		String logged = log.toString();
		assertTrue(logged, logged.contains("Property [mail.debug]=[true] added to configuration."));
		assertTrue(logged, logged.contains("Property [web1.mail.port] has been cleared"));
		assertTrue(logged, logged.contains("Property [web1.mail.port] set to new value [587]."));
		assertTrue(logged, logged.contains("Configuration error for property [web1.mail.host]"));
	}
}
