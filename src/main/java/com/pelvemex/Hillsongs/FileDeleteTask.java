package com.pelvemex.Hillsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given in the background, then tells the callback on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onDeleteFinished(boolean didDelete);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean didDelete = true;
		for(String path : paths)
			didDelete &= new File(path).delete();
		return didDelete;
	}

	@Override
	protected void onPostExecute(Boolean didDelete) {
		callback.onDeleteFinished(didDelete);
	}
}
