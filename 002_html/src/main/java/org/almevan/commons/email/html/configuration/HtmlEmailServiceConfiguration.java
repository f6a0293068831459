/*
 * Builds the JavaMailSender bean from an injected mail Session. The session is first adjusted
 * through configureSession, then set on a ConfigurableJavaMailSenderImpl that
 * configureJavaMailSender finishes. Both hooks are protected, so subclasses can change them.
 * Component scanning covers the marker class's package.
 */
package org.almevan.commons.email.html.configuration;

import javax.inject.Inject;
import javax.mail.Session;

import org.almevan.commons.email.html.service.NoopEmailServiceMarker;
import org.almevan.commons.email.html.spring.ConfigurableJavaMailSenderImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@Configuration
@ComponentScan(basePackageClasses = NoopEmailServiceMarker.class)
public class HtmlEmailServiceConfiguration {

	@Bean
	@Inject
	public JavaMailSender mailSender(Session session) {
		
		configureSession(session);
		final JavaMailSenderImpl mailSender = new ConfigurableJavaMailSenderImpl();
	    mailSender.setSession(session);
	    configureJavaMailSender(mailSender);
	    return mailSender;
	}
	
	protected void configureSession(Session session) {
		// A value that is already present, even "false", is left untouched; only a missing key
		// defaults to "true".
		if(!session.getProperties().containsKey("mail.smtp.allow8bitmime")) {
			session.getProperties().put("mail.smtp.allow8bitmime", "true");
		}
	}
	
	protected void configureJavaMailSender(JavaMailSenderImpl mailSender) {
		// Applies to MimeMessages created by this sender.
		mailSender.setDefaultEncoding("UTF-8");
	}
	
	
}
