/*
 * Stand-in for the SMS gateways (swweb, webchinese, adtime) that the message senders post to; the
 * real gateways are outside servers. Start it with: java stubs/sms/SmsGateway.java PORT
 * It listens on 127.0.0.1, takes every POSTed form on any path, decoded in the charset that the
 * Content-Type names (UTF-8 where none is named), and answers 400 where the receiver (num, smsMob
 * or mobile) or the text (content or smsText) is missing or blank; else it prints the path,
 * receiver and text, keeps the parameters in REQUESTS and answers 200 with the receiver count.
 */
package sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGateway {

	/**
	 * The parameters of each accepted request in arrival order, with "path" added, for a caller in
	 * the same JVM.
	 */
	public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<Map<String, String>>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SmsGateway::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("SMS gateway stand-in on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String charset = "UTF-8";
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int pos = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		if (pos > -1) {
			charset = contentType.substring(pos + "charset=".length()).trim();
		}

		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), "ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String receiver = first(params, "num", "smsMob", "mobile");
		String text = first(params, "content", "smsText");

		int status = 400;
		String answer = "receiver and text are required";
		if (receiver != null && text != null) {
			System.out.println(path + " " + receiver + " " + text);
			params.put("path", path);
			REQUESTS.add(params);
			status = 200;
			answer = String.valueOf(receiver.split(",").length);
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The first of the names whose value is not blank.
	 */
	private static String first(Map<String, String> params, String... names) {
		for (String name : names) {
			String value = params.get(name);
			if (value != null && value.trim().length() > 0) {
				return value;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
