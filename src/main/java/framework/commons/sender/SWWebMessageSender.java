/*
 * Sends an SMS as one HTTP POST to a configured URL with the site id, receiver, content and an MD5
 * sign. Site id, key and URL are read from the configuration on every call. The result is true
 * only for an HTTP 200 reply with no protocol or I/O exception, and the reply body is not checked.
 */
package framework.commons.sender;

import framework.configure.MessageConfigureKey;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 短信网站接口方式的消息发送
 * 
 */
public class SWWebMessageSender extends AbstractMessageSender {

	public SWWebMessageSender(Configuration configuration) {
		super(configuration);
	}

	@Override
	public boolean send(String receiver, String title, String message) {
		
		String siteId = configuration.getString(MessageConfigureKey.SWWEB_SITE_ID.key());
		String key = configuration.getString(MessageConfigureKey.SWWEB_KEY.key());
		String url = configuration.getString(MessageConfigureKey.SWWEB_URL.key());
		
		boolean success = true;

		HttpClient client = new HttpClient();
		// Form parameters are encoded as UTF-8.
		client.getParams().setParameter("http.protocol.content-charset", "utf-8");
		PostMethod method = new PostMethod(url);

		try {
			method.setParameter("siteId", siteId);
			method.setParameter("num", receiver);
			method.setParameter("content", message);
			// The sign is the lowercase hex MD5 of the UTF-8 URL-encoded concatenation siteId +
			// receiver + message + key. The key is sent only inside this digest.
			method.setParameter("sign", DigestUtils.md5Hex(URLEncoder.encode(siteId + receiver + message + key, "UTF-8")));
			
			long time = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			time = System.currentTimeMillis() - time;
			log.info("[" + url +"] process time: " + time + " ms");
			
			log.info(message);

			if (statusCode != HttpStatus.SC_OK) {
				log.error("Method failed: " + method.getStatusLine());
				// The early return still passes through the finally block, so the connection is
				// released.
				return false;
			}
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
