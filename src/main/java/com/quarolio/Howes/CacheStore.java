package com.quarolio.Howes;

import com.quarolio.Howes.CacheItem.CacheState;

/**
 * The audio cache: one {@link CacheItem} per uri, with its download progress, status, file path
 * and downloaded flag, and the files under one cache directory.
 */
public interface CacheStore {
	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheState status);

	void setStatus(String uri, CacheState status);

	void setFilePath(String uri, String filePath);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	boolean isDownloaded(String uri);

	int getProgress(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	/** Returns the path in the cache directory that the uri's file is downloaded to. */
	String createFilePath(String uri);
}
