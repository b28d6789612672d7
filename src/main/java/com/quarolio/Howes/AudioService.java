package com.quarolio.Howes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Only the playback states that Playlist needs for now: issue 6 completes the player.
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
