package com.quarolio.Howes;

/**
 * Receives the tags of a track on the main thread; null when none could be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackDetails details);
}
