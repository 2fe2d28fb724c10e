/*
 * Picks a MessageSender by platform and forwards send calls to it. The Configuration is either
 * passed in or loaded from the given properties files followed by the default file. Senders are
 * cached per platform in a static map shared by all assistants and are rebuilt when the cached one
 * was built with a different Configuration object. A send without a platform uses the default SMS
 * platform named in the configuration. The prefix signature also serves as the mail subject when
 * none is given.
 */
package framework.commons.sender;

import framework.configure.MessageConfigureKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * <p>信息发送助手</p>
 * <p>默认为短信发送</p>
 * 
 */
public class MessageSenderAssistant {

	private static final Logger log = Logger.getLogger(MessageSenderAssistant.class);
	private Configuration configuration;
	public static final String DEFAULT_CONFIGURATION_FILE = "message-sender-default.properties";
	public static final String DEFAULT_MESSAGE_PREFIX_SIGNATURE = "示例科技";
	/**
	 * Static cache of one sender per platform. An assistant with another configuration replaces
	 * the cached sender with one built on its own configuration.
	 */
	private static final Map<MessagePlatform, MessageSender> messageSenders = new HashMap<MessagePlatform, MessageSender>();
	private boolean timestamp = true;
	private String prefixSignature = DEFAULT_MESSAGE_PREFIX_SIGNATURE;
	private String suffixSignature;
	
	//此属性已废弃
	@Deprecated
	private ApplicationContext context;
	
	public MessageSenderAssistant(){
		this(DEFAULT_MESSAGE_PREFIX_SIGNATURE, null);
	}
	
	public MessageSenderAssistant(String suffixSignature){
		this(DEFAULT_MESSAGE_PREFIX_SIGNATURE, suffixSignature);
	}
	
	public MessageSenderAssistant(String prefixSignature, String suffixSignature){
		this.prefixSignature = prefixSignature;
		this.suffixSignature = suffixSignature;
		// A null file list loads only the default properties file.
		loadConfigurationFiles(null);
	}
	
	public MessageSenderAssistant(Configuration configuration){
		this(configuration, DEFAULT_MESSAGE_PREFIX_SIGNATURE, null);
	}
	
	public MessageSenderAssistant(Configuration configuration, String suffixSignature){
		this(configuration, DEFAULT_MESSAGE_PREFIX_SIGNATURE, suffixSignature);
	}
	
	public MessageSenderAssistant(Configuration configuration, String prefixSignature, String suffixSignature){
		this.prefixSignature = prefixSignature;
		this.suffixSignature = suffixSignature;
		// The given Configuration is used as is, and the default file is not loaded on top of it.
		this.configuration = configuration;
	}
	
	public MessageSenderAssistant(String[] configurationFiles){
		prefixSignature = DEFAULT_MESSAGE_PREFIX_SIGNATURE;
		suffixSignature = null;
		configuration = null;
		// The configuration is cleared so that loadConfigurationFiles does not return early. The
		// given files are loaded before the default file.
		loadConfigurationFiles(configurationFiles);
	}
	
	public MessageSenderAssistant(boolean timestamp){
		// this() has already loaded the default file, so only the flag changes here.
		this();
		this.timestamp = timestamp;
	}
	
	@Deprecated
	public MessageSenderAssistant(ApplicationContext context){
		this.context = context;
		loadConfigurationFiles(null);
	}
	
	@Deprecated
	public MessageSenderAssistant(ApplicationContext context, String prefixSignature){
		this.context = context;
		this.prefixSignature = prefixSignature;
		loadConfigurationFiles(null);
	}
	
	
	public MessageSender getMessageSender(String platform){
		MessagePlatform  messagePlatform = MessagePlatform.parse(platform);
		// An unknown platform name gives null instead of throwing.
		if(messagePlatform == null) return null;
		return this.getMessageSender(messagePlatform);
	}
	
	public MessageSender getMessageSender(MessagePlatform platform){
		if(platform == null) return null;
		
		MessageSender messageSender = messageSenders.get(platform);

		// The test is reference identity (==), not equality. Two distinct Configuration objects
		// with the same content still cause a rebuild. The cast holds for every sender this method
		// stores, because each one is created from a subclass of AbstractMessageSender.
		if(messageSender != null && ((AbstractMessageSender) messageSender).configuration == configuration) return messageSender;
		
		switch (platform) {
		case SMS_SW:
			// This platform always throws rather than returning null, so callers that only check
			// for null still see an exception.
			throw new IllegalArgumentException("废弃了对Spring版短信平台的支持");
		case SMS_SW_WEB:
			messageSender = new SWWebMessageSender(configuration);
			break;
		case SMS_WEBCHINESE:
			messageSender = new WebChineseMessageSender(configuration);
			break;
		case SMS_ADTIME:
			messageSender = new AdtimeMessageSender(configuration);
			break;
		case MAIL:
			messageSender = new MailMessageSender(configuration);
			break;
		default:
			break;
		}

		if(messageSender != null){
			messageSenders.put(platform, messageSender);
		}
		
		return messageSender;
	}

	
	public boolean sendSms(String mobile, String message){
		return this.sendSms(mobile, message, null);
	}
	
	public boolean sendSms(String mobile, String message, String signature){
		// A null platform makes send fall back to the configured default SMS platform.
		return this.send(null, mobile, null, message, signature);
	}

	
	public boolean sendMail(String email, String title, String message){
		// A null or empty title becomes "来自: " plus the prefix signature, for example "来自: 示例科技"
		// with the defaults, so the mail always carries a subject.
		if(title == null || title.length() == 0) 
			title = "来自: " + this.prefixSignature;

		return this.send(MessagePlatform.MAIL, email, title, message, null);
	}

	
	public boolean send(MessagePlatform platform, String receiver, String message){
		return this.send(platform, receiver, null, message, null);
	}
	
	public boolean send(MessagePlatform platform, String receiver, String title, String message, String signature){
		
		// A missing or unknown default platform value parses to null, and the call then ends in
		// the logged error and false.
		if(platform == null) platform = MessagePlatform.parse(configuration.getString(MessageConfigureKey.DEFAULT_SMS_PLATFORM.key()));
		MessageSender sender = this.getMessageSender(platform);
		
		if(sender == null) {
			log.error("未找到信息发送平台(" + (platform == null ? null : platform.value()) + ")对应的信息发送器");
			return false;
		}
		
		return sender.send(receiver, title, message);
	}
	
	public void setTimestamp(boolean timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 加载配置文件
	 */
	private void loadConfigurationFiles(String[] configurationFiles) {

		// 如果配置资源已经加载，则直接返回
		if (configuration != null)
			return;

		configuration = new PropertiesConfiguration();
		
		try {
			if (configurationFiles != null && configurationFiles.length > 0)
				for (String configurationFile : configurationFiles)
					((PropertiesConfiguration) configuration).load(configurationFile);

			((PropertiesConfiguration) configuration).load(DEFAULT_CONFIGURATION_FILE);
		} catch (ConfigurationException e) {
			// A load failure is only printed, so the configuration may be partly loaded and later
			// lookups may find keys missing.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		
		// The single-string constructor sets the suffix signature and loads the default properties
		// file.
		MessageSenderAssistant sender = new MessageSenderAssistant("示例科技");
		sender.send(MessagePlatform.SMS_ADTIME, "13800000000", "通知：hadoop集群服务器node01.example宕机");
		
	}

}
