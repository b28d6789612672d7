package com.quarolio.Howes;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.quarolio.Howes.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory {@link CacheStore}: items are made on their first set, and the listener is told of
 * every status set. It travels in intents as a Parcelable, and is written to and read from the
 * app's files by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap INSTANCE = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The map travels in a Parcel in the same form AudioCacheSaver writes it to a file. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/** Writes every item, as AudioCacheSaver stores the map. */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
		}
	}

	/** Reads a map written by {@link #write}. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.progress = in.readInt();
			item.status = CacheState.valueOf(in.readUTF());
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
			map.items.put(uri, item);
		}
		return map;
	}

	private CacheItem makeItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		return items.get(uri);
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.quarolio.Howes/cache/audio").getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		makeItem(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		makeItem(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		makeItem(uri).status = status;
		if (listener != null) {
			listener.onStateChanged(uri, status);
		}
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		makeItem(uri).filePath = filePath;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		makeItem(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	@Override
	public int getProgress(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.progress : 0;
	}

	@Override
	public CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheState.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The file name is the uri's hash, which keeps apart equal names on different paths, and the
	 * name the uri gives.
	 */
	@Override
	public String createFilePath(String uri) {
		String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}
}
