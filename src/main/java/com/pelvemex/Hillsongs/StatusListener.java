/*
 * Called by AudioCacheMap after each setStatus with the key and new status.
 */
package com.pelvemex.Hillsongs;

import com.pelvemex.Hillsongs.CacheItem.Status;

public interface StatusListener {
	void onStatusChanged(String key, Status status);
}
