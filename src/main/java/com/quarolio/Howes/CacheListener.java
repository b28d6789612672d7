package com.quarolio.Howes;

import com.quarolio.Howes.CacheItem.CacheState;

/**
 * Told of every status set on a {@link CacheStore} item.
 */
public interface CacheListener {
	void onStateChanged(String uri, CacheState state);
}
