/*
 * Sends SMTP mail through JavaMail and acts as its own Authenticator, so the session receives the
 * stored user and password. Setters collect the server, TLS and timeout settings, the addresses
 * and the body. send builds the session properties, returns false for incomplete input, assembles
 * a one-part multipart message and tries Transport.send up to three times. The constructor
 * registers content handlers in the default command map, which is shared by the whole process, so
 * each new instance registers them again.
 */
package app.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends Authenticator {
	/**
	 * Milliseconds kept as a string because it goes straight into the session properties; the same
	 * value is used for connect and read timeouts.
	 */
	private String timeout = "3000";

	private String host = "";

	private String port = "25";

	/**
	 * Used only as the SSL socket factory port when SSL is enabled; mail.smtp.port still comes
	 * from port.
	 */
	private String sslPort = "25";

	private String user = "";

	private String password = "";

	private String fromAddress = "";

	private String fromName;

	private String[] toAddresses;

	private String[] ccAddresses;

	private String subject = "";

	private String textBody = "";

	private String htmlBody;

	private boolean debug = false;

	private boolean sslEnabled;

	private boolean startTls;

	/**
	 * Defaults to true, so buildProperties requests SMTP authentication.
	 */
	private boolean auth = true;

	private boolean trustAll;

	/**
	 * Holds the properties built by the last send call; null until send has run.
	 */
	private Properties properties;

	private Multipart multipart = new MimeMultipart();

	public MailSender() {
		// Without these mappings, JavaMail can fail to find a DataContentHandler when it writes
		// text, multipart or message content.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	private Properties buildProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", this.host);

		if (this.debug) {
			props.put("mail.debug", "true");
		}
		if (this.auth) {
			props.put("mail.smtp.auth", "true");
		}
		props.put("mail.smtp.port", this.port);
		if (isStartTls())
			props.put("mail.smtp.starttls.enable", "true");
		// SSL mode sets both a socket factory on sslPort and mail.smtp.ssl.enable.
		if (isSslEnabled()) {
			props.put("mail.smtp.socketFactory.port", this.sslPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.ssl.enable", "true");
		}

		// POP3 and SMTPS timeouts are set as well, so any protocol this session opens gets the
		// same limit.
		props.setProperty("mail.pop3.connectionpooltimeout", this.timeout);
		props.setProperty("mail.pop3.connectiontimeout", this.timeout);
		props.setProperty("mail.pop3.timeout", this.timeout);
		props.setProperty("mail.smtp.connectiontimeout", this.timeout);
		props.setProperty("mail.smtp.timeout", this.timeout);
		props.setProperty("mail.smtps.connectiontimeout", this.timeout);
		props.setProperty("mail.smtps.timeout", this.timeout);
		return props;
	}

	public String getHtmlBody() {
		return this.htmlBody;
	}

	public Properties getProperties() {
		return this.properties;
	}

	public boolean isTrustAll() {
		return this.trustAll;
	}

	public boolean isSslEnabled() {
		return this.sslEnabled;
	}

	public boolean isStartTls() {
		return this.startTls;
	}

	/**
	 * Returns false without sending when the user, password, sender or subject is empty, when
	 * there are no recipients, or when both bodies are empty. setTo and setCc must both be called
	 * first, even with an empty cc array, because both arrays are read for their length. An
	 * invalid address or a third send failure throws MessagingException.
	 */
	public boolean send() throws MessagingException {
		// Rebuilt on every call, so setter changes made between sends take effect.
		this.properties = buildProperties();
		if (this.user.equals("") || this.password.equals("") || this.toAddresses.length <= 0
				|| this.fromAddress.equals("") || this.subject.equals("") || (this.textBody.equals("")
						&& (this.htmlBody == null || this.htmlBody.equals("")))) {
			return false;
		}
		// Passing this as the authenticator makes the session call getPasswordAuthentication when
		// authentication is on.
		Session session = Session.getInstance(this.properties, this);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(this.fromAddress));
		InternetAddress[] toAddresses = new InternetAddress[this.toAddresses.length];

		for (int i = 0; i < this.toAddresses.length; i++) {
			toAddresses[i] = new InternetAddress(this.toAddresses[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, toAddresses);
		InternetAddress[] ccAddresses = new InternetAddress[this.ccAddresses.length];

		for (int i = 0; i < this.ccAddresses.length; i++) {
			ccAddresses[i] = new InternetAddress(this.ccAddresses[i]);
		}
		msg.setRecipients(Message.RecipientType.CC, ccAddresses);
		msg.setSubject(this.subject);
		msg.setSentDate(new Date());
		this.multipart = new MimeMultipart();
		// When an HTML body is set, it alone is sent and the text body is ignored; otherwise a
		// single plain-text part is used.
		if (getHtmlBody() != null) {
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(getHtmlBody(), "text/html; charset=utf-8");
			htmlPart.setDisposition("inline");
			this.multipart.addBodyPart(htmlPart);
		} else {
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setText(this.textBody);
			this.multipart.addBodyPart(mbp);
		}
		msg.setContent(this.multipart);

		// For example, failures at tries 0 and 1 are printed and retried at once, and a failure at
		// try 2 is rethrown. Any other throwable ends the loop on its first occurrence.
		for (int tries = 0; tries < 3; tries++) {
			try {
				Transport.send(msg);
				break;
			} catch (MessagingException e) {
				e.printStackTrace();
				if (tries < 2) {
					continue;
				}

				throw e;
			} catch (Throwable t) {
				t.printStackTrace();
				throw t;
			}
		}

		return true;
	}

	public MailSender(String user, String password) {
		this();
		this.user = user;
		this.password = password;
	}

	/**
	 * Returns the credentials from the two-argument constructor, or empty strings if the
	 * no-argument constructor was used.
	 */
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.user, this.password);
	}

	public void setCc(String[] aCc) {
		this.ccAddresses = aCc;
	}

	public void setDebug(boolean aDebug) {
		this.debug = aDebug;
	}

	public void setFrom(String fromAddress, String fromName) {
		this.fromAddress = fromAddress;
		this.fromName = fromName;
	}

	public void setHost(String aHost) {
		this.host = aHost;
	}

	public void setHtmlBody(String aHtmlBody) {
		this.htmlBody = aHtmlBody;
	}

	public void setTrustAll(boolean trustAll) {
		this.trustAll = trustAll;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public void setPort(String aPort) {
		this.port = aPort;
	}

	public void setSslPort(String sslPort) {
		this.sslPort = sslPort;
	}

	public void setSslEnabled(boolean enable) {
		this.sslEnabled = enable;
	}

	public void setSubject(String aSubject) {
		this.subject = aSubject;
	}

	public void setStartTls(boolean startTls) {
		this.startTls = startTls;
	}

	public void setTo(String[] aTo) {
		this.toAddresses = aTo;
	}
}
