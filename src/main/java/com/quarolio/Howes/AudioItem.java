package com.quarolio.Howes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. Its kind is its entry in the podcast's track-type array:
 * "remote" (audio at a network uri), "local" (a file on the device), "asset" (a file packed in
 * the app's assets) or "excluded" (listed, but neither played nor downloaded).
 */
public class AudioItem implements Parcelable {
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String date;
	public int durationSeconds;
	final String trackType;

	AudioItem(String uri, String title, String description, String trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	private AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString());
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		durationSeconds = in.readInt();
	}

	/** A remote item whose uri is http or https audio, which the cache can fetch. */
	public boolean isDownloadable() {
		if (!"remote".equals(trackType) || uri == null) {
			return false;
		}
		String scheme = Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public boolean isLocalFile() {
		return "local".equals(trackType);
	}

	public boolean isAssetFile() {
		return "asset".equals(trackType);
	}

	public boolean isExcluded() {
		return "excluded".equals(trackType);
	}

	public boolean isSameItem(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(durationSeconds);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
