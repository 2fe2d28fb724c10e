/*
 * Sends text messages by HTTP POST with Commons HttpClient. send splits a comma-separated receiver
 * list and posts each number through sendBySignle to a fixed URL with fixed account fields,
 * printing the timing and response to standard output. sendOneByOne instead reads the uid, key and
 * URL from the inherited Configuration and posts the whole receiver string in one GBK-encoded form
 * request, writing to the shared logger. Each call creates its own HttpClient and releases the
 * connection in a finally block.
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
import org.apache.commons.httpclient.params.HttpMethodParams;

public class AdtimeMessageSender extends AbstractMessageSender {

	private final static String	ADTIME_SMS_URL		= "http://sms.106vip.com/sms.aspx";

	public AdtimeMessageSender(Configuration configuration) {
		super(configuration);
	}

	@Override
	public boolean send(String receiver, String title, String message) {
		// Each comma-separated number is sent in its own request. The result is true only when
		// every request succeeded.
		boolean success = true;
		// split keeps the text between commas as it is, so "a,b" sends two requests and a trailing
		// comma adds no empty entry. Spaces around numbers are kept.
		String[] receivers = receiver.split(",");
		for (String mobile : receivers) {
			// &= evaluates both sides, so the remaining numbers are still sent after one fails.
			success &= sendBySignle(mobile, title, message);
		}
		return success;
	}

	/**
	 * The second parameter is never sent; only the mobile number and message go into the form,
	 * with UTF-8 as the content charset.
	 */
	public boolean sendBySignle(String mobilephone, String deprecated, String message) {
		HttpClient client = new HttpClient();
		client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");

		PostMethod method = new PostMethod(ADTIME_SMS_URL);
		method.setParameter("userid", "<userid>");
		method.setParameter("account", "<account>");
		method.setParameter("password", "<password>");
		method.setParameter("mobile", mobilephone);
		method.setParameter("content", message);
		method.setParameter("action", "send");

		byte[] responseBody = null;
		boolean success = true;
		try {
			// Execute the method.
			long time = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			time = System.currentTimeMillis() - time;
			System.out.println("[" + ADTIME_SMS_URL + "] process time: " + time + " ms");
			// A non-200 status is a failure; the response body is still read.
			if (statusCode != HttpStatus.SC_OK) {
				success = false;
				System.out.println("Method failed: " + method.getStatusLine());
			}

			// Read the response body.
			responseBody = method.getResponseBody();
			// new String decodes the body with the platform default charset.
			System.out.println(new String(responseBody));

		} catch (HttpException e) {
			success = false;
			System.out.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			System.out.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Release the connection.
			method.releaseConnection();
		}
		// true only for a 200 response with no exception; the body is printed but not inspected.
		return success;
	}

	public boolean sendOneByOne(String receiver, String title, String message) {
		boolean success = true;
		String uid = configuration.getString(MessageConfigureKey.WEBCHINESE_UID.key());
		String key = configuration.getString(MessageConfigureKey.WEBCHINESE_KEY.key());
		String url = configuration.getString(MessageConfigureKey.WEBCHINESE_URL.key());
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(url);
		try {
			// Declares the form as GBK, and the reply below is decoded as GBK to match.
			method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=gbk");

			// The full receiver string goes into one smsMob field, so a comma list is sent as a
			// single request.
			NameValuePair[] data = { new NameValuePair("Uid", uid), new NameValuePair("Key", key), new NameValuePair("smsMob", receiver),
					new NameValuePair("smsText", message) };

			method.setRequestBody(data);

			// Execute the method.
			long time = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			time = System.currentTimeMillis() - time;
			log.info("[" + url + "] process time: " + time + " ms");
			if (statusCode != HttpStatus.SC_OK) {
				log.error("Method failed: " + method.getStatusLine());
				// Returns before reading the body, but the finally block still releases the
				// connection.
				return false;
			}

			// Read the response body.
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
			// Release the connection.
			method.releaseConnection();
		}
		return success;
	}

}
