/*
 * Sends HTML mail through JavaMail from one of several configured sender mailboxes. The
 * constructor first fills a static map of SMTP servers, keyed by domain, and then builds the
 * mailbox list. Each mailbox finds its server in that map by the domain of its address, so the
 * servers must be loaded first. The map is shared by all instances and is cleared and refilled on
 * every construction, while the mailbox list belongs to each instance. Each send picks a mailbox
 * and opens a new Session with that mailbox's SMTP properties and authenticator, and any exception
 * turns into a false result.
 */
package framework.commons.sender;

import framework.configure.MessageConfigureKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * 邮件消息发送器
 * 
 */
public class MailMessageSender extends AbstractMessageSender {
	
	/**
	 * Keyed by the host minus its first label, for example "smtp.example.com" is stored as
	 * "example.com", which is the domain that Mailbox looks up. A later entry with the same key
	 * replaces the earlier one.
	 */
	private static Map<String, MailSmtp> mailSmtps = new HashMap<String, MailSmtp>();
	/**
	 * Sender list of this instance, built by the constructor.
	 */
	private List<Mailbox> mailboxs = new ArrayList<Mailbox>();
	/**
	 * Holds the index that getMailbox returned last time. The starting value of -1 matches no
	 * index, so the first random pick is always accepted.
	 */
	private int selectedIndex = -1;
	
	public MailMessageSender(Configuration configuration) {
		super(configuration);
		
		// The order matters because the Mailbox constructor resolves its server from mailSmtps, so
		// servers have to be present before loadSendMails runs.
		loadSmtpHosts();
		loadSendMails();
	}
	
