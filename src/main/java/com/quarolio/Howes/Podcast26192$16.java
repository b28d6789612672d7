package com.quarolio.Howes;

final class Podcast26192$16 implements TrackInfoCallback {

	final Podcast26192 podcast;
	final AudioItem item;
	
	Podcast26192$16(final Podcast26192 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item; 
	}
	
	@Override
	public void onTrackInfo(final TrackDetails details) {
		// Dialog 3 is removed before the fields are filled in.
		podcast.removeDialog(3);
		Podcast26192.access$4500(podcast);
		podcast.aboutTitle = item.title;
		if (details != null) {
			podcast.aboutTrackTitle = details.title;
			podcast.aboutArtist = details.artist;
			podcast.aboutAlbum = details.album;
		} else {
			podcast.aboutTrackTitle = "";
			podcast.aboutArtist = "";
			podcast.aboutAlbum = "";
		}
		podcast.aboutNotes = "";
		podcast.aboutDescription = item.description;
		
		Podcast26192.access$4300(podcast);

		// Set before showDialog(2) is called.
		podcast.aboutRequested = true;
		Podcast26192.access$4700(podcast);
		podcast.showDialog(2);
	}
}
