/*
 * Starts a local HTTP server on a free port before the tests and stops it after them all, then
 * checks that WebUtilities reads pages, sends GET and POST requests, and refuses missing pages
 * with WrappedException keys. The URL helpers work on strings alone and do not use the server.
 */
package org.pelravio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;

import com.sun.net.httpserver.HttpServer;

class WebUtilitiesTest {

	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build base; a backlog of 0
		// uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page.html", exchange -> {
			byte[] page = "<html><head><title>Test</title></head><body>Hello page</body></html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.createContext("/echo", exchange -> {
			// The reply is the method and body joined by a colon, so tests can tell GET from POST
			// and see what was sent.
			byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void readsPagesAndExchangesBytes() throws Exception {
		assertTrue(WebUtilities.readURL(base + "/page.html").contains("<body>Hello page</body>"));
		// With no body sent, the echo is just "GET:", showing performHttpOpenRead issues a GET.
		assertEquals("GET:", new String(WebUtilities.performHttpOpenRead(new URL(base + "/echo"))));
		// Writing bytes is expected to turn the request into a POST whose body reaches the server
		// unchanged.
		assertEquals("POST:abc", new String(WebUtilities.performHttpOpenWriteRead(new URL(base + "/echo"), "abc".getBytes())));
	}

	@Test
	void missingPagesAreRefused() {
		assertEquals("WebUtilities.UnableToReadURL",
				assertThrows(WrappedException.class, () -> WebUtilities.readURL(base + "/missing")).getErrorKey());
		assertEquals("WebUtilities.UnableToPerformHttpOpenWriteRead",
				assertThrows(WrappedException.class, () -> WebUtilities.performHttpOpenRead(new URL(base + "/missing"))).getErrorKey());
	}

	@Test
	void urlHelpers() {
		// The ".." segment removes the directory before it, and a URL with no such segment comes
		// back unchanged.
		assertEquals("http://www.example.com/x/z.html", WebUtilities.normalizeRelativeURL("http://www.example.com/x/y/../z.html"));
		assertEquals("http://www.example.com/a.html", WebUtilities.normalizeRelativeURL("http://www.example.com/a.html"));
		assertTrue(WebUtilities.inDomain("http://www.Example.com:8080/x", "example.com"));
		assertTrue(WebUtilities.inDomain("http://www.example.com", "example.com"));
		assertFalse(WebUtilities.inDomain("http://www.other.com/example.com", "example.com"));
		assertEquals("http://www.example.com", WebUtilities.getWebRoot("http://www.example.com/dir/page.html"));
		assertEquals("http://www.example.com", WebUtilities.getWebRoot("http://www.example.com:8080/dir"));
		assertTrue(WebUtilities.inDomain("http://example.com/dir", "example.com"));
		assertEquals("http://example.com", WebUtilities.getWebRoot("http://example.com/a.html"));
		assertEquals("http://www.example.com/dir/", WebUtilities.getCurrentDir("http://www.example.com/dir/page.html"));
	}
}
