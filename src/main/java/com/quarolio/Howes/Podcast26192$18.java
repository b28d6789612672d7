package com.quarolio.Howes;

import android.widget.Toast;

final class Podcast26192$18 implements Runnable {

	final Podcast26192 podcast;
	
	Podcast26192$18(Podcast26192 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public void run() {
		// Closes dialog 3 and shows a long failure toast.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
