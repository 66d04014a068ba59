/*
 * Sends outgoing mail through one SMTP session built from server configuration plus
 * caller-supplied properties. The constructor builds the session. createEmptyMessage makes a
 * message bound to that session with its subject and sender, which callers fill and pass to send.
 * The four-argument send does all three steps for a text body, an HTML body or both. Sending fails
 * early when it is disabled in configuration.
 */
package com.renretec.linkserver.mail;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailManager {
	private static final String UTF8_CHARSET = "utf-8";
	private static final String UTF8_CHARSET_SPEC = "; charset=\"" + UTF8_CHARSET + "\"";
	static final String HTML_MIME_TYPE = "text/html";
	static final String TEXT_MIME_TYPE = "text/plain";

	/**
	 * The caller's properties as passed in, not the merged set used for the session; getProperties
	 * hands out this object.
	 */
	private final Properties properties;

	private Session session;

	public MailManager(Properties properties) throws AggreGateException {
		this.properties = properties;
		Log.MAIL.info("Starting mail manager");

		try {
			Properties props = new Properties();
			props.setProperty("mail.transport.protocol", "smtp");
			props.setProperty("mail.host", Server.getConfig().getMailOutgoingAddress());

			String username = Server.getConfig().getMailOutgoingUsername();
			String password = Server.getConfig().getMailOutgoingPassword();

			Authenticator authenticator = null;

			// User, password and authenticator are set only when the outgoing username is
			// non-empty; otherwise the session has no authenticator.
			if (username != null && username.length() > 0) {
				props.setProperty("mail.user", username);
				props.setProperty("mail.password", password);
				authenticator = outgoingAuthenticator;
			}

			// Added last, so any key in the caller's properties overrides the defaults above; for
			// example, a mail.host entry replaces the configured outgoing address.
			props.putAll(properties);

			session = Session.getDefaultInstance(props, authenticator);

			// Registers a listener that logs delivered, undelivered and partly delivered messages
			// on the transport obtained here.
			session.getTransport().addTransportListener(new MailTransportListener());
		} catch (Exception ex) {
			throw new AggreGateException(Lsres.get().getString("mailErrStartingManager"), ex);
		}
	}

	public Message createEmptyMessage(String subject) throws UnsupportedEncodingException, MessagingException {
		MimeMessage msg = new MimeMessage(session);

		msg.setSubject(subject, UTF8_CHARSET);

		// An empty sender name gives a From header with only the address; a non-empty one is added
		// as the display name.
		String fromName = Server.getConfig().getMailSenderName().length() > 0 ? Server.getConfig().getMailSenderName() : null;
		msg.setFrom(fromName != null ? new InternetAddress(Server.getConfig().getMailSenderAddress(), fromName) : new InternetAddress(Server.getConfig().getMailSenderAddress()));

		return msg;
	}

	/**
	 * Typical implementation: <br/>
	 * - Message message = createEmptyMessage(subject); <br/>
	 * - message.setText(text) i.e. fill the message <br/>
	 * - send(recipients, message);
	 */
	public void send(List<InternetAddress> recipients, Message message) throws AddressException, MessagingException, UnsupportedEncodingException {
		// Checked before anything else, so when sending is disabled no event is fired and no
		// recipients are set.
		if (!Server.getConfig().isMailSendingEnabled())
			throw new MessagingException(Lsres.get().getString("alMailSendingDisabled"));

		String logMsg = MessageFormat.format(Lsres.get().getString("mailSendingEmail"), message.getSubject(), StringUtils.print(recipients));
		// The administration event is fired before delivery is tried, so it is logged even when
		// sending then fails.
		EventHelper.fireInfoEvent("administration", EventLevel.INFO, logMsg);

		// Replaces any TO recipients already on the message.
		message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));

		session.getTransport();
		// Transport.send delivers through the session the message was created with;
		// createEmptyMessage binds messages to the session built in the constructor.
		Transport.send(message);
	}

	public void send(List<InternetAddress> recipients, String subject, String textBody, String htmlBody) throws AddressException, MessagingException, UnsupportedEncodingException {

		Message msg = createEmptyMessage(subject);

		// An alternative multipart lists its parts from plainest to richest, so text goes before
		// HTML and mail clients show the last format they support.
		Multipart mp = new MimeMultipart("alternative");

		if (textBody != null) {
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(textBody, UTF8_CHARSET);
			// Headers set after setText override its Content-Type and declare quoted-printable
			// transfer encoding.
			textPart.setHeader("Content-Type", TEXT_MIME_TYPE + UTF8_CHARSET_SPEC);
			textPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
			mp.addBodyPart(textPart);
		}

		if (htmlBody != null) {
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(htmlBody, UTF8_CHARSET);
			htmlPart.setHeader("Content-Type", HTML_MIME_TYPE + UTF8_CHARSET_SPEC);
			htmlPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
			mp.addBodyPart(htmlPart);
		}

		msg.setContent(mp);

		send(recipients, msg);
	}

	/**
	 * Reads the outgoing credentials from configuration on each request.
	 */
	private static Authenticator outgoingAuthenticator = new Authenticator() {
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(Server.getConfig().getMailOutgoingUsername(), Server.getConfig().getMailOutgoingPassword());
		}
	};

	public Properties getProperties() {
		return properties;
	}

	private class MailTransportListener implements TransportListener {
		@Override
		public void messageDelivered(TransportEvent transportEvent) {
			Log.MAIL.info("Message delivered: " + transportEvent.getMessage());
		}

		@Override
		public void messageNotDelivered(TransportEvent transportEvent) {
			Log.MAIL.warn("Message not delivered: " + transportEvent.getMessage());
		}

		@Override
		public void messagePartiallyDelivered(TransportEvent transportEvent) {
			Log.MAIL.warn("Message partially delivered: " + transportEvent.getMessage());
		}
	}
}
