/*
 * Passes the context Spring supplies through ApplicationContextAware on to
 * SpringApplicationContext's static setter.
 */
package org.almevan.commons.jdbcconfiguration.spring.support;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {

	@Override
	public void setApplicationContext(final ApplicationContext ctx) throws BeansException {
		// Invoked by Spring for a scanned component, or directly by
		// DefaultConfigurationContextInitializer.
		SpringApplicationContext.setApplicationContext(ctx);
	}

}
