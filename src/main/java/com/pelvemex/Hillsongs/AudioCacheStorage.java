/*
 * The operations AudioCacheMap implements: per-key setters and getters for a CacheItem's path,
 * status, progress and stored flag, and helpers that derive a file name and a free path from the
 * URI key.
 */
package com.pelvemex.Hillsongs;

import com.pelvemex.Hillsongs.CacheItem.Status;

/**
 * A cache of downloaded audio, keyed by the URI it came from.
 */
public interface AudioCacheStorage {
	CacheItem getItem(String key);
	String getCacheDirectory();
	void setListener(StatusListener l);
	void setProgress(String key, int progress);
	void updateItem(String key, int progress, Status status);
	void setStatus(String key, Status status);
	void setPath(String key, String path);
	void setDownloaded(String key, boolean downloaded);
	boolean contains(String key);
	boolean isStored(String key);
	Status getStatus(String key);
	String getPath(String key);
	String getFileName(String key);
	String createPath(String key);
}
