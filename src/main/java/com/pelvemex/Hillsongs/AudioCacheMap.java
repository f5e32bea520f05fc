package com.pelvemex.Hillsongs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvemex.Hillsongs.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCacheStorage the service keeps: a map of URI to CacheItem. Setters make the entry of
 * an unknown key, getters of an unknown key give neutral values. It is Parcelable so that it can
 * travel to the saver and back from the loader; the listener does not travel with it.
 */
public class AudioCacheMap implements AudioCacheStorage, Parcelable {
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	
	private StatusListener listener;
	
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	@Override
	public CacheItem getItem(String key) {
		return (items.containsKey(key) ? items.get(key) : CacheItem.empty());
	}

	@Override
	public String getCacheDirectory() {
		return new File(AudioCacheApplication.context.getCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(StatusListener l) {
		this.listener = l;
	}

	@Override
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void updateItem(String key, int progress, Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public void setStatus(String key, Status status) {
		entry(key).status = status;
		if(listener != null)
			listener.onStatusChanged(key, status);
	}

	@Override
	public void setPath(String key, String path) {
		entry(key).path = path;
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		entry(key).downloaded = downloaded;
	}

	@Override
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isStored(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public Status getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getPath(String key) {
		return getItem(key).path;
	}

	@Override
	public String getFileName(String key) {
		return Uri.parse(key).getLastPathSegment();
	}

	/**
	 * A path in the cache directory named after the URI's file name, numbered when a file of
	 * that name is there already.
	 */
	@Override
	public String createPath(String key) {
		File file = new File(getCacheDirectory(), getFileName(key));
		for(int i = 1; file.exists(); i++)
			file = new File(getCacheDirectory(), i + "_" + getFileName(key));
		return file.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			out.writeString(e.getKey());
			out.writeString(e.getValue().path);
			out.writeString(e.getValue().status.name());
			out.writeInt(e.getValue().progress);
			out.writeInt(e.getValue().downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
