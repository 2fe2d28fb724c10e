/*
 * Sends mail through MessageSenderAssistant and MailMessageSender to a GreenMail SMTP server on a
 * free port with two mailbox users, and writes each settings file into a temporary folder. One
 * test checks HTML bodies, one delivery per recipient, the subject used when none is given, and
 * that successive sends come from different senders. The other checks that each Configuration
 * keeps its own senders and that a sender whose domain has no SMTP setting is refused.
 */
package framework.commons.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import framework.configure.Configuration;
import framework.configure.ConfigurationFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailMessageSenderTest {

	/**
	 * A dynamic port avoids clashing with a fixed one; the addresses and passwords of the two
	 * users match the from pairs that settings writes.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(
			GreenMailConfiguration.aConfig().withUser("one@localhost", "one", "secret1")
					.withUser("two@localhost", "two", "secret2"));

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sendsHtmlMailFromAnotherSenderEachTime() throws Exception {
		// Registers the configuration under the name mail; getMessageSender then builds the
		// assistant from that name.
		ConfigurationFactory.getConfiguration("mail", new String[] { settings("one@localhost|secret1,two@localhost|secret2") });
		MessageSenderAssistant assistant = ConfigurationFactory.getMessageSender("mail");

		assertTrue(assistant.sendMail("a@localhost,b@localhost", "通知", "<b>你好</b>"));
		// An empty subject is replaced, as asserted below, by 来自: followed by the default
		// signature.
		assertTrue(assistant.sendMail("a@localhost", "", "<i>second</i>"));

		MimeMessage[] messages = greenMail.getReceivedMessages();
		// Three messages, because GreenMail stores one copy per recipient and the first mail has
		// two recipients.
		assertEquals(3, messages.length);
		// one copy per recipient, in no fixed order
		MimeMessage first = null;
		MimeMessage second = null;
		for (MimeMessage message : messages) {
			// Both copies of the first mail carry its subject, so first ends up as either copy;
			// both have the same content and TO list.
			if ("通知".equals(message.getSubject())) {
				first = message;
			} else {
				second = message;
			}
		}
		assertEquals("<b>你好</b>", first.getContent());
		assertArrayEquals(InternetAddress.parse("a@localhost,b@localhost"), first.getRecipients(Message.RecipientType.TO));
		assertEquals("来自: " + MessageSenderAssistant.DEFAULT_MESSAGE_PREFIX_SIGNATURE, second.getSubject());
		// The two sends used different configured from addresses.
		assertNotEquals(first.getFrom()[0], second.getFrom()[0]);
	}

	@Test
	public void eachConfigurationSendsFromItsOwnMailboxes() throws Exception {
		Configuration one = configuration(settings("one@localhost|secret1"));
		assertTrue(new MessageSenderAssistant(one).sendMail("a@localhost", "1", "x"));
		// Built from configuration one before the second configuration exists; its later send must
		// still come from one's mailbox.
		MailMessageSender sender = new MailMessageSender(one);
		assertTrue(new MessageSenderAssistant(configuration(settings("two@localhost|secret2"))).sendMail("a@localhost", "2", "x"));
		assertTrue(sender.send("a@localhost", "3", "x"));

		MimeMessage[] messages = greenMail.getReceivedMessages();
		// The assertions rely on the received order matching the send order, one recipient per
		// send.
		assertEquals(new InternetAddress("one@localhost"), messages[0].getFrom()[0]);
		assertEquals(new InternetAddress("two@localhost"), messages[1].getFrom()[0]);
		assertEquals(new InternetAddress("one@localhost"), messages[2].getFrom()[0]);

		try {
			// Only a localhost SMTP setting is written, so a sender at another domain makes the
			// constructor throw IllegalArgumentException.
			new MailMessageSender(configuration(settings("x@example.org|secret")));
			fail("no SMTP server is set for example.org");
		} catch (IllegalArgumentException expected) {
		}
	}

	private String settings(String from) throws Exception {
		File settings = folder.newFile();
		Writer writer = new FileWriter(settings);
		// The smtp value holds the host, the dynamic port and a flag, with its commas escaped;
		// from holds address|password pairs separated by plain commas.
		writer.write("sender.mail.smtp=localhost\\," + greenMail.getSmtp().getPort() + "\\,true\n"
				+ "sender.mail.from=" + from + "\n");
		writer.close();
		return settings.getPath();
	}

	/**
	 * Builds a standalone Configuration from one file, outside ConfigurationFactory's named
	 * registry, so no other test shares it.
	 */
	private static Configuration configuration(String settings) {
		Configuration configuration = new Configuration();
		configuration.addConfigurationFile(settings);
		return configuration;
	}
}
