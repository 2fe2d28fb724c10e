/*
 * Sends an SMS through a form-encoded HTTP POST carrying Uid, Key, smsMob and smsText. send splits
 * the receivers on commas and makes one request per number through sendBySignle. Uid, key and URL
 * are read from the configuration for each request. A request counts as successful on HTTP 200
 * with no exception, and the response body is only logged.
 */
package framework.commons.sender;

import framework.configure.MessageConfigureKey;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * webchinese调用接口方式的消息发送<br/>
 * post方式
 */
public class WebChineseMessageSender extends AbstractMessageSender {

	public WebChineseMessageSender(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * One request per comma-separated number. The result is true only when every request
	 * succeeded. A null receiver throws NullPointerException.
	 */
	@Override
	public boolean send(String receiver, String title, String message) {
		boolean success = true;
		// Numbers are not trimmed, so any space after a comma is sent as part of the number.
		String[] receivers = receiver.split(",");
		for (String mobile : receivers) {
			// The non-short-circuit &= keeps sending after a failure. For example, with "a,b"
			// where "a" fails, "b" is still sent and the result is false.
			success &= sendBySignle(mobile, title, message);
		}
		return success;
	}

	/**
	 * A reply with status 200 returns true even if its body reports an error, because the body is
	 * only logged.
	 */
	public boolean sendBySignle(String receiver, String title, String message) {

		String uid = configuration.getString(MessageConfigureKey.WEBCHINESE_UID.key());
		String key = configuration.getString(MessageConfigureKey.WEBCHINESE_KEY.key());
		String url = configuration.getString(MessageConfigureKey.WEBCHINESE_URL.key());

		boolean success = true;

		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(url);

		try {
			// HttpClient takes the charset from this header when it URL-encodes the form fields,
			// so the text is sent as GBK.
			method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=gbk");

			NameValuePair[] data = { 
					new NameValuePair("Uid", uid),
					new NameValuePair("Key", key), 
					new NameValuePair("smsMob", receiver),
					new NameValuePair("smsText", message) };

			method.setRequestBody(data);
			long time = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			time = System.currentTimeMillis() - time;
			log.info("[" + url + "] process time: " + time + " ms");

			if (statusCode != HttpStatus.SC_OK) {
				log.error("Method failed: " + method.getStatusLine());
				// The early return still passes through the finally block, so the connection is
				// released.
				return false;
			}

			// The reply is decoded as GBK to match the request charset.
			String responseBody = new String(method.getResponseBody(), "GBK");
			log.info(responseBody);
		} catch (HttpException e) {
			success = false;
			log.error("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			log.error("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}

		return success;
	}
}
