/*
 * Stand-in for the recognition server, which can't be had here. It answers the library's keyword,
 * device id and upload requests on 127.0.0.1; its "recognition" only walks the AMR-NB frames of
 * the upload and reports their count and length. JDK only, so it also runs from the shell:
 *   java stubs/com/eltanix/stubs/RecognitionServer.java PORT stubs/contexts.xml
 */
package com.eltanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecognitionServer {
	// bytes of an AMR-NB frame, header byte included, by the mode in bits 3-6 of that byte
	private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Map<String, String> contexts = new HashMap<>();
	private final Map<String, Integer> deviceIds = new HashMap<>();
	private final AtomicInteger keywordRequests = new AtomicInteger();
	private final AtomicInteger uploads = new AtomicInteger();
	private HttpServer server;

	/** Reads the contexts file: each app's context elements, as the keyword reply lists them. */
	public RecognitionServer(File contextsFile) throws Exception {
		NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(contextsFile)
				.getElementsByTagName("app");
		for (int i = 0; i < apps.getLength(); i++) {
			Element app = (Element) apps.item(i);
			NodeList entries = app.getElementsByTagName("context");
			StringBuilder xml = new StringBuilder();
			for (int j = 0; j < entries.getLength(); j++) {
				Element entry = (Element) entries.item(j);
				xml.append("<context key=\"").append(entry.getAttribute("key")).append("\" ids=\"")
						.append(entry.getAttribute("ids")).append("\"/>");
			}
			contexts.put(app.getAttribute("id"), xml.toString());
		}
	}

	/** Listens on 127.0.0.1 at the port (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/QianYuSrv/rest/", this::rest);
		server.createContext("/QianYuSrv/uploader", this::upload);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public int keywordRequests() {
		return keywordRequests.get();
	}

	public int uploads() {
		return uploads.get();
	}

	// keyword/getallids/aid/{appId}/... and people/login/getid/imei/{imei}/...
	private void rest(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/QianYuSrv/rest/".length()).split("/");
		if (path.length > 3 && path[0].equals("keyword") && path[1].equals("getallids")) {
			keywordRequests.incrementAndGet();
			String entries = contexts.get(path[3]);
			reply(exchange, entries == null ? "<state>20001</state>"
					: "<state>0</state><contexts>" + entries + "</contexts>");
		} else if (path.length > 4 && path[0].equals("people") && path[3].equals("imei")) {
			int id;
			synchronized (deviceIds) {
				id = deviceIds.computeIfAbsent(path[4], imei -> deviceIds.size() + 1);
			}
			reply(exchange, "<state>0</state><result>" + id + "</result>");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	// the multipart header's fields, the AMR audio, the closing boundary
	private void upload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		uploads.incrementAndGet();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("\r\n\r\n");
		Map<String, String> fields = new HashMap<>();
		Matcher field = FIELD.matcher(text.substring(0, Math.max(headerEnd, 0)));
		while (field.find()) {
			fields.putIfAbsent(field.group(1), field.group(2));
		}
		int start = headerEnd + 4;
		int end = text.lastIndexOf("\r\n--");
		int frames = 0;
		if (headerEnd >= 0 && end >= start && text.startsWith("#!AMR\n", start)) {
			int pos = start + 6;
			while (pos < end && pos + FRAME_SIZES[(body[pos] >> 3) & 0x0F] <= end) {
				pos += FRAME_SIZES[(body[pos] >> 3) & 0x0F];
				frames++;
			}
		}
		if (frames == 0) {
			reply(exchange, "<state>30001</state><result>no AMR-NB audio</result>");
			return;
		}
		String kId = fields.get("kId");
		String seconds = String.format(Locale.ROOT, "%.2f", frames * 0.02);
		reply(exchange, "<state>0</state><resultid>" + fields.get("reqid") + "</resultid><list><int>" + kId
				+ "</int><word><value>keyword " + kId + ", " + seconds + " s</value><weight>" + frames
				+ "</weight></word></list>");
	}

	private static void reply(HttpExchange exchange, String content) throws IOException {
		byte[] bytes = ("<eltanix>" + content + "</eltanix>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new RecognitionServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("recognition server stand-in on 127.0.0.1:" + port);
	}
}
