/*
 * Base for message senders: keeps the Configuration given at construction for subclasses to read
 * settings from, plus a shared logger.
 */
package framework.commons.sender;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public abstract class AbstractMessageSender implements MessageSender {
	protected static final Logger		log					= Logger.getLogger(AbstractMessageSender.class);

	protected Configuration	configuration;

	public AbstractMessageSender(Configuration configuration) {
		this.configuration = configuration;
	}
}