	public boolean send(String receiver, String title, String message) {
		
		boolean success = true;
		// getMailbox needs at least one configured mailbox, because Random.nextInt rejects a bound
		// of 0.
		Mailbox mailbox = this.getMailbox();
		
		log.debug("当前发件箱: " + mailbox.getMailbox());
		
		// A new session is created on every call rather than the shared default one, so each
		// mailbox authenticates with its own credentials.
		Session session = Session.getInstance(mailbox.getMailSmtp().getMailSmtpProperties(), mailbox.getAuthenticator()); 
		session.setDebug(configuration.getBoolean(MessageConfigureKey.MAIL_SESSION_DEBUG.key()));
		
		MimeMessage mimeMessage = new MimeMessage(session);
		
		try {
			mimeMessage.setFrom(new InternetAddress(mailbox.getMailbox()));			
			// With strict set to false, a comma-separated list is accepted. A malformed address
			// lands in the catch below and makes the result false.
			InternetAddress[] toAddress = InternetAddress.parse(receiver, false);
			mimeMessage.setRecipients(Message.RecipientType.TO, toAddress);
			
			if(title != null)
				mimeMessage.setSubject(title);
			
			mimeMessage.setDataHandler(new DataHandler("testHtml", "text/html"));
			// The body is sent as HTML in the GBK charset.
			mimeMessage.setContent(message, "text/html;charset=gbk");
			
			// Address and transport failures are all caught here. The caller sees only false, and
			// the stack trace goes to stderr.
			Transport.send(mimeMessage);			
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		
		return success;
	}
	
	
	/**
	 * Each entry has the form "host[,port[,auth]]". For example, "smtp.example.com,465" gives the
	 * name "example.com", port 465 and auth "true". Tokens after the third are ignored.
	 */
	private void loadSmtpHosts(){
		mailSmtps.clear();
		String[] smtpHosts = configuration.getStringArray(MessageConfigureKey.MAIL_SMTP.key());
		
		for(String smtpHost : smtpHosts){
			if(StringUtils.isBlank(smtpHost)) continue;
			
			MailSmtp mailSmtp = null;
			String[] token = smtpHost.split(",");
			if(token.length == 1)
				mailSmtp = new MailSmtp(token[0].trim());
			else if(token.length == 2)
				mailSmtp = new MailSmtp(token[0].trim(), token[1].trim());
			else
				mailSmtp = new MailSmtp(token[0].trim(), token[1].trim(), token[2].trim());
			
			mailSmtps.put(mailSmtp.getName(), mailSmtp);
		}
	}
	
	
	/**
	 * Each entry must have the form "address|password". An address with an unconfigured domain
	 * throws out of the constructor. Entries with the same address are dropped after the first
	 * one, because Mailbox equality compares only the address.
	 */
	private void loadSendMails(){
		mailboxs.clear();
		String[] fromMailboxs = configuration.getStringArray(MessageConfigureKey.MAIL_FROM.key());
		
		for(String fromMailbox : fromMailboxs){
			if(StringUtils.isBlank(fromMailbox.trim())) continue;
			
			String[] token = fromMailbox.split("\\|");
			
			Mailbox mailbox = new Mailbox (token[0].trim(), token[1].trim());
			if(!mailboxs.contains(mailbox)) mailboxs.add(mailbox);
		}
	}
	
	
	/**
	 * The method is synchronized so that threads sharing one sender read and update selectedIndex
	 * together. With n of at least 2 it draws again until the index differs from the last one. For
	 * example, with 3 mailboxes and a last pick of 1, it returns 0 or 2.
	 */
	private synchronized Mailbox getMailbox(){
		
		int mailboxCount = mailboxs.size();
		
		if(mailboxCount == 1) {
			selectedIndex = 0;
			return mailboxs.iterator().next();
		}
		
		// 随机选取与上次不同的发件箱
		Random random = new Random();
		int nextSelectedIndex = -1;
		
		do {
			nextSelectedIndex = random.nextInt(mailboxCount);
		} while (nextSelectedIndex == selectedIndex);
		
		selectedIndex = nextSelectedIndex;
		
		return mailboxs.get(selectedIndex);
	}
	
	
	/**
	 * Holds one SMTP server with port defaulting to "25" and auth defaulting to "true". Its
	 * JavaMail Properties are built lazily, and every setter except setName clears the cache so
	 * that the next call rebuilds it. Equality uses only host and port.
	 */
	public static class MailSmtp {
		
		private String name;
		private String smtpHost;
		private String port = "25";
		private String auth = "true";
		private Properties props;
		
		public MailSmtp(String smtpHost) {
			if(StringUtils.isBlank(smtpHost)) throw new IllegalArgumentException("SMTP服务器不允许为空");
			this.smtpHost = smtpHost;
			// When the host has no dot, indexOf returns -1 and the whole host becomes the name.
			this.name = smtpHost.substring(smtpHost.indexOf(".") + 1);
		}
		public MailSmtp(String smtpHost, String port) {
			this(smtpHost);
			if(StringUtils.isNotBlank(port)) this.port = port;
		}
		public MailSmtp(String smtpHost, String port, String auth) {
			this(smtpHost, port);
			// A blank port keeps "25", but auth is stored as given, even if it is blank.
			this.auth = auth;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getSmtpHost() {
			return smtpHost;
		}
		public void setSmtpHost(String smtpHost) {
			this.smtpHost = smtpHost;
			this.props = null;
		}
		public String getPort() {
			return port;
		}
		public void setPort(String port) {
			this.port = port;
			this.props = null;
		}
		public String getAuth() {
			return auth;
		}
		public void setAuth(String auth) {
			this.auth = auth;
			this.props = null;
		}
		/**
		 * The same Properties object is returned until a setter clears it, so every session built
		 * from this server shares it.
		 */
		public Properties getMailSmtpProperties(){
			if(props == null){
				props = new Properties();
				props.put("mail.smtp.host", smtpHost);
				props.put("mail.smtp.port", port);
				props.put("mail.smtp.auth", auth);
				props.put("mail.transport.protocol", "smtp");
			}

			return props;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((port == null) ? 0 : port.hashCode());
			result = prime * result + ((smtpHost == null) ? 0 : smtpHost.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MailSmtp other = (MailSmtp) obj;
			if (port == null) {
				if (other.port != null)
					return false;
			} else if (!port.equals(other.port))
				return false;
			if (smtpHost == null) {
				if (other.smtpHost != null)
					return false;
			} else if (!smtpHost.equals(other.smtpHost))
				return false;
			return true;
		}
	}
	
	
	/**
	 * Holds one sender address with its password and SMTP server. The username used for
	 * authentication is only the local part before "@", not the full address.
	 */
	public static class Mailbox {

		String username;
		String password;
		private String mailbox;
		private MailSmtp mailSmtp;
		private Authenticator authenticator;
		
		/**
		 * The address must contain "@", otherwise substring(0, -1) throws. The domain after "@"
		 * selects the SMTP server, and an unknown domain throws IllegalArgumentException.
		 */
		public Mailbox(String mailbox, String password) {
			this.mailbox = mailbox;
			this.password = password;
			
			int pos = mailbox.indexOf("@");
			this.username = mailbox.substring(0, pos);
			
			this.mailSmtp = mailSmtps.get(mailbox.substring(pos + 1));
			if(mailSmtp == null) 
				throw new IllegalArgumentException("邮箱(" + mailbox + ")未配置SMTP服务器");
		}
		
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
			this.authenticator = null;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
			this.authenticator = null;
		}
		public String getMailbox() {
			return mailbox;
		}
		public void setMailbox(String mailbox) {
			this.mailbox = mailbox;
		}
		public MailSmtp getMailSmtp() {
			return mailSmtp;
		}
		public void setMailSmtp(MailSmtp mailSmtp) {
			this.mailSmtp = mailSmtp;
		}

		public Authenticator getAuthenticator(){
			
			if(authenticator == null)
				authenticator = new Authenticator(){
					// It reads the username and password fields when the session asks for them,
					// not when the authenticator was created.
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password);
					}
				};

			return authenticator;
		}

		/**
		 * Only the address counts for hashCode, consistent with equals and with the duplicate
		 * check in loadSendMails.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ( (mailbox == null) ? 0 : mailbox.hashCode() );
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			Mailbox other = (Mailbox) obj;
			if (mailbox == null) {

				if (other.mailbox != null) {
					return false;
				}

			} else if (!mailbox.equals(other.mailbox)) {
				return false;
			}

			return true;
		}
	}
	
}
