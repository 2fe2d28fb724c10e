package framework.commons.sender;

/**
 * 接口 - 消息发送器
 */
public interface MessageSender {

	/**
	 * 发送信息
	 * @param receiver - 接收者，多个接收者用","分隔
	 * @param title - 信息标题
	 * @param message - 消息内容
	 * @return 是否发送成功
	 */
	boolean send(String receiver, String title, String message);
}
