/*
 * Names the property keys for message sending: the default SMS platform, the site ID or UID, key
 * and URL for each SMS platform, and the mail SMTP server, sender and session debug flag. They can
 * be read through Configure's ConfigureKey overloads.
 */
package framework.configure;

/**
 * 消息有关配置
 */
public enum MessageConfigureKey implements ConfigureKey {

    /**
     * 默认的短信平台
     */
    DEFAULT_SMS_PLATFORM("sender.default.sms.platform"),
    /**
     * swweb平台ID
     */
    SWWEB_SITE_ID("sender.swweb.siteid"),
    /**
     * swweb平台key
     */
    SWWEB_KEY("sender.swweb.key"),
    /**
     * swweb平台URL
     */
    SWWEB_URL("sender.swweb.url"),
    /**
     * 短信平台uid
     */
    WEBCHINESE_UID("sender.webchinese.uid"),
    /**
     * 短信平台key
     */
    WEBCHINESE_KEY("sender.webchinese.key"),
    /**
     * 短信平台url
     */
    WEBCHINESE_URL("sender.webchinese.url"),

    /**
     * 邮件服务服务器
     */
    MAIL_SMTP("sender.mail.smtp"),
    /**
     * 邮件服务发送来源
     */
    MAIL_FROM("sender.mail.from"),
    /**
     * 邮件session处于调试模式
     */
    MAIL_SESSION_DEBUG("sender.mail.session.debug"),
    ;

    final String property;

    MessageConfigureKey(String property) {
        this.property = property;
    }

    @Override
    public String key() {
        return property;
    }

}
