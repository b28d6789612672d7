/*
 * Serves fixed pseudo-random bytes from a loopback HTTP server on a port the OS picks, so download
 * code meets real sockets. One handler chooses content type, status and byte count from the path.
 * A one-shot latch holds back the rest of /slow.mp3, and stop() opens the latch before shutting
 * down so no handler stays blocked.
 */
package com.quarolio.Howes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for downloads: every path answers the same 5000 audio bytes, but
 * /page.mp3 answers text/html, /missing.mp3 404, and /slow.mp3 stops after 1000 bytes until
 * release().
 */
final class AudioServer {
	final byte[] audio = new byte[5000];
	final String base;
	private final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;

	AudioServer() throws IOException {
		// Seed 7 gives the same bytes on every run, so tests can compare what they downloaded with
		// this array.
		new Random(7).nextBytes(audio);
		// Port 0 lets the OS choose a free port, which is read back into base once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			try (OutputStream out = ex.getResponseBody()) {
				// Length -1 sends no body for the 404. Every other path, /slow.mp3 included,
				// announces all 5000 bytes.
				ex.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, path.equals("/missing.mp3") ? -1 : audio.length);
				out.write(audio, 0, path.equals("/slow.mp3") ? 1000 : path.equals("/missing.mp3") ? 0 : audio.length);
				out.flush();
				// If release() does not come within 5 s, the rest is never written and the body
				// stays short of its declared length.
				if (path.equals("/slow.mp3") && release.await(5, TimeUnit.SECONDS)) out.write(audio, 1000, audio.length - 1000);
			} catch (Exception e) {
				// Any failure, such as a client that hung up, ends the exchange.
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	void release() {
		release.countDown();
	}

	void stop() {
		release();
		server.stop(0);
	}
}
