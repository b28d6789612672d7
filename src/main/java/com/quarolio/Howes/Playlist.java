package com.quarolio.Howes;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes in order, with the podcast's details. The playlist manager expands, saves
 * and loads it; the audio service plays from it and moves its current index.
 */
public class Playlist {
	public String id;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	/** The episode page that shows this playlist, matched by its full class name or a part of it. */
	public String activityName = "com.quarolio.Howes.Podcast26192_Episode";
	public String activityNamePart = "Podcast26192_Episode";
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The playlist that a finished read of the storage holds. */
	Playlist(Storage storage, Context context) {
		this(storage.id, storage.title);
		author = storage.author;
		description = storage.description;
		imageUrl = storage.imageUrl;
		link = storage.link;
		activityName = storage.activityName;
		activityNamePart = storage.activityNamePart;
		items.addAll(storage.items);
	}

	/** Null for an index with no item. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when no item is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Set by the audio service when it moves to another item. */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The same playlist when the ids match, whatever its items or current index. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Writes a playlist to, or reads one from, an app file: the timestamp (ms) first, then the
	 * playlist's fields, the item count and each item's fields. A CANCEL sets state to CANCELLED,
	 * and a read stops at the next item.
	 */
	static class Storage {
		enum State {
			IDLE, RUNNING, FINISHED, FAILED, CANCELLED
		}

		volatile State state = State.IDLE;
		long timestamp;
		private String id;
		private String title;
		private String author;
		private String description;
		private String imageUrl;
		private String link;
		private String activityName;
		private String activityNamePart;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		Storage() {
		}

		Storage(Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			author = playlist.author;
			description = playlist.description;
			imageUrl = playlist.imageUrl;
			link = playlist.link;
			activityName = playlist.activityName;
			activityNamePart = playlist.activityNamePart;
			items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is absent, and another IOException when it
		 * is cut short or unreadable; the state is then FAILED.
		 */
		void read(Context context, String fileName) throws IOException {
			if (state == State.IDLE) {
				state = State.RUNNING;
			}
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(fileName)))) {
				timestamp = in.readLong();
				id = readString(in);
				title = readString(in);
				author = readString(in);
				description = readString(in);
				imageUrl = readString(in);
				link = readString(in);
				activityName = readString(in);
				activityNamePart = readString(in);
				int count = in.readInt();
				items.clear();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return;
					}
					AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readString(in));
					item.artist = readString(in);
					item.album = readString(in);
					item.date = readString(in);
					item.durationSeconds = in.readInt();
					items.add(item);
				}
				if (state == State.RUNNING) {
					state = State.FINISHED;
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** Stamps the playlist with the current time and writes it. */
		void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, id);
			writeString(out, title);
			writeString(out, author);
			writeString(out, description);
			writeString(out, imageUrl);
			writeString(out, link);
			writeString(out, activityName);
			writeString(out, activityNamePart);
			out.writeInt(items.size());
			for (AudioItem item : items) {
				writeString(out, item.uri);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
				writeString(out, item.artist);
				writeString(out, item.album);
				writeString(out, item.date);
				out.writeInt(item.durationSeconds);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist from the podcast's track arrays (equal lengths: uri, title, description
	 * and track type per item), keeping the source playlist's details. cancel() stops it at the
	 * next item.
	 */
	static class Expander {
		enum State {
			IDLE, RUNNING, FINISHED, CANCELLED
		}

		final String id;
		final String title;
		String author;
		String description;
		String imageUrl;
		String link;
		volatile State state = State.IDLE;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state == State.IDLE) {
					state = State.RUNNING;
				}
			}
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			synchronized (this) {
				if (state == State.RUNNING) {
					state = State.FINISHED;
				}
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion was cancelled. */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
