/*
 * Checks the SMS platforms of MessageSenderAssistant against SmsGateway, a local HTTP server that
 * records each request's path and parameters in REQUESTS. The assistant comes from
 * ConfigurationFactory after sender-test.properties is added, and REQUESTS is cleared before every
 * test so that indexes start at zero. The tests cover swweb as the default with an MD5 sign, one
 * webchinese request per number, adtime's per-number requests, finding senders by name, a retired
 * platform and blank texts.
 */
package framework.commons.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sms.SmsGateway.REQUESTS;

import framework.configure.Configuration;
import framework.configure.ConfigurationFactory;
import framework.configure.MessageConfigureKey;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sms.SmsGateway;

public class MessageSenderAssistantTest {

	private static HttpServer gateway;
	private static MessageSenderAssistant assistant;

	@BeforeClass
	public static void startGateway() throws Exception {
		// port 80, since the adtime gateway's URL has no port
		gateway = SmsGateway.start(80);
		// The file is added before the assistant is built, so its senders see the site, uid and
		// default platform values asserted below.
		ConfigurationFactory.addConfigurationFiles(new String[] { "sender-test.properties" });
		assistant = ConfigurationFactory.getMessageSender();
	}

	@AfterClass
	public static void stopGateway() {
		// A delay of 0 stops the server without waiting for open exchanges.
		gateway.stop(0);
	}

	@Before
	public void clearRequests() {
		// The list is static and shared by all tests; clearing it makes index 0 the current test's
		// first request.
		REQUESTS.clear();
	}

	@Test
	public void swwebIsTheDefaultPlatformAndSignsTheRequest() throws Exception {
		assertTrue(assistant.sendSms("13800000001", "验证码 1234"));

		assertEquals(1, REQUESTS.size());
		Map<String, String> request = REQUESTS.get(0);
		assertEquals("/swweb", request.get("path"));
		assertEquals("site-1", request.get("siteId"));
		assertEquals("13800000001", request.get("num"));
		assertEquals("验证码 1234", request.get("content"));
		// The sign is the MD5 hex of the URL-encoded concatenation of site id, number, text and
		// secret, in that order.
		assertEquals(DigestUtils.md5Hex(URLEncoder.encode("site-1" + "13800000001" + "验证码 1234" + "secret", "UTF-8")),
				request.get("sign"));
	}

	@Test
	public void webchineseSendsOneGbkRequestPerNumber() {
		// Two comma-separated numbers give two requests, in list order, each carrying the text
		// decoded back to 你好.
		assertTrue(assistant.send(MessagePlatform.SMS_WEBCHINESE, "13800000001,13800000002", "你好"));

		assertEquals(2, REQUESTS.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("/webchinese", REQUESTS.get(i).get("path"));
			assertEquals("uid-1", REQUESTS.get(i).get("Uid"));
			assertEquals("1380000000" + (i + 1), REQUESTS.get(i).get("smsMob"));
			assertEquals("你好", REQUESTS.get(i).get("smsText"));
		}
	}

	@Test
	public void adtimeSendsEachNumberToItsFixedUrl() {
		assertTrue(assistant.send(MessagePlatform.SMS_ADTIME, "13800000001,13800000002", "通知"));
		// main sends one more message; it shows up as the third request, to 13800000000, with a
		// text that starts with 通知：.
		MessageSenderAssistant.main(new String[0]);

		assertEquals(3, REQUESTS.size());
		assertEquals("13800000001", REQUESTS.get(0).get("mobile"));
		assertEquals("13800000002", REQUESTS.get(1).get("mobile"));
		assertEquals("13800000000", REQUESTS.get(2).get("mobile"));
		assertEquals("/sms.aspx", REQUESTS.get(1).get("path"));
		assertEquals("send", REQUESTS.get(1).get("action"));
		assertEquals("通知", REQUESTS.get(1).get("content"));
		assertTrue(REQUESTS.get(2).get("content").startsWith("通知："));

		AdtimeMessageSender sender = (AdtimeMessageSender) assistant.getMessageSender("adtime");
		// Called directly with null as the second argument, sendOneByOne sends one webchinese
		// request with both numbers in a single smsMob value.
		assertTrue(sender.sendOneByOne("13800000001,13800000002", null, "通知"));
		assertEquals("/webchinese", REQUESTS.get(3).get("path"));
		assertEquals("13800000001,13800000002", REQUESTS.get(3).get("smsMob"));
	}

	@Test
	public void platformChoice() {
		assertTrue(assistant.getMessageSender("web") instanceof WebChineseMessageSender);
		// An unknown name gives null, and an unknown default platform makes sendSms return false
		// instead of throwing.
		assertNull(assistant.getMessageSender("nope"));

		Configuration configuration = new Configuration();
		configuration.setProperty(MessageConfigureKey.DEFAULT_SMS_PLATFORM, "nope");
		assertFalse(new MessageSenderAssistant(configuration).sendSms("13800000001", "x"));

		try {
			// SMS_SW throws IllegalArgumentException rather than returning false.
			assistant.send(MessagePlatform.SMS_SW, "13800000001", "x");
			fail("the sw platform is retired");
		} catch (IllegalArgumentException expected) {
		}

		// the gateway answers a blank text with 400
		assertFalse(assistant.sendSms("13800000001", " "));
		assertFalse(assistant.send(MessagePlatform.SMS_WEBCHINESE, "13800000001", " "));
		// Whatever the gateway answers, REQUESTS has to stay empty for the blank texts.
		assertTrue(REQUESTS.isEmpty());
	}
}
