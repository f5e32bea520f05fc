/*
 * Turns the AudioCacheMap carried in the start intent into a private file by marshalling it
 * through a Parcel, which AudioCacheLoader later unmarshalls from the same bytes. Its only result
 * is the broadcast, sent once per intent from the IntentService worker thread.
 */
package com.pelvemex.Hillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes AUDIO_CACHE to the app's private file FILENAME off the main thread, and broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent in) {
		final String filename = in.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
		
		Intent intentMessage = new Intent();
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", filename);
		// The Parcel is obtained outside the try so that the finally recycles it whether writing
		// succeeds or throws; an intent without AUDIO_CACHE yields a null cache, which throws and
		// ends in ERROR.
		Parcel parcel = Parcel.obtain();
		try(FileOutputStream output = openFileOutput(filename, MODE_PRIVATE)) {
			AudioCacheMap cache = in.getParcelableExtra("com.pelvemex.Hillsongs.extra.AUDIO_CACHE");
			cache.writeToParcel(parcel, 0);
			output.write(parcel.marshall());
			intentMessage.setAction("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.SAVED");
		} catch(Exception e) {
			intentMessage.setAction("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(intentMessage);
	}
}
