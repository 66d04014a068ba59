/*
 * Polls the configured POP3 inbox and turns each message either into an event acknowledgement or
 * into an email event on the administration context, then deletes it. checkIncomingMail connects,
 * walks the messages and hands each one to processMessage. processMessage looks in the subject for
 * an event reference; on a match it sends the first non-blank line of the body as the
 * acknowledgement text. The helpers pull plain text out of MIME content, falling back to the raw
 * message stream. Nothing is thrown to callers, because every failure is logged.
 */
package com.renretec.linkserver.mail;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

public class MailChecker {
	
	private static final String POP3_PROTOCOL = "pop3";
	private static final String INBOX_FOLDER = "INBOX";

	/**
	 * Matches a subject that contains <context:event:id>. For example, 'Re: alarm
	 * <users.admin:overheat:42>' gives context users.admin, event overheat and id 42; the dot
	 * allowed in the first group permits dotted context paths, and any text around the tag is
	 * ignored.
	 */
	private static final Pattern EVENT_ID_PATTERN = Pattern.compile(".*<([\\w|\\.]+):(\\w+):([0-9]+)>.*");

	/**
	 * Does nothing until the context manager has started, or while no incoming username is
	 * configured.
	 */
	public static void checkIncomingMail() {
		try {
			
			if (!Server.getContextManager().isStarted())
				return;
			
			if (Server.getConfig().getMailIncomingUsername().length() == 0) {
				Log.MAIL.info("Incoming mail server username is not specified, skipping incoming mail processing");
				return;
			}

			Log.MAIL.debug("Checking incoming mail");

			Session session = Session.getDefaultInstance(Server.getMailManager().getProperties(), incomingAuthenticator);

			Store store = session.getStore(POP3_PROTOCOL);
			store.connect(Server.getConfig().getMailIncomingAddress(), Server.getConfig().getMailIncomingUsername(), Server.getConfig().getMailIncomingPassword());

			Folder folder = store.getFolder(INBOX_FOLDER);
			// The folder is opened read-write because messages are flagged deleted below, and
			// closing it with true expunges them.
			folder.open(Folder.READ_WRITE);

			Message[] msgs = folder.getMessages();
			if (msgs.length > 0)
				Log.MAIL.info("Read " + msgs.length + " messages from mail server");

			for (int i = 0; i < msgs.length; i++) {
				Message msg = msgs[i];
				
				// Messages without a sender are left untouched
				if (msg.getFrom() == null)
					continue;
				
				Log.MAIL.info("Processing message #" + i + " from " + msg.getFrom()[0] + ", subject '" + msg.getSubject() + "'");
				try {
					processMessage(msg);
				} catch (Exception ex) {
					Log.MAIL.error("Error processing message from " + msg.getFrom()[0] + ", subject '" + msg.getSubject() + "'", ex);
				}
				// The delete flag is set whether processing succeeded or failed, so a message is
				// never handled twice.
				msg.setFlag(Flags.Flag.DELETED, true);
			}

			folder.close(true);
			store.close();
		} catch (Exception ex) {
			Log.MAIL.error("Error checking incoming mail", ex);
		}
	}

