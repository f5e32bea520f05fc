package com.pelvemex.Hillsongs;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own, NetworkUtils and
 * AudioCacheMap.
 */
public class AudioCacheApplication extends Application {
	
	static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
