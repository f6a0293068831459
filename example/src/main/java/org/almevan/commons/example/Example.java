/*
 * Runs the pieces end to end in one context. It binds a mail session in a fresh naming context,
 * starts the context with the initializer and ExampleConfiguration, prints the deployment
 * environment, server, application and the value of each argument key, and sends one HTML mail
 * when mail.to is set. No MockEnvironment is set, so the environment and the two names come from
 * the context's standard environment, such as system properties.
 */
package org.almevan.commons.example;

import javax.mail.Session;
import javax.sql.DataSource;

import org.almevan.commons.email.html.configuration.HtmlEmailServiceConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedCompositeConfiguration;
import org.almevan.commons.jdbcconfiguration.database.ExtendedDatabaseConfigurationFactory;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConfiguration;
import org.almevan.commons.jdbcconfiguration.impl.DefaultConstants;
import org.almevan.commons.jdbcconfiguration.impl.spring.AbstractDefaultConfigConfiguration;
import org.almevan.commons.jdbcconfiguration.impl.spring.DefaultConfigurationContextInitializer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Joins the three parts as a caller does: prints the configuration and the value of each key given
 * as argument, and sends one HTML mail when -Dmail.to is given. H2 in memory stands in for the
 * configuration database, SimpleNamingContextBuilder for the container's JNDI.
 */
public class Example {

	@Configuration
	@Import(HtmlEmailServiceConfiguration.class)
	static class ExampleConfiguration extends AbstractDefaultConfigConfiguration<DefaultConfiguration> {

		@Bean(name = CONFIGURATIONS_DATASOURCE_NAME)
		public DataSource configurationsDataSource() {
			// Without generateUniqueName; one run starts only one context, so one database is
			// enough.
			return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("configuration.sql").build();
		}

		@Override
		protected DataSource getDataSource() {
			// Spring's @Configuration proxy turns this call into the singleton bean, not a second
			// database.
			return configurationsDataSource();
		}

		@Override
		protected DefaultConfiguration getConfigurationInstance(Environment env, ExtendedCompositeConfiguration compositeConfiguration) {
			return new DefaultConfiguration(env, compositeConfiguration);
		}

		@Override
		protected ExtendedDatabaseConfigurationFactory databaseConfigurationFactory(DataSource dataSource, Environment env) {
			// The names are read from the environment at bean creation, so they must be set before
			// the program starts.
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

	public static void main(String[] args) throws Exception {
		// The session is built from all system properties, so -Dmail.smtp.host and similar
		// settings configure the SMTP connection. It is bound before refresh so the context can
		// find it.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder()
				.bind("java:comp/env/" + DefaultConstants.MAIL_SESSION, Session.getInstance(System.getProperties()));

		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			new DefaultConfigurationContextInitializer().initialize(ctx);
			ctx.register(ExampleConfiguration.class);
			ctx.refresh();

			// Looked up by type, so the context must hold exactly one DefaultConfiguration.
			DefaultConfiguration configuration = ctx.getBean(DefaultConfiguration.class);
			System.out.println("environment: " + configuration.getDeploymentEnvironment());
			System.out.println("server: " + configuration.getServerName());
			System.out.println("application: " + configuration.getApplicationName());
			for (String key : args) {
				// A key with no row gives null, which string concatenation prints as "null".
				System.out.println(key + " = " + configuration.getConfig().getString(key));
			}

			// Read from the environment, so -Dmail.to turns sending on; without it no mail is
			// built.
			String to = ctx.getEnvironment().getProperty("mail.to");
			if (to != null) {
				JavaMailSender mailSender = ctx.getBean(JavaMailSender.class);
				MimeMessageHelper message = new MimeMessageHelper(mailSender.createMimeMessage());
				message.setTo(to);
				message.setSubject("Greetings from " + configuration.getApplicationName());
				// The second argument true sends the text as HTML; the subject and body reuse the
				// names read from the environment.
				message.setText("<h1>Hello</h1><p>Sent by server " + configuration.getServerName() + ".</p>", true);
				mailSender.send(message.getMimeMessage());
				System.out.println("mail sent to " + to);
			}
		}
	}
}
