/*
 * Downloads a URL to a local file on the IntentService worker thread and reports every stage
 * through broadcasts. onStartCommand handles CANCEL intents as soon as they arrive and sets the
 * cancelled flags on the service and on the current ProgressReporter. Other intents queue up for
 * onHandleIntent, which calls downloadFile and then broadcasts CANCELLED, DOWNLOADED or ERROR.
 * downloadFile holds a wifi lock, broadcasts DOWNLOADING, opens the connection through
 * NetworkConnections and saves it with a ProgressReporter that broadcasts PROGRESS. fromUri,
 * cancelled and listener are volatile because both threads read and write them.
 */
package com.quarolio.Howes;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends android.app.IntentService {	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	private volatile String fromUri;
	private volatile boolean cancelled;
	
	/**
	 * Returns null when spec or the destination is null, or when an IOException is caught after an
	 * ERROR broadcast. When replaceExisting is false and the target exists, it returns that file
	 * without any network access. The IllegalArgumentException thrown for an unguessable name is
	 * not caught here and reaches onHandleIntent.
	 */
	private java.io.File downloadFile(final String spec, final String destinationPathName, final String acceptHeader, final java.util.Collection<String> unacceptableMimeTypes, final boolean replaceExisting) {
		if (spec == null) return null;
		if (destinationPathName == null) return null;
		java.io.File file = new java.io.File(destinationPathName);
		if (file.isDirectory()) {
			// When the destination is a directory, the file name is guessed from the URL.
			final String pathOnlyFileName = android.webkit.URLUtil.guessFileName(spec, null, null);
			if (pathOnlyFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new java.io.File(file, pathOnlyFileName);
		}
		// With replaceExisting false, an existing file is treated as already downloaded, and the
		// caller still broadcasts DOWNLOADED for it.
		if (!replaceExisting) {
			if (file.exists()) {
				return file;
			}
		}
		
		// The lock keeps wifi active while the transfer runs, and the finally block below releases
		// it.
		final android.net.wifi.WifiManager.WifiLock wifiLock = ((android.net.wifi.WifiManager) getSystemService(android.content.Context.WIFI_SERVICE)).createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in finally frees the lock however
				// many times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String absolutePath = file.getAbsolutePath();
			android.content.Intent i = new android.content.Intent();
			i.setAction("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			i.putExtra("com.quarolio.Howes.extra.FROM_URI", spec);
			i.putExtra("com.quarolio.Howes.extra.TO_PATH", absolutePath);
			sendBroadcast(i);
			
			// The field lets onStartCommand and onDestroy mark this in-flight reporter as
			// cancelled. The local copy keeps this download bound to its own reporter even if the
			// field changes.
			listener = new ProgressReporter(spec);
			final ProgressReporter progressListener = listener;
			if (spec == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			final HttpURLConnection connection = NetworkConnections.openConnection(spec, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// FileNotFoundException is an IOException, so a rejected content type goes through
				// the catch below and broadcasts ERROR.
				if (unacceptableMimeTypes != null && NetworkConnections.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				NetworkConnections.saveToFile(connection, file, progressListener);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			broadcastError(spec, e.getMessage());
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return file;
	}
	
	private void broadcastCancelled(final String fromUri) {
		android.content.Intent i = new android.content.Intent();
		i.setAction("com.quarolio.Howes.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}
	
	private void broadcastError(final String fromUri, final String errorMessage) {
		android.content.Intent i = new android.content.Intent();
		i.setAction("com.quarolio.Howes.FileDownloader.broadcast.ERROR");
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
		i.putExtra("com.quarolio.Howes.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(i);
	}
	
	/**
	 * addBytes adds to totalBytes, and onProgress sends it as TOTAL_BYTES. For example,
	 * addBytes(1000), addBytes(500) and then onProgress(800) broadcast PROGRESS_BYTES 800 and
	 * TOTAL_BYTES 1500. onProgress returns the cancel flag to NetworkConnections and sends nothing
	 * once the flag is set.
	 */
	private final class ProgressReporter implements NetworkConnections.ProgressCallback {
		ProgressReporter(final String fromUri) {
			this.fromUri = fromUri; 
		}
		
		private String fromUri;
		private long totalBytes;
		/**
		 * The main thread sets this through onStartCommand or onDestroy while the download thread
		 * reads it.
		 */
		volatile boolean cancelled;
		
		@Override
		public boolean onProgress(final long numBytes) {
			if (!cancelled) reportProgress(fromUri, numBytes, totalBytes);
			return cancelled;
		}

		@Override
		public void addBytes(long numBytes) {
			totalBytes += numBytes;
		}
		
	}
	
	/**
	 * Replaced at the start of each download and never cleared, so it may still point at a
	 * finished download's reporter.
	 */
	volatile ProgressReporter listener;
	
	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final android.content.Intent intent) {
		// CANCEL was already handled in onStartCommand. It still reaches this method only because
		// the base class queues every intent.
		if ("com.quarolio.Howes.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		// Save the name we'll be downloading for cancel requests
		this.fromUri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");
		
		final String toPath = intent.getStringExtra("com.quarolio.Howes.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.quarolio.Howes.extra.ACCEPT_HEADER");
		final Collection<String> unacceptedMimeTypes = intent.getStringArrayListExtra("com.quarolio.Howes.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so an existing file is downloaded again unless the caller
		// opts out.
		final boolean replaceExisting = intent.getBooleanExtra("com.quarolio.Howes.extra.OVERWRITE", true);
		
		if (fromUri != null && toPath != null) {
			java.io.File result = downloadFile(fromUri, toPath, acceptHeader, unacceptedMimeTypes, replaceExisting);
			// The cancel flag is checked before the result, so a cancelled download never
			// broadcasts DOWNLOADED, even if a file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else if (result != null) {
				boolean autoplay = intent.getBooleanExtra("com.quarolio.Howes.extra.AUTOPLAY", false);
				android.content.Intent i = new android.content.Intent();
				i.setAction("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADED");
				i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				i.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
				i.putExtra("com.quarolio.Howes.extra.TO_PATH", result.getAbsolutePath());
				i.putExtra("com.quarolio.Howes.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
			}
		} else {
			// Sent when FROM_URI or TO_PATH is missing. FROM_URI itself may be null in this
			// broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}
	
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.quarolio.Howes.FileDownloader.action.CANCEL")) {
					final String spec = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");
					if (spec == null || (spec.length() > 0 && spec.equals(fromUri))) {
						cancelled = true;
						if (listener != null)
							listener.cancelled = true;
						broadcastCancelled(fromUri);
						stopSelf();
					}
				}
			}
		}
		// super still queues every intent, CANCEL included; onHandleIntent skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	
	private void reportProgress(final String fromUri, final long progressBytes, final long totalBytes) {
		android.content.Intent i = new android.content.Intent();
		i.setAction("com.quarolio.Howes.FileDownloader.broadcast.PROGRESS");
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
		i.putExtra("com.quarolio.Howes.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.quarolio.Howes.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(i);
	}

}
