/*
 * Serves canned HTTP answers from one server shared by the whole JVM. start creates it once on a
 * free loopback port and clears the answers, answer registers a body for an exact path, and the
 * handler looks up each request's path. Between tests only the answer map carries state, and start
 * empties it.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server for the tests. The JVM's proxy settings point at it, so the app's
 * example.com addresses reach it; a path with no answer gets 404.
 */
final class TestHttpServer {
	/**
	 * Created on the first start and never stopped, so later tests reuse the same port.
	 */
	private static HttpServer server;
	/**
	 * Keyed by request path without query; each value is {content type, body bytes}. Concurrent
	 * because the server thread reads while tests write.
	 */
	private static final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();

	private TestHttpServer() {
	}

	static synchronized void start() throws IOException {
		answers.clear();
		if (server == null) {
			// Port 0 lets the system pick a free port; backlog 0 uses the default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					Object[] answer = answers.get(exchange.getRequestURI().getPath());
					// An unknown path gets an empty body and no content type.
					byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
					if (answer != null) {
						exchange.getResponseHeaders().add("Content-Type", (String) answer[0]);
					}
					// Length -1 tells HttpServer no body follows, so 404s and empty answers send
					// none; a 5-byte body sends length 5.
					exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			});
			server.start();
		}
		// With these proxy properties plain HTTP requests to any host, such as example.com:8000,
		// arrive here, and the handler sees only their path, such as /7.html.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static void answer(String path, String contentType, byte[] body) {
		answers.put(path, new Object[] {contentType, body});
	}

	static void answer(String path, String contentType, String body) {
		answer(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}
}
