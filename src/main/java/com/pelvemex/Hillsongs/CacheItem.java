package com.pelvemex.Hillsongs;

/**
 * One entry of the audio cache: where its file is, how far its download got and whether it is
 * stored.
 */
public class CacheItem {
	
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }
	
	public String path = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean downloaded;
	
	/**
	 * A new item with the neutral values, for keys the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
