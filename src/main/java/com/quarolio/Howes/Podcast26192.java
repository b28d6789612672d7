/*
 * Shows the podcast's episodes in a list and, on a long press, an about dialog built from the
 * episode's description and the tags read from its audio. On start it registers a receiver for the
 * playlist manager's broadcasts. It then either shows the manager's current playlist or asks the
 * manager service to load the saved file. A not-loaded broadcast makes it set a fresh playlist and
 * ask the service to expand the podcast's resource arrays and save them, while the other two
 * broadcasts fill the list. A long press cancels any running tag read, then either builds the
 * dialog at once or shows a progress dialog while a TrackListener thread reads the tags. The
 * result comes back on the main thread, where the about fields are set, joined into the dialog
 * text, and dialog 2 is rebuilt.
 */
package com.quarolio.Howes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The podcast page, the app's start: lists the podcast's episodes, opens one, and shows what an
 * episode's audio says about itself.
 */
public class Podcast26192 extends AndromoActivity {
	/**
	 * The same file name goes to the load request and to the expand-and-save request.
	 */
	static final String PLAYLIST_FILE = "Podcast26192_playlist.dat";

	/** The message of the last failed tag read (source and read errors). */
	String trackErrorMessage;
	/**
	 * These fields are set together by AboutFromTrackInfo or AboutWithoutTrackInfo before
	 * buildAboutText runs. That method calls length() on the track title, artist and album, so
	 * those three must be non-null; both setters put "" where there is no tag.
	 */
	String aboutTitle;
	String aboutTrackTitle;
	String aboutArtist;
	String aboutAlbum;
	String aboutNotes;
	String aboutDescription;
	/** Set when the about dialog is asked for; cleared once it is built. */
	boolean aboutRequested;

