/*
 * Keeps one Configuration per name in a static map, creating it on first request and returning the
 * same instance afterwards; methods without a name use "default". Every access to the map happens
 * inside synchronized static methods, all locking on the class. A file list takes effect only when
 * its name is first created, and later lists for that name are ignored. The getMessageSender
 * variants wrap a named Configuration in a new MessageSenderAssistant on every call.
 */
package framework.configure;

import framework.commons.sender.MessageSenderAssistant;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigurationFactory {
	private static final Logger log = Logger.getLogger(ConfigurationFactory.class);
	private static final String DEFAULT_CONF_NAME = "default";
	private static final Map<String, Configuration> configurations = new HashMap<String, Configuration>();
	
	public static void addConfigurationFiles(String[] configurationFiles) {
		addConfigurationFiles(DEFAULT_CONF_NAME, configurationFiles);
	}
	
	/**
	 * Only the first call for a name applies its files; with a null list addConfigurationFile
	 * returns early and the new Configuration holds just the two default files.
	 */
	public static synchronized void addConfigurationFiles(String name, String[] configurationFiles) {
		if (!configurations.containsKey(name)) {
			Configuration configuration = new Configuration();
			configuration.addConfigurationFile(configurationFiles);
			configurations.put(name, configuration);
		}
	}
	
	public static Configuration getConfiguration() {
		return getConfiguration(DEFAULT_CONF_NAME);
	}
	
	public static Configuration getConfiguration(String[] configurationFiles) {
		return getConfiguration(DEFAULT_CONF_NAME, configurationFiles);
	}
	
	public static Configuration getConfiguration(String name) {
		return getConfiguration(name, null);
	}
	
	public static synchronized Configuration getConfiguration(String name, String[] configurationFiles) {
		// Calling another synchronized method on the same class lock is allowed because Java
		// monitors are reentrant.
		addConfigurationFiles(name, configurationFiles);
		Configuration configuration = configurations.get(name);
		if (configuration == null) {
			configuration = new Configuration();
			configurations.put(name, configuration);
		}
		return configuration;
	}
	
	public static MessageSenderAssistant getMessageSender() {
		// Each call builds a new assistant, but all of them share the single default
		// Configuration.
		return new MessageSenderAssistant(getConfiguration());
	}
	
	public static MessageSenderAssistant getMessageSender(String prefixSignature, String suffixSignature) {
		return new MessageSenderAssistant(getConfiguration(), prefixSignature, suffixSignature);
	}
	
	public static MessageSenderAssistant getMessageSender(String confName) {
		return new MessageSenderAssistant(getConfiguration(confName));
	}
	
	public static MessageSenderAssistant getMessageSender(String confName,
			String prefixSignature, String suffixSignature) {
		return new MessageSenderAssistant(getConfiguration(confName), prefixSignature, suffixSignature);
	}
}
