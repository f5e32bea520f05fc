package com.pelvemex.Hillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file FILENAME off the
 * main thread, and broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent in) {
		final String filename = in.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
		
		Intent intentMessage = new Intent();
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", filename);
		Parcel parcel = Parcel.obtain();
		try {
			byte[] data = Files.readAllBytes(getFileStreamPath(filename).toPath());
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			intentMessage.putExtra("com.pelvemex.Hillsongs.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			intentMessage.setAction("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.LOADED");
		} catch(Exception e) {
			intentMessage.setAction("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(intentMessage);
	}
}
