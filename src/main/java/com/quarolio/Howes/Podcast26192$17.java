package com.quarolio.Howes;

final class Podcast26192$17 implements Runnable {

	final Podcast26192 podcast;
	final AudioItem item;

	Podcast26192$17(Podcast26192 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Same steps as the track-info path, but with every track field blank and only the item's
		// title and description.
		podcast.removeDialog(3);
		Podcast26192.access$4500(podcast);
		Podcast26192.access$4700(podcast);
		podcast.aboutTitle = item.title;
		podcast.aboutTrackTitle = "";
		podcast.aboutArtist = "";
		podcast.aboutAlbum = "";
		podcast.aboutNotes = "";
		podcast.aboutDescription = item.description;
		
		Podcast26192.access$4300(podcast);
		podcast.aboutRequested = true;
		podcast.showDialog(2);
	}
	
}
