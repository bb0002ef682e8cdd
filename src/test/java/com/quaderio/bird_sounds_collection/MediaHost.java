package com.quaderio.bird_sounds_collection;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves stubs/media-host, the remote host's stand-in, on 127.0.0.1:8765 for the tests, as
 * `python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/media-host` does by hand.
 */
final class MediaHost {
	private final HttpServer server;
	private final String root;
	/** While closed, requests wait: a download or a status page is then still in flight. */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	MediaHost() throws IOException {
		this("stubs/media-host");
	}

	MediaHost(String root) throws IOException {
		this.root = root;
		// The port is fixed to match the tests' URLs, so a second MediaHost alive at the same time
		// fails to bind with an IOException.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		this.server.createContext("/", exchange -> {
			try {
				// Waits at most 10 s and then serves anyway, since the result of await is ignored.
				this.gate.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The request path goes under the root, so /recordings/a.wav becomes
			// stubs/media-host/recordings/a.wav. A directory counts as missing.
			File file = new File(this.root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			// Only .html files get text/html, and every other file is labelled audio/wav.
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html" : "audio/wav");
			// The length is known up front, so the body goes out with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
	}

	void hold() {
		// A request already waiting keeps the latch it read earlier. Only requests that arrive
		// after hold wait on the new one.
		this.gate = new CountDownLatch(1);
	}

	void release() {
		this.gate.countDown();
	}

	void stop() {
		// Opening the latch first lets held handlers return before stop(0) closes the server
		// without delay.
		this.release();
		this.server.stop(0);
	}
}
