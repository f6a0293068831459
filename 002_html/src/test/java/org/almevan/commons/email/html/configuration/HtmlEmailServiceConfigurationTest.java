/*
 * Starts a context that registers only HtmlEmailServiceConfiguration and sends an HTML mail with
 * umlauts, a dash and a euro sign through an in-process GreenMail SMTP server. It then checks that
 * the subject and body arrive unchanged and that the mailSender bean uses the JNDI session, UTF-8
 * and allow8bitmime. A second test shows that a session which already sets allow8bitmime keeps its
 * own value.
 */
package org.almevan.commons.email.html.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.almevan.commons.jdbcconfiguration.impl.DefaultConstants;
import org.almevan.commons.jdbcconfiguration.impl.spring.DefaultConfigurationContextInitializer;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class HtmlEmailServiceConfigurationTest {

	@Test
	public void htmlMailWithNonAsciiTextArrivesIntact() throws Exception {
		// Port 0 with dynamicPort lets GreenMail choose a free port; the port is read back below
		// so that the session points at it.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", "127.0.0.1");
		properties.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		Session session = Session.getInstance(properties);
		// The session must be bound before refresh so the mail configuration can find it.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/mail/Session", session);

		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			ctx.setEnvironment(new MockEnvironment().withProperty(DefaultConstants.ENVIRONMENT, "DEVEL"));
			new DefaultConfigurationContextInitializer().initialize(ctx);
			ctx.register(HtmlEmailServiceConfiguration.class);
			ctx.refresh();

			JavaMailSenderImpl mailSender = ctx.getBean("mailSender", JavaMailSenderImpl.class);
			assertSame(session, mailSender.getSession());
			assertEquals("UTF-8", mailSender.getDefaultEncoding());
			// The bean is expected to set this on the session it was given, so 8-bit text is not
			// re-encoded on the way.
			assertEquals("true", session.getProperty("mail.smtp.allow8bitmime"));

			MimeMessageHelper message = new MimeMessageHelper(mailSender.createMimeMessage());
			message.setFrom("shop@example.org");
			message.setTo("kunde@example.org");
			message.setSubject("Grüße aus Köln");
			message.setText("<p>Schöne Grüße – 20 €</p>", true);
			mailSender.send(message.getMimeMessage());

			// One message is expected, so index 0 is the mail just sent.
			MimeMessage received = smtp.getReceivedMessages()[0];
			assertEquals("Grüße aus Köln", received.getSubject());
			// Without multipart the helper sends a single text/html part, so getContent returns
			// the body as a String.
			assertEquals("<p>Schöne Grüße – 20 €</p>", received.getContent());
		} finally {
			// Runs even when an assertion fails, so the server and its port are always released.
			smtp.stop();
		}
	}

	@Test
	public void sessionKeepsItsOwnAllow8bitmime() {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.allow8bitmime", "false");
		Session session = Session.getInstance(properties);
		// Calls the bean method directly, with no context, to see only what it does to the
		// session's properties.
		new HtmlEmailServiceConfiguration().mailSender(session);
		assertEquals("false", session.getProperty("mail.smtp.allow8bitmime"));
	}
}
