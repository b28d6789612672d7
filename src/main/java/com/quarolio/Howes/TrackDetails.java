package com.quarolio.Howes;

/**
 * The tags read from an episode's audio. A tag the audio does not hold is empty.
 */
final class TrackDetails {
	final String title;
	final String artist;
	final String album;

	TrackDetails(final String title, final String artist, final String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
