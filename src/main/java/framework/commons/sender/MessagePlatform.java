/*
 * Lists the supported sending platforms, each tied to a configuration string. parse maps the
 * string back to its constant and returns null for an unknown or null string.
 */
package framework.commons.sender;

/**
 * 信息发送平台
 * 
 */
public enum MessagePlatform {
	
	SMS_SW("sw"), SMS_SW_WEB("swweb"), SMS_WEBCHINESE("web"), SMS_ADTIME("adtime"), MAIL("mail");
	final String platform;
	
	MessagePlatform(String platform){ this.platform = platform; }
	public String value(){ return this.platform; } 
	public static MessagePlatform parse(String platform){
		if(SMS_SW.value().equals(platform)) return SMS_SW;
		if(SMS_SW_WEB.value().equals(platform)) return SMS_SW_WEB;
		if(SMS_WEBCHINESE.value().equals(platform)) return SMS_WEBCHINESE;
		if(MAIL.value().equals(platform)) return MAIL;
		if(SMS_ADTIME.value().equals(platform)) return SMS_ADTIME;
		return null;
	}
}
