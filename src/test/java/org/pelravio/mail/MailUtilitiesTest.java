/*
 * Sends mail through a GreenMail server, reads it back over POP3 into MailMessageBean objects, and
 * checks both the absorbed fields and the messages rebuilt from them. Each test starts a new
 * server and mailbox and stops it afterwards, so every test begins with an empty inbox. The first
 * test runs in a fixed order because it relies on being the JVM's first POP3 read. Mail goes out
 * through MailUtilities.sendMail or directly through JavaMail's Transport, and rebuilt messages
 * are encoded and parsed again so the assertions see the encoded form.
 */
package org.pelravio.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelravio.beans.ListBean;
import org.pelravio.exceptions.WrappedException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Mail through GreenMail: SMTP on 3025 (mail.smtp.port), POP3 on 3110 (the account's incoming port). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailUtilitiesTest {

	private GreenMail greenMail;
	private MailAccountBean account;

	@BeforeEach
	void startServers() {
		// Both services bind to loopback on fixed ports. The account below points at the POP3 one,
		// and mail.smtp.port steers sendMail, which is given only a host, to the SMTP one.
		greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(3110, "127.0.0.1", "pop3")});
		greenMail.start();
		greenMail.setUser("bob@localhost", "bob", "secret");
		System.setProperty("mail.smtp.port", "3025");
		account = new MailAccountBean();
		account.setIncomingHost("127.0.0.1");
		account.setIncomingPort("3110");
		account.setIncomingLogin("bob");
		account.setIncomingPassword("secret");
	}

	@AfterEach
	void stopServers() {
		// Each test builds a new server, so stopping here leaves the next test an empty mailbox.
		greenMail.stop();
	}

	/**
	 * A session aimed at the test SMTP port, used to build messages sent with Transport and to
	 * rebuild absorbed ones.
	 */
	private static Session session() {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", "3025");
		return Session.getInstance(props);
	}

	/**
	 * An empty known-key list makes every message new. Exactly one is expected, and fetching by
	 * its key must return exactly one bean.
	 */
	private MailMessageBean onlyNewMessage() throws WrappedException {
		ArrayList keys = MailUtilities.getPOP3NewMailMessageKeys(account, new ArrayList());
		assertEquals(1, keys.size());
		ListBean messages = MailUtilities.getPOP3NewMailMessages(account, keys);
		assertEquals(1, messages.size());
		return (MailMessageBean) messages.getChild(0);
	}

	/** Runs first, so its POP3 read is the JVM's first use of JavaMail's default session. */
	@Test
	@Order(1)
	void sendMailAfterAPOP3ReadGoesToTheHostAndPortItWasGiven() throws Exception {
		MailUtilities.getPOP3NewMailMessageKeys(account, new ArrayList());
		MailUtilities.sendMail("After", "a read", new String[] {"alice@localhost"}, new String[] {"bob@localhost"}, "127.0.0.1");
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertNull(System.getProperty("mail.smtp.host"));
	}

	@Test
	void aSentMessageIsListedAsNewAndAbsorbed() throws Exception {
		MailUtilities.sendMail("Greetings", "Body text", new String[] {"alice@localhost"}, new String[] {"bob@localhost"}, "localhost");

		ArrayList keys = MailUtilities.getPOP3NewMailMessageKeys(account, new ArrayList());
		assertEquals(1, keys.size());
		// Keys already known are not reported again, so passing back the first result gives an
		// empty list.
		assertEquals(List.of(), MailUtilities.getPOP3NewMailMessageKeys(account, keys));

		MailMessageBean message = onlyNewMessage();
		// The bean keeps the key the listing returned. A plain text message from sendMail reads as
		// normal priority with no attachments.
		assertEquals(keys.get(0), message.getMessageKey());
		assertEquals("Greetings", message.getSubject());
		assertArrayEquals(new String[] {"alice@localhost"}, message.getFromAddresses());
		assertArrayEquals(new String[] {"bob@localhost"}, message.getToAddresses());
		assertEquals(MailPartBean.TEXTPLAIN, message.getMimeType());
		assertEquals("Body text", message.getContent().trim());
		assertNotNull(message.getReceivedDateTime());
		assertEquals(MailMessageBean.NORMALPRIORITY, message.getPriority());
		assertEquals(MailMessageBean.NOATTACHMENTS, message.getAttachment());

		// Rebuilding in a new session gives a single text body again, and the encoded form
		// contains that body.
		MimeMessage rebuilt = (MimeMessage) message.toMessage(session());
		assertEquals("Body text", ((String) rebuilt.getContent()).trim());
		assertTrue(message.toEncodedString(session()).contains("Body text"));
	}

	@Test
	void aMultipartMessageIsAbsorbedAndRebuilt() throws Exception {
		// Builds a mixed message of three parts: a text and HTML alternative, a binary file, and a
		// forwarded message as message/rfc822.
		MimeMessage attached = new MimeMessage(session());
		attached.setSubject("Inner");
		attached.setText("Inner text");
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Body text");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<b>Body</b>", "text/html; charset=utf-8");
		alternative.addBodyPart(text);
		alternative.addBodyPart(html);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(new byte[] {1, 2, 3}, "application/octet-stream")));
		file.setFileName("data.bin");
		MimeBodyPart forwarded = new MimeBodyPart();
		forwarded.setContent(attached, "message/rfc822");
		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(body);
		mixed.addBodyPart(file);
		mixed.addBodyPart(forwarded);
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress("alice@localhost"));
		message.setRecipients(Message.RecipientType.TO, "bob@localhost");
		message.setSubject("Parts");
		// X-Priority 1 maps to the highest priority.
		message.setHeader("X-Priority", "1 (high)");
		message.setContent(mixed);
		Transport.send(message);

		MailMessageBean bean = onlyNewMessage();
		assertEquals(MailMessageBean.SOMEATTACHMENTS, bean.getAttachment());
		assertEquals(MailMessageBean.HIGHESTPRIORITY, bean.getPriority());
		// The octet-stream file has no mapped type and is listed as UNKNOWN, between the
		// alternative and the forwarded message.
		assertEquals(List.of(MailPartBean.MULTIPARTALT, MailPartBean.UNKNOWN, MailPartBean.RFC822), bean.getChildTypes());
		MailPartBean alternativeBean = bean.getFirstChildPartOfType(MailPartBean.MULTIPARTALT);
		assertEquals("Body text", alternativeBean.getFirstChildPartOfType(MailPartBean.TEXTPLAIN).getContent().trim());
		assertEquals("<b>Body</b>", alternativeBean.getFirstChildPartOfType(MailPartBean.TEXTHTML).getContent());
		assertEquals("data.bin", ((MailPartBean) bean.getChildPartBeans().get(1)).getFileName());
		// The forwarded message's first child part holds its text.
		MailPartBean inner = (MailPartBean) bean.getFirstChildPartOfType(MailPartBean.RFC822).getChildPartBeans().get(0);
		assertEquals("Inner text", inner.getContent().trim());

		// The rebuilt message keeps all three parts and the file's name and bytes. Its encoded
		// string parses back with both the outer subject and the inner message's subject.
		Multipart rebuilt = (Multipart) bean.toMessage(session()).getContent();
		assertEquals(3, rebuilt.getCount());
		Part rebuiltFile = rebuilt.getBodyPart(1);
		assertEquals("data.bin", rebuiltFile.getFileName());
		assertArrayEquals(new byte[] {1, 2, 3}, rebuiltFile.getInputStream().readAllBytes());
		MimeMessage reparsed = new MimeMessage(session(), new ByteArrayInputStream(bean.toEncodedString(session()).getBytes()));
		assertEquals("Parts", reparsed.getSubject());
		Multipart reparsedParts = (Multipart) reparsed.getContent();
		assertEquals(3, reparsedParts.getCount());
		assertEquals("Inner", ((MimeMessage) reparsedParts.getBodyPart(2).getContent()).getSubject());
	}

	private static MimeMessage reread(String encoded) throws Exception {
		return new MimeMessage(session(), new ByteArrayInputStream(encoded.getBytes()));
	}

	/**
	 * Writes the message out and parses it again, so checks see only what survives encoding.
	 */
	private static MimeMessage reread(Message message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return reread(out.toString());
	}

	private static String text(Part part) throws Exception {
		return ((String) part.getContent()).trim();
	}

	private static MimeMessage newMessage(String subject) throws Exception {
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress("alice@localhost"));
		message.setRecipients(Message.RecipientType.TO, "bob@localhost");
		message.setSubject(subject);
		return message;
	}

	@Test
	void rebuiltMessagesKeepTheirAlternativesAndNonAsciiText() throws Exception {
		MimeMessage html = newMessage("Html");
		// HTML in UTF-8, plain text in ISO-8859-1, and an alternative of both, each with non-ASCII
		// characters.
		html.setContent("<p>naïve café</p>", "text/html; charset=UTF-8");
		Transport.send(html);
		MimeMessage plain = newMessage("Plain");
		plain.setText("Grüße aus Köln, café", "ISO-8859-1");
		Transport.send(plain);
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("naïve café", "UTF-8");
		MimeBodyPart htmlText = new MimeBodyPart();
		htmlText.setContent("<p>naïve café</p>", "text/html; charset=UTF-8");
		alternative.addBodyPart(text);
		alternative.addBodyPart(htmlText);
		MimeMessage both = newMessage("Alternative");
		both.setContent(alternative);
		Transport.send(both);

		// The inbox lists messages in the order they were sent, so children 0 to 2 are the three
		// sent above.
		ListBean inbox = MailUtilities.getPOP3Mail(account);
		MailMessageBean htmlBean = (MailMessageBean) inbox.getChild(0);
		assertEquals("<p>naïve café</p>", text(reread(htmlBean.toMessage(session()))));
		assertEquals("<p>naïve café</p>", text(reread(htmlBean.toEncodedString(session()))));
		MailMessageBean plainBean = (MailMessageBean) inbox.getChild(1);
		assertEquals("Grüße aus Köln, café", text(reread(plainBean.toEncodedString(session()))));
		MailMessageBean bothBean = (MailMessageBean) inbox.getChild(2);
		// Both the rebuilt message and its encoded string must keep the multipart/alternative
		// type, the part order and the accented text.
		for (MimeMessage rebuilt : new MimeMessage[] {reread(bothBean.toMessage(session())), reread(bothBean.toEncodedString(session()))}) {
			assertTrue(rebuilt.isMimeType(MailPartBean.MULTIPARTALT));
			Multipart versions = (Multipart) rebuilt.getContent();
			assertEquals("naïve café", text(versions.getBodyPart(0)));
			assertEquals("<p>naïve café</p>", text(versions.getBodyPart(1)));
		}
	}

	@Test
	void getPOP3MailReadsTheInbox() throws Exception {
		MailUtilities.sendMail("One", "First", new String[] {"alice@localhost"}, new String[] {"bob@localhost"}, "localhost");
		MailUtilities.sendMail("Two", "Second", new String[] {"alice@localhost"}, new String[] {"bob@localhost"}, "localhost");
		ListBean inbox = MailUtilities.getPOP3Mail(account);
		assertEquals(2, inbox.size());
		// The second message sent is the second child.
		assertEquals("Second", ((MailMessageBean) inbox.getChild(1)).getContent().trim());
	}

	@Test
	void aMessageWithOnlyBccAndAWordForPriorityIsAbsorbedAndRebuilt() throws Exception {
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress("alice@localhost"));
		message.setRecipients(Message.RecipientType.BCC, "bob@localhost");
		// The priority header is a word, not a number, and falls back to normal priority.
		message.setHeader("X-Priority", "Urgent");
		message.setText("Hidden");
		MailMessageBean bean = new MailMessageBean();
		// absorbMessage works on a message that was never sent, so no server is involved here.
		bean.absorbMessage(message);
		assertEquals(MailMessageBean.NORMALPRIORITY, bean.getPriority());
		Message rebuilt = bean.toMessage(session());
		// With no To or Cc, the lone Bcc recipient must still be on the rebuilt message.
		assertArrayEquals(new InternetAddress[] {new InternetAddress("bob@localhost")}, rebuilt.getRecipients(Message.RecipientType.BCC));
	}

	@Test
	void malformedAddressesAndDatesAreRefused() throws Exception {
		// The first address is valid; the second has a doubled @ and a space. One bad address
		// makes the whole array fail.
		WrappedException address = assertThrows(WrappedException.class,
				() -> MailMessageBean.convertStringsToInternetAddresses(new String[] {"bob@localhost", "bob@@local host"}));
		assertEquals("MailMessageBean.InvalidEmailAddress", address.getErrorKey());
		assertThrows(WrappedException.class,
				() -> MailUtilities.sendMail("x", "y", new String[] {"alice@localhost"}, new String[] {"bob@@local host"}, "localhost"));

		MailMessageBean bean = new MailMessageBean();
		// A date without the weekday is still accepted and, with a +0000 offset, shows as 10:15AM
		// (UTC).
		bean.setReceivedDate("12 Dec 2026 10:15:30 +0000");
		assertEquals("12/12/26 10:15AM (UTC)", bean.getReceivedDateTime().toString());
		bean.setReceivedDate("");
		// The setter accepts the empty date; it is refused only when read.
		assertEquals("MailMessageBean.UnrecognizedDateFormat", assertThrows(WrappedException.class, bean::getReceivedDateTime).getErrorKey());
	}
}
