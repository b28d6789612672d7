package com.quarolio.Howes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public final class NetworkConnections {
	/**
	 * Told of a download's progress by saveToFile.
	 */
	public interface ProgressCallback {
		/** Adds to the expected total: the content length, when it is known. */
		void addBytes(long numBytes);

		/** Told of the bytes saved so far; returns true to stop the download. */
		boolean onProgress(long numBytes);
	}

	/**
	 * Opens an HTTP(S) connection to spec and reads the response status: an HTTP error status
	 * throws an IOException.
	 *
	 * @param acceptHeader the Accept header, or null for none
	 * @param userAgent    the User-Agent header, or null for the default
	 */
	public static HttpURLConnection openConnection(final String spec, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		final int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + spec);
		}
		return connection;
	}

	/**
	 * True when the response's content type, without its parameters, is one of types.
	 */
	public static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) return false;
		final int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
		contentType = contentType.trim();
		for (String type : types) {
			if (contentType.equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	/**
	 * Saves the response body to file, telling callback of the progress after each block. A
	 * download that is stopped or fails leaves no file behind; a failure throws its IOException.
	 */
	public static void saveToFile(final HttpURLConnection connection, final File file, final ProgressCallback callback) throws IOException {
		final long length = connection.getContentLength();
		if (length >= 0 && callback != null) callback.addBytes(length);
		boolean complete = false;
		try {
			final InputStream in = connection.getInputStream();
			try {
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					long total = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						total += count;
						if (callback != null && callback.onProgress(total)) return;
					}
					complete = true;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
			if (!complete) file.delete();
		}
	}
}
