/*
 * Reports whether an active network is connected, using the context AudioCacheApplication stores;
 * no active network counts as disconnected.
 */
package com.pelvemex.Hillsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
