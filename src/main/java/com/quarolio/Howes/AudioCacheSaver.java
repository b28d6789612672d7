/*
 * Writes an AudioCacheMap, received as a Parcelable extra, to an app-private file with
 * AudioCacheMap.write, and broadcasts the outcome. Each intent runs on the IntentService worker
 * thread, and onDestroy sets the cancelled flag that this thread checks.
 */
package com.quarolio.Howes;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the app's private file named by extra FILENAME,
 * then broadcasts SAVED, or CANCELLED when the service was destroyed first, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.quarolio.Howes.extra.AUDIO_CACHE");
		String action = "com.quarolio.Howes.AudioCacheSaver.broadcast.SAVED";
		// Checked only before writing, so a destroy during the write still ends in SAVED or ERROR.
		if (cancelled) {
			action = "com.quarolio.Howes.AudioCacheSaver.broadcast.CANCELLED";
		} else if (filename == null || filename.length() == 0 || cache == null) {
			action = "com.quarolio.Howes.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				// MODE_PRIVATE replaces any earlier file, so it holds only this map.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					// Closing flushes the buffer, and a flush failure is caught below as ERROR.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				action = "com.quarolio.Howes.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