	/**
	 * Written only by buildAboutText and read when onCreateDialog builds dialog 2.
	 */
	private String aboutText;
	/**
	 * The read in progress, or null when none; cancelTrackRead clears it.
	 */
	private TrackListener trackListener;
	private PlaylistReceiver playlistReceiver;
	private ArrayAdapter<String> episodes;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter starts empty and showEpisodes refills it. Until then the empty view set
		// below is shown.
		episodes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.episode_list);
		list.setAdapter(episodes);
		list.setEmptyView(findViewById(R.id.empty_text));
		// The list position works as the playlist index because showEpisodes adds the titles in
		// playlist order.
		list.setOnItemClickListener((parent, view, position, id) -> startActivity(
				new Intent(this, Podcast26192_Episode.class).putExtra("TRACK_INDEX", position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			about(position);
			// Returning true consumes the long press, so the episode page is not opened as well.
			return true;
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The null check keeps the receiver from being registered twice. onStop unregisters it and
		// sets it back to null, so the next onStart registers it again.
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		final Playlist playlist = Podcast26192_PlaylistManager.getCurrentPlaylist();
		// The manager holds one current playlist; if it belongs to another id, this page's
		// playlist is loaded instead.
		if (playlist != null && "Podcast26192".equals(playlist.id)) {
			showEpisodes();
		} else {
			final Intent intent = new Intent("com.quarolio.Howes.Podcast26192.PlaylistManager.action.LOAD", null, this, Podcast26192_PlaylistManager.class);
			intent.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			startService(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			// Setting this to null lets the next onStart register a new receiver.
			playlistReceiver = null;
		}
		// A load or expansion nobody waits for any more is cancelled.
		if (Podcast26192_PlaylistManager.isLoading(this)) {
			startService(new Intent("com.quarolio.Howes.Podcast26192.PlaylistManager.action.CANCEL", null, this, Podcast26192_PlaylistManager.class));
		}
	}

	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
				// No saved playlist, or a stale one: the podcast's own tracks are expanded and saved.
				Podcast26192_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast26192", getString(R.string.Podcast26192_activity_title)));
				// These are the resource ids of four parallel arrays. SAVE_AFTER_EXPANDING flags
				// the expanded playlist to be written to PLAYLIST_FILE.
				final Intent expand = new Intent("com.quarolio.Howes.Podcast26192.PlaylistManager.action.EXPAND", null, context, Podcast26192_PlaylistManager.class);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26192_files);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26192_titles);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26192_descriptions);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26192_track_types);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
				expand.putExtra("com.quarolio.Howes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// Both the loaded and the expanded broadcasts land here, and showEpisodes reads
				// the manager's current playlist.
				showEpisodes();
			}
		}
	}

	private void showEpisodes() {
		final Playlist playlist = Podcast26192_PlaylistManager.getCurrentPlaylist();
		// Clearing first keeps a repeated broadcast from listing each title twice.
		episodes.clear();
		for (int i = 0; i < playlist.size(); i++) {
			episodes.add(playlist.getItem(i).title);
		}
	}

	/**
	 * Shows the about dialog of an episode, after reading its audio's tags behind the progress
	 * dialog. An episode with no audio to read gets the dialog at once.
	 */
	private void about(final int index) {
		final AudioItem item = Podcast26192_PlaylistManager.getCurrentPlaylist().getItem(index);
		// Any earlier read is cancelled first. TrackListener reports nothing once cancelled, so a
		// late result cannot open another episode's dialog.
		cancelTrackRead(this);
		// An excluded item, or one with a null or empty uri, has no audio to read.
		if (item.isExcluded() || item.uri == null || item.uri.length() == 0) {
			new AboutWithoutTrackInfo(this, item).run();
			return;
		}
		// Clearing this keeps an earlier read's error from carrying over.
		trackErrorMessage = null;
		// Dialog 3 is the progress dialog, and cancelling it stops the read.
		showDialog(3);
		trackListener = new TrackListener(item.uri, new AboutTrackCallback(this, item));
		trackListener.start();
	}

	/** Hands a read's result, on the main thread, to the about dialog or the failure toast. */
	static void showTrackResult(final Podcast26192 podcast, final AudioItem item, final TrackResult result) {
		// TrackListener calls back from its own thread, but dialogs and toasts must be shown from
		// the main thread. A failed read arrives with null details and leads to the toast.
		podcast.runOnUiThread(() -> {
			if (result.details != null) {
				new AboutFromTrackInfo(podcast, item).onTrackInfo(result.details);
			} else {
				new TrackInfoFailure(podcast).run();
			}
		});
	}

	/** Turns the about fields into the about dialog's text. */
	static void buildAboutText(final Podcast26192 podcast) {
		// Empty pieces are skipped. For example, description "Intro", track title "Ep 1" and
		// everything else empty give "Intro", a blank line, then about_track_title filled with "Ep
		// 1".
		final StringBuilder text = new StringBuilder();
		append(text, podcast.aboutDescription);
		append(text, podcast.aboutTrackTitle.length() > 0 ? podcast.getString(R.string.about_track_title, podcast.aboutTrackTitle) : "");
		append(text, podcast.aboutArtist.length() > 0 ? podcast.getString(R.string.about_artist, podcast.aboutArtist) : "");
		append(text, podcast.aboutAlbum.length() > 0 ? podcast.getString(R.string.about_album, podcast.aboutAlbum) : "");
		append(text, podcast.aboutNotes);
		podcast.aboutText = text.toString();
	}

	private static void append(final StringBuilder text, final String line) {
		if (line != null && line.length() > 0) {
			// The separator goes only between non-empty pieces, so the text never starts with a
			// blank line.
			if (text.length() > 0) text.append("\n\n");
			text.append(line);
		}
	}

	/** Ends the running tag read, if any. */
	static void cancelTrackRead(final Podcast26192 podcast) {
		if (podcast.trackListener != null) {
			podcast.trackListener.cancel();
			podcast.trackListener = null;
		}
	}

	/** Drops the previous about dialog, so the next showDialog(2) builds it afresh. */
	static void removeAboutDialog(final Podcast26192 podcast) {
		// The activity keeps a built dialog by its id, so without this the old text would be shown
		// again.
		podcast.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			aboutRequested = false;
			return new AlertDialog.Builder(this).setTitle(aboutTitle).setMessage(aboutText)
					.setPositiveButton(android.R.string.ok, null).create();
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			// Backing out of the progress dialog cancels the read, so no about dialog follows.
			progress.setOnCancelListener(dialog -> cancelTrackRead(this));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	static final class AboutTrackCallback implements TrackListener.TrackListenerCallback {

		final Podcast26192 podcast;
		final AudioItem item;

		AboutTrackCallback(final Podcast26192 podcast, final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackResult(final TrackResult result) {
			showTrackResult(podcast, item, result);
		}

		@Override
		public void onError(final String errorDescription, final int errorCode) {
			// Only read and source errors keep the message; other errors are ignored.
			switch (errorCode) {
			// TrackListener reports ERROR_SOURCE when the audio cannot be opened and ERROR_READ
			// once opening has succeeded.
			case TrackListener.ERROR_READ:
			case TrackListener.ERROR_SOURCE:
				podcast.trackErrorMessage = errorDescription;
				break;
			}
		}
	}

	static final class AboutFromTrackInfo implements TrackInfoCallback {

		final Podcast26192 podcast;
		final AudioItem item;

		AboutFromTrackInfo(final Podcast26192 podcast, final AudioItem item) {
			this.podcast = podcast;
			this.item = item; 
		}

		@Override
		public void onTrackInfo(final TrackDetails details) {
			podcast.removeDialog(3);
			// The read has finished by now; this drops the reference to the listener.
			cancelTrackRead(podcast);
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

			buildAboutText(podcast);

			podcast.aboutRequested = true;
			// The old dialog is removed before showDialog(2), so onCreateDialog builds it again
			// with the new aboutText.
			removeAboutDialog(podcast);
			podcast.showDialog(2);
		}
	}

	static final class AboutWithoutTrackInfo implements Runnable {

		final Podcast26192 podcast;
		final AudioItem item;

		AboutWithoutTrackInfo(Podcast26192 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			podcast.removeDialog(3);
			cancelTrackRead(podcast);
			removeAboutDialog(podcast);
			podcast.aboutTitle = item.title;
			podcast.aboutTrackTitle = "";
			podcast.aboutArtist = "";
			podcast.aboutAlbum = "";
			podcast.aboutNotes = "";
			podcast.aboutDescription = item.description;

			buildAboutText(podcast);
			podcast.aboutRequested = true;
			podcast.showDialog(2);
		}

	}

	static final class TrackInfoFailure implements Runnable {

		final Podcast26192 podcast;

		TrackInfoFailure(Podcast26192 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			// Only the progress dialog is removed, and no about dialog is shown for a failed read.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
