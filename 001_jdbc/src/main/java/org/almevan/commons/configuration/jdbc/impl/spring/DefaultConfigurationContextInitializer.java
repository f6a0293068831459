/*
 * Prepares a Spring context before it refreshes. It resolves a DefaultEnvironment from the Spring
 * environment and adds that environment's name as an active profile. It then registers a
 * BeanFactoryPostProcessor that, during refresh, looks up a mail Session in JNDI under
 * "mail/Session" and registers it as the "mailSession" singleton. The lookup happens only when a
 * default JNDI environment is available. Lookup failures are logged, and the context goes on
 * without the bean.
 */
package org.almevan.commons.configuration.jdbc.impl.spring;

import javax.mail.Session;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.almevan.commons.jdbcconfiguration.impl.DefaultEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jndi.JndiLocatorDelegate;
import org.springframework.jndi.JndiObjectFactoryBean;

public class DefaultConfigurationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	private final static Logger logger = LoggerFactory.getLogger(DefaultConfigurationContextInitializer.class);


	@Override
	public void initialize(final ConfigurableApplicationContext applicationContext) {
		// Adding the profile here, before refresh, lets profile-conditional bean definitions see
		// it; addActiveProfile keeps the profiles already active.
		final ConfigurableEnvironment env = applicationContext.getEnvironment();

		// 1 Resolve the configured environment from the Spring environment
		final DefaultEnvironment profileEnvironment = DefaultEnvironment.resolveEnvironment(env);

		if(logger.isInfoEnabled()) {
			logger.info("Adding {} to active Spring profiles", profileEnvironment.name());
		}

		// 2 add the resolved environment to the active Spring profiles
		env.addActiveProfile(profileEnvironment.name());

		// 3 register a BeanFactoryPostProcessor to delay the lookup of JNDI to the point when we know jndi is available
		applicationContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			// Runs at refresh time, so the JNDI check is delayed; without a default JNDI
			// environment nothing is registered and nothing is logged.
			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
				// lookup jndi only if available
				if(JndiLocatorDelegate.isDefaultJndiEnvironmentAvailable()) {
					if(logger.isInfoEnabled()) {
						logger.info("JNDI is available. Proceeding with JNDI lookups");
					}

					if(logger.isDebugEnabled()) {
						logger.debug("Registering mailSession in BeanFactoryPostProcessor");
					}

					String jndiName = "mail/Session";

					try {
						JndiObjectFactoryBean mailFactory = new JndiObjectFactoryBean();
						// Caching keeps the looked-up object after the first lookup.
						mailFactory.setCache(true);
						// With resourceRef set, a name without a prefix such as "mail/Session" is
						// looked up as "java:comp/env/mail/Session".
						mailFactory.setResourceRef(true);
						mailFactory.setExpectedType(Session.class);
						mailFactory.setJndiName(jndiName);
						mailFactory.afterPropertiesSet(); // performs the JNDI lookup
						// Registering the FactoryBean means a lookup of mailSession yields the
						// Session it produced.
						beanFactory.registerSingleton("mailSession", mailFactory);

					} catch (IllegalArgumentException e) {
						logger.error("Error looking up JNDI MailSession", e);

					} catch (NameNotFoundException nfe)  {
						// This catch must precede the NamingException one, since
						// NameNotFoundException is its subclass; a missing entry only warns.
						logger.warn("No MailSession registered in JNDI under name [{}]. Skipping mail registration", jndiName);

					} catch (NamingException e) {
						// Other naming errors, including a result that is not a Session, are
						// logged, and no bean is registered.
						logger.error("JNDI Error", e);
					}
				}
			}
		});
	}

}
