/*
 * Holds what the cache knows of one uri; AudioCacheMap sets these package-private fields and
 * serializes them.
 */
package com.quarolio.Howes;

import android.content.Context;

/**
 * The cache's record of one uri.
 */
public class CacheItem {
	/**
	 * AudioCacheMap stores each state by its name and reads it back with valueOf, so renaming a
	 * constant makes stored maps fail to load.
	 */
	public enum CacheState {
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		PLAYING(R.string.cache_state_playing),
		STREAMING(R.string.cache_state_streaming),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		private final int textId;

		CacheState(int textId) {
			this.textId = textId;
		}

		public String getText(Context context) {
			return context.getString(textId);
		}
	}

	int progress;
	CacheState status = CacheState.NONE;
	/**
	 * Empty rather than null because writeUTF cannot write null.
	 */
	String filePath = "";
	boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
