package org.almevan.commons.jdbcconfiguration.spring.support;

import org.springframework.context.ApplicationContext;

/**
 * Static access to the Spring context; the ApplicationContextProvider sets it when the context
 * starts.
 */
public abstract class SpringApplicationContext {

	private static ApplicationContext applicationContext;

	public static void setApplicationContext(ApplicationContext ctx) {
		applicationContext = ctx;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
