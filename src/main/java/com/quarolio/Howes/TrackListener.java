package com.quarolio.Howes;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist and album tags of an episode's audio on a thread of its own and reports
 * them to its callback from that thread. A cancelled read reports nothing.
 */
final class TrackListener implements Runnable {
	/** The audio could not be opened. */
	static final int ERROR_SOURCE = -1;
	/** The tags could not be read. */
	static final int ERROR_READ = -3;

	interface TrackListenerCallback {
		void onTrackResult(TrackResult result);

		void onError(String errorDescription, int errorCode);
	}

	private final String uri;
	private final TrackListenerCallback callback;
	private volatile boolean cancelled;

	TrackListener(final String uri, final TrackListenerCallback callback) {
		this.uri = uri;
		this.callback = callback;
	}

	void start() {
		new Thread(this, "TrackListener").start();
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		int errorCode = ERROR_SOURCE;
		try {
			// Remote audio is opened with (empty) request headers, a file by its path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			errorCode = ERROR_READ;
			final TrackDetails details = new TrackDetails(
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
			if (!cancelled) callback.onTrackResult(new TrackResult(details, 0));
		} catch (RuntimeException e) {
			if (!cancelled) {
				callback.onError(e.getMessage(), errorCode);
				callback.onTrackResult(new TrackResult(null, errorCode));
			}
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
