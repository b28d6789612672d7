package com.quarolio.Howes;

final class Podcast26192$15 implements TrackListener.TrackListenerCallback {
	
	final Podcast26192 podcast;
	final AudioItem item;

	Podcast26192$15(final Podcast26192 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onTrackResult(final TrackResult result) {
		Podcast26192.access$2500(podcast, item, result);
	}
	
	@Override
	public void onError(final String errorDescription, final int errorCode) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			podcast.trackErrorMessage = errorDescription;
			break;
		}
	}
}
