/*
 * Serves every path on one loopback HTTP server: /file answers with FILE_LENGTH zero bytes and any
 * other path with the given page, each after reading the request body to its end. The two counters
 * let a test see how many upload bytes arrived and how many requests were read whole, and url()
 * builds addresses on the port the system picked.
 */
package com.belronia.rma;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/** Test helper: an HTTP server on loopback serving pages and a file, and taking uploads. */
public class TestHttpServer implements AutoCloseable {
	public static final int FILE_LENGTH = 300_000;
	/**
	 * Running total of request-body bytes across all requests and handler threads.
	 */
	public final AtomicLong uploaded = new AtomicLong();
	/** Requests whose whole body came in. */
	public final AtomicLong complete = new AtomicLong();
	private final HttpServer server;

	public TestHttpServer(String page) throws Exception {
		// Port 0 takes any free port, so the port is known only through url(); the backlog is 10.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/file") ? new byte[FILE_LENGTH] : page.getBytes();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[8192];
				// The body is drained before answering, so complete counts a request only after
				// its upload ended.
				for (int n; (n = in.read(buffer)) > 0; ) uploaded.addAndGet(n);
			}
			complete.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// Sends a fixed Content-Length equal to the body, e.g. 300,000 for /file.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
