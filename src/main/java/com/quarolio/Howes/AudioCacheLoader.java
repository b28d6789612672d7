package com.quarolio.Howes;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file named by extra FILENAME and broadcasts it as
 * LOADED (extra AUDIO_CACHE); a file not yet written loads as an empty map. CANCELLED when the
 * service was destroyed before the map was delivered, ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILENAME");
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.FILENAME", filename);
		if (cancelled) {
			i.setAction("com.quarolio.Howes.AudioCacheLoader.broadcast.CANCELLED");
		} else if (cache == null) {
			i.setAction("com.quarolio.Howes.AudioCacheLoader.broadcast.ERROR");
		} else {
			i.setAction("com.quarolio.Howes.AudioCacheLoader.broadcast.LOADED");
			i.putExtra("com.quarolio.Howes.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(i);
	}
}
