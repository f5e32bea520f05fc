/*
 * Runs one download per start intent on the IntentService worker thread. It announces DOWNLOADING,
 * requests FROM_URI with the ACCEPT_HEADER value as Accept, and rejects a status of 400 or above
 * or a content type listed in UNACCEPTABLE_MIME_TYPES before copying the body into TO_PATH.
 * Destroying the service sets the cancelled flag, which the copy loop checks before each 8192-byte
 * read, so a stopped download ends with its partial file deleted and CANCELLED broadcast.
 */
package com.pelvemex.Hillsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH off the main thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
	
	/**
	 * Set by onDestroy on the main thread and read by the worker's copy loop, so volatile makes
	 * the change visible there.
	 */
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	
	private Intent message(String action, String fromUri) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.pelvemex.Hillsongs.FileDownloader.broadcast." + action);
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
		return intentMessage;
	}
	
	private void broadcastError(String fromUri, String errorMessage) {
		Intent intentMessage = message("ERROR", fromUri);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intentMessage);
	}

	@Override
	protected void onHandleIntent(Intent in) {
		final String fromUri = in.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
		final String toPath = in.getStringExtra("com.pelvemex.Hillsongs.extra.TO_PATH");
		final File file = new File(toPath);
		
		sendBroadcast(message("DOWNLOADING", fromUri).putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", toPath));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", in.getStringExtra("com.pelvemex.Hillsongs.extra.ACCEPT_HEADER"));
			// getResponseCode sends the request; a code such as 404 or 406 ends in ERROR before
			// the output file is opened.
			if(connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				broadcastError(fromUri, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = in.getStringArrayListExtra("com.pelvemex.Hillsongs.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off before comparing, so "audio/mpeg; charset=x" is matched as
			// "audio/mpeg"; a response without a Content-Type always passes this check.
			if(type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
				broadcastError(fromUri, "Unacceptable content type " + type + ": " + fromUri);
				return;
			}
			
			try(InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for(int n; !cancelled && (n = input.read(buffer)) != -1; )
					output.write(buffer, 0, n);
			}
		} catch(IOException e) {
			// Removes a partly written file; for a file never created, delete just returns false.
			file.delete();
			broadcastError(fromUri, e.toString());
			return;
		}
		
		// Checked after the streams close, since a loop that stopped on cancellation leaves an
		// incomplete file behind.
		if(cancelled) {
			file.delete();
			sendBroadcast(message("CANCELLED", fromUri));
		} else {
			Intent intentMessage = message("DOWNLOADED", fromUri);
			intentMessage.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", toPath);
			intentMessage.putExtra("com.pelvemex.Hillsongs.extra.AUTOPLAY", in.getBooleanExtra("com.pelvemex.Hillsongs.extra.AUTOPLAY", false));
			sendBroadcast(intentMessage);
		}
	}
}
