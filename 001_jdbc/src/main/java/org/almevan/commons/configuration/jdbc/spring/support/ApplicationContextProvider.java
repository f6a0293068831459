/*
 * Hands the ApplicationContext that Spring injects into this bean over to the static setter on
 * SpringApplicationContext.
 */
package org.almevan.commons.configuration.jdbc.spring.support;

import org.almevan.commons.jdbcconfiguration.spring.support.SpringApplicationContext;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring calls setApplicationContext only on managed beans, so this class must be found by
 * component scanning or the hand-off never happens.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		// This bean keeps no field; the context goes to a static method on another class.
		SpringApplicationContext.setApplicationContext(ctx);
	}

}
