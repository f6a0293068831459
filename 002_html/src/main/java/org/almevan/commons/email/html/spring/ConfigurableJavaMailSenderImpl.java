package org.almevan.commons.email.html.spring;

import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * The JavaMailSender that HtmlEmailServiceConfiguration creates; it is configured through the
 * inherited setters.
 */
public class ConfigurableJavaMailSenderImpl extends JavaMailSenderImpl {
}