	private static void processMessage(Message msg) {
		try {
			Matcher matcher = EVENT_ID_PATTERN.matcher(msg.getSubject());
			if (matcher.matches()) {

				String context = null, event = null;
				Long id = null;
				
				try {
					context = matcher.group(1);
					event = matcher.group(2);
					// A run of digits too long for a long makes valueOf throw; the empty catch
					// then leaves id null, and the check below ignores the message.
					id = Long.valueOf(matcher.group(3));
				} catch (Exception ex) {	
				}							

				if (context == null || event == null || id == null)
					return;

				Context eventContext = Server.getContextManager().get("events", Server.getCallerController());
				// The acknowledgement text is the first non-blank, trimmed line of the body, taken
				// from the first text/plain part or else from the raw message.
				String ack = getFirstLine(messageToString(msg));

				// The author is the bare address of the first sender when it is an internet
				// address, and its string form otherwise. The placeholder stays only when the
				// sender array is empty.
				String author = "Undefined e-mail";
				if (msg.getFrom().length > 0) {
					Address addr = msg.getFrom()[0];
					if (addr instanceof InternetAddress) {
						InternetAddress internetAddress = (InternetAddress) msg.getFrom()[0];
						author = internetAddress.getAddress();
					} else
						author = addr.toString();
				}

				// The acknowledge function of the events context receives context, event, id, text
				// and author, in that order.
				eventContext.callFunction("acknowledge", Server.getCallerController(), new Object[] { context, event, id, ack, author });

				EventHelper.fireInfoEvent("administration", EventLevel.INFO, MessageFormat.format(Lsres.get().getString("mailEventAck"), context, event, id) + ack);
			} else {
				String sender = StringUtils.print(msg.getFrom());

				String content = null;
				// The body is chosen in this order: a plain string body; otherwise the last
				// top-level text/plain part, then the first text/plain part found by depth-first
				// search, then the first part's content, and finally the content's own string
				// form.
				if (msg.getContent() instanceof String)
					content = msg.getContent().toString();
				else if (msg.getContent() instanceof Multipart) {
					MimeMultipart mp = (MimeMultipart)msg.getContent();

					for (int i = 0; i < mp.getCount(); i++) {
						BodyPart part = mp.getBodyPart(i);

						if (part.getContentType() != null && part.getContentType().startsWith("text/plain"))
							content = part.getContent().toString();
					}
					
					if (content == null)
						content = getTextContent(mp);
					
					if (content == null && mp.getCount() > 0)
						content = mp.getBodyPart(0).getContent().toString();
				}
				
				if (content == null)
					content = msg.getContent().toString();

				ServerContext administrationContext = Server.getContextManager().get("administration", Server.getCallerController());

				// The event row holds the sender list, the subject and the chosen body, in that
				// order, laid out by the format of the administration context's email event
				// definition.
				DataTable eventData = new DataTable(administrationContext.getEventDefinition("email").getFormat(), new Object[] { sender, msg.getSubject(), content });

				administrationContext.fireEvent("email", EventLevel.INFO, eventData);
			}
		} catch (Exception ex) {
			Log.MAIL.error("Error processing mail message", ex);
		}
	}

	private static String messageToString(Message msg) throws MessagingException, IOException {
		// Prefers extracted plain text and falls back to the full raw data stream when no
		// text/plain part is found.
		String textContent = getTextContent(msg.getContent());
		if (textContent != null) {
			return textContent;
		}
		return getContentAsText(msg);
	}

	/**
	 * A depth-first search that returns the trimmed text of the first text/plain part, going down
	 * into nested multipart parts. Any other content, a bare string included, gives null.
	 */
	private static String getTextContent(Object content) throws MessagingException, IOException {
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				String text = getTextContent(mp.getBodyPart(i));
				if (text != null) {
					return text;
				}
			}
			return null;
		} else if (content instanceof Part) {
			Part part = (Part) content;
			if (part.getContentType().startsWith("text/plain")) {
				return ((String) part.getContent()).trim();
			}
			if (part.isMimeType("multipart/*")) {
				return getTextContent(part.getContent());
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Copies the message's raw data stream line by line in the platform default charset, ending
	 * each line with a newline whatever the original line terminator was.
	 */
	private static String getContentAsText(Message msg) throws IOException, MessagingException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(msg.getDataHandler().getInputStream()));
		String line;
		do {
			line = br.readLine();
			if (line != null) {
				sb.append(line).append('\n');
			}
		} while (line != null);
		return sb.toString();

	}

	/**
	 * Returns the first line that is non-empty after trimming, so "\n  Done \nmore" gives "Done";
	 * text with no such line gives null.
	 */
	private static String getFirstLine(String s) throws IOException, MessagingException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s.getBytes())));
		String line;
		do {
			line = br.readLine();
			if (line != null) {
				String trimmed = line.trim();
				if (trimmed.length() > 0) {
					return trimmed;
				}
			}
		} while (line != null);
		return null;

	}

	/**
	 * Reads the incoming credentials from configuration on every request, so a changed username or
	 * password takes effect without rebuilding the authenticator.
	 */
	private static Authenticator incomingAuthenticator = new Authenticator() {
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(Server.getConfig().getMailIncomingUsername(), Server.getConfig().getMailIncomingPassword());
		}
	};
}
