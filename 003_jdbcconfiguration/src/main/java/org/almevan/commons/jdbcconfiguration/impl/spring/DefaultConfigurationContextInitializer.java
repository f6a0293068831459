/*
 * Prepares the context before refresh by resolving a DefaultEnvironment from the Spring
 * environment and activating its name as a profile. It then adds two bean factory post-processors
 * that run during refresh. One registers an ApplicationContextProvider singleton bound to this
 * context, unless a bean definition already uses its simple class name. The other, when JNDI is
 * available, looks up a mail Session and registers the lookup factory as mailSession. Naming and
 * argument errors there are only logged, so startup continues without that bean.
 */
package org.almevan.commons.jdbcconfiguration.impl.spring;

import javax.mail.Session;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.almevan.commons.jdbcconfiguration.impl.DefaultEnvironment;
import org.almevan.commons.jdbcconfiguration.spring.support.ApplicationContextProvider;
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

	private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationContextInitializer.class);

	private static final String APPLICATION_CONTEXT_PROVIDER_BEAN_NAME = ApplicationContextProvider.class.getSimpleName();

	@Override
	public void initialize(final ConfigurableApplicationContext applicationContext) {

		// add profiles
		final ConfigurableEnvironment env = applicationContext.getEnvironment();
		final DefaultEnvironment profileEnvironment = DefaultEnvironment.resolveEnvironment(env);
		if (logger.isInfoEnabled()) {
			logger.info("Adding {} to active Spring profiles", profileEnvironment.name());
		}
		// This runs before refresh, so @Profile beans matching the resolved environment name are
		// registered.
		env.addActiveProfile(profileEnvironment.name());

		applicationContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
				// if we don't already have such a bean registered
				if (!beanFactory.containsBeanDefinition(APPLICATION_CONTEXT_PROVIDER_BEAN_NAME)) {
					if (logger.isInfoEnabled()) {
						logger.info("Registering {} to statically access the Spring Context", ApplicationContextProvider.class.getName());
					}
					ApplicationContextProvider contextProvider = new ApplicationContextProvider();
					// A singleton registered this way skips Aware callbacks, so the context is set
					// by hand.
					contextProvider.setApplicationContext(applicationContext);
					beanFactory.registerSingleton(APPLICATION_CONTEXT_PROVIDER_BEAN_NAME, contextProvider);
				}

			}
		});

		applicationContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
				if (JndiLocatorDelegate.isDefaultJndiEnvironmentAvailable()) {
					if (logger.isInfoEnabled()) {
						logger.info("JNDI is available. Proceeding with JNDI lookups");
					}

					if (logger.isDebugEnabled())
						logger.debug("Registering mailSession in BeanFactoryPostProcessor");

					String jndiName = "mail/Session";

					try {
						JndiObjectFactoryBean mailFactory = new JndiObjectFactoryBean();
						mailFactory.setCache(true);
						// Resource-ref mode adds the java:comp/env/ prefix to names without one,
						// so the lookup uses java:comp/env/mail/Session.
						mailFactory.setResourceRef(true);
						mailFactory.setExpectedType(Session.class);
						mailFactory.setJndiName(jndiName);
						// Performs the lookup now rather than on first use, which is where the
						// naming exceptions below come from.
						mailFactory.afterPropertiesSet();
						// The factory bean itself is registered, and fetching mailSession from the
						// context yields the cached Session it produced.
						beanFactory.registerSingleton("mailSession", mailFactory);

					} catch (IllegalArgumentException e) {
						logger.error("Error looking up JNDI MailSession", e);
					} catch (NameNotFoundException nfe) {
						// Caught ahead of its superclass NamingException, so a missing entry logs
						// a warning instead of an error.
						logger.warn("No MailSession registered in JNDI under name [{}]. Skipping mail registration", jndiName);
					} catch (NamingException e) {
						logger.error("JNDI Error", e);
					}
				}

			}

		});
	}
}
