/*
 * Keeps a map of audio items keyed by their source URI and drives three helper services
 * (FileDownloader, AudioCacheSaver and AudioCacheLoader) by starting them with intents. Three
 * inner receivers listen for their result broadcasts, update the shared map, and re-announce the
 * results as AudioCache broadcasts. Saving and loading are tracked through flags and file-name
 * fields shared between the start methods and the receivers. A load asked for while a save runs is
 * held in pendingFileName and started when that save reports back. onCreate must register the
 * receivers before results can be handled, and onDestroy writes the map back to the last loaded
 * file.
 */
package com.pelvemex.Hillsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvemex.Hillsongs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStorage method delegates to the cache field and falls back to an empty or false
 * value when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStorage {
	
	/**
	 * Read from incoming DOWNLOAD intents and also placed on the intent sent to FileDownloader.
	 */
	private static final String PARAM_OVERWRITE = "com.pelvemex.Hillsongs.extra.OVERWRITE";
	private static final String PARAM_AUTOPLAY = "com.pelvemex.Hillsongs.extra.AUTOPLAY";
	
	/**
	 * Set only when a LOADED result is accepted; onDestroy saves back to this name, and while it
	 * is empty startSave returns at once.
	 */
	String loadedFileName = "";
	/**
	 * Holds a load deferred because a save was running; the empty string means no load is waiting.
	 */
	String pendingFileName = "";
	
	/**
	 * Replaced whole by the parcelled map on LOADED, and set to null in onDestroy, which is why
	 * callers check it for null.
	 */
	AudioCacheStorage cache = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	/**
	 * Outside observer told of each status change after the STATUS_CHANGE broadcast is sent.
	 */
	private StatusListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Also guards startSave: a request for the name already being saved is dropped until a result
	 * clears it.
	 */
	private String savingFileName;
	private boolean saving;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receivers accept only loader results whose FILENAME equals this; it is cleared on every
	 * outcome.
	 */
	private String loadingFileName;
	
	@Override
	public final CacheItem getItem(String key) {
		// With no cache, an empty item is returned instead of null.
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null ? cache.getCacheDirectory() : "");
	}

	@Override
	public final void setListener(StatusListener l) {
		this.listener = l;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if(cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void updateItem(String key, int progress, Status status) {
		if(cache != null)
			cache.updateItem(key, progress, status);
	}

	@Override
	public final void setStatus(String key, Status status) {
		if(cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setPath(String key, String path) {
		if(cache != null)
			cache.setPath(key, path);
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if(cache != null)
			cache.setDownloaded(key, downloaded);
	}

	/**
	 * Returns true when a download service was started or the file was found in the cache, and
	 * false for a null cache, an empty URI or no network; e.g. a stored URI whose file still
	 * exists returns true without network access.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if(cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		// A download starts when overwriting is asked for or the URI has never been stored.
		if(overwrite || !cache.isStored(fromUri)) {
			final boolean connected = NetworkUtils.isConnected();
			
			if(connected) {
				cache.setStatus(fromUri, Status.QUEUED);
				
				File cache_dir = new File(cache.getCacheDirectory());
				// The directory must exist before the downloader writes into it; mkdirs leaves an
				// existing directory alone.
				cache_dir.mkdirs();
				
				// A fresh path is made and stored, and the extra below reads it back through
				// getPath.
				String to_path = cache.createPath(fromUri);
				cache.setPath(fromUri, to_path);
				
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", cache.getPath(fromUri));
				// The downloader is asked for audio and told to reject text/html responses.
				downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(PARAM_AUTOPLAY, autoplay);
				downloadIntent.putExtra(PARAM_OVERWRITE, false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.pelvemex.Hillsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				
				return true;
			} else {
				return false;
			}
		} else {
			//try to find an existing file in the cache directory
			
			String to_path = cache.getPath(fromUri);
			File file_in_cache = new File(to_path);
			if(!file_in_cache.exists()) {
				final boolean connected = NetworkUtils.isConnected();
				
				if(connected) {
					cache.setStatus(fromUri, Status.QUEUED);
					
					File cache_dir = new File(cache.getCacheDirectory());
					cache_dir.mkdirs();
					
					to_path = cache.createPath(fromUri);
					cache.setPath(fromUri, to_path);
					
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", cache.getPath(fromUri));
					downloadIntent.putExtra("com.pelvemex.Hillsongs.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra(PARAM_AUTOPLAY, autoplay);
					downloadIntent.putExtra(PARAM_OVERWRITE, false);
					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.pelvemex.Hillsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					startService(downloadIntent);
					
					return true;
				} else {
					return false;
				}
			}
			
			// The file exists, so the item becomes READY and ALREADY_IN_CACHE carries the path and
			// the autoplay flag in place of a DOWNLOADED result.
			cache.setStatus(fromUri, Status.READY);
			
			Intent intentMessage = new Intent();
			intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
			intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
			intentMessage.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", to_path);
			intentMessage.putExtra(PARAM_AUTOPLAY, autoplay);
			sendBroadcast(intentMessage);
			
			return true;
		}
	}
	
	/**
	 * Generic error broadcast whose FILE extra is empty; it is used when no message text is
	 * available.
	 */
	final void broadcastError() {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.ERROR");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILE", "");
		sendBroadcast(intentMessage);
	}
	
	/**
	 * The status goes out as its enum name string, together with the item key in FILE.
	 */
	final void broadcastStatus(String filename, Status s) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.STATUS_CHANGE");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.STATUS", s.name());
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILE", filename);
		sendBroadcast(intentMessage);
	}
	
	@Override
	public final boolean contains(String fromUri) {
		return (cache != null ? cache.contains(fromUri) : false);
	}

	@Override
	public final boolean isStored(String fromUri) {
		return (cache != null ? cache.isStored(fromUri) : false);
	}

	@Override
	public final Status getStatus(String fromUri) {
		return (cache != null ? cache.getStatus(fromUri) : Status.NONE);
	}

	@Override
	public final String getPath(String fromUri) {
		return (cache != null ? cache.getPath(fromUri) : "");
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache != null ? cache.getFileName(fromUri) : "");
	}

	@Override
	public final String createPath(String fromUri) {
		return (cache != null ? cache.createPath(fromUri) : "");
	}

	/**
	 * The whole map is parcelled into the intent, so the cast requires cache to be an
	 * AudioCacheMap; saving is set before the service starts, so a LOAD_CACHE that arrives
	 * meanwhile is deferred.
	 */
	final void startSave(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
			return;
		
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		saveIntent.putExtra("com.pelvemex.Hillsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(saveIntent);
	}

	/**
	 * If this load was the deferred one, pendingFileName is cleared so the saver receiver will not
	 * start it a second time.
	 */
	final void startLoad(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))
			return;
		
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(loadIntent);
		if(filename.equals(pendingFileName))
			pendingFileName = "";
	}
	
	/**
	 * Returns false unless the URI is stored. It returns true
	 * even when the stored path is empty and nothing is changed. Deleting an existing file runs
	 * asynchronously, so the status change and the DELETED or ERROR broadcast come later, from the
	 * callback.
	 */
	public final boolean delete(String fromUri) {
		if(cache != null && fromUri != null && fromUri.length() > 0 && cache.isStored(fromUri)) {
			String path = cache.getPath(fromUri);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					// The delete runs in FileDeleteTask; the callback captures fromUri and path
					// and sends DELETED or ERROR once it finishes.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
						@Override
						public void onDeleteFinished(boolean didDelete) {
							
							if(didDelete) {
								// The service may have been destroyed meanwhile, leaving no cache to update.
								if(cache != null) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, Status.READY);
								}
								
								Intent intentMessage = new Intent();
								intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.DELETED");
								intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
								intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
								intentMessage.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", path);
								sendBroadcast(intentMessage);
							} else {
								String errorMessage = getString(R.string.unable_to_delete_file, path);
								
								Intent intentMessage = new Intent();
								intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.ERROR");
								intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
								intentMessage.putExtra("com.pelvemex.Hillsongs.extra.ERROR_MESSAGE", errorMessage);
								intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILE", fromUri);
								sendBroadcast(intentMessage);
							}
						}
					}).execute(path);
				} else {
					// The file is already gone from disk, so the flags are reset at once and no
					// broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reports a cancelled save or load under its cache file name.
	 */
	final void broadcastCancelled(String filename) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.CANCELLED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", filename);
		sendBroadcast(intentMessage);
	}

	@Override
	public IBinder onBind(Intent in) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// A missing map, or the shared EMPTY instance, is replaced by a fresh map before any
		// listener is attached to it.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Each status change in the map is sent as a STATUS_CHANGE broadcast first and then passed
		// to the outside listener.
		cache.setListener(new StatusListener(){
			@Override
			public void onStatusChanged(String key, Status status) {
				broadcastStatus(key, status);
				if(listener != null)
					listener.onStatusChanged(key, status);
			}
		});
		
		// The null checks register each receiver only once.
		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.pelvemex.Hillsongs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.pelvemex.Hillsongs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.pelvemex.Hillsongs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.pelvemex.Hillsongs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Clears any save state left over, since no save result can be received before
				// this receiver exists.
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From Android 13 the overload with RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
	 * away from the receiver; older releases take the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered and the flags cleared before startSave, so its same-name
		// guard cannot block the final save; any result of that save arrives with no receiver left
		// to handle it.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Runs while cache is still set, because startSave returns when cache is null; if nothing
		// was loaded the name is empty and no save starts.
		startSave(loadedFileName);
		
		if(cache != null)
			cache.setListener(null);
		// From here on the delegating getters return their fallback values.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent in, int flags, int startId) {
		
		// Dispatches on the action; START and SET_ITEM are accepted but do nothing.
		final String action = in.getAction();
		if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.START")) {
			
		} else if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.SAVE_CACHE")) {
			
			String filename = in.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				// Save and load both default to the same file name when FILENAME is missing or
				// empty.
				filename = "com.pelvemex.Hillsongs_cache.dat";
			}
			
			startSave(filename);
			
		} else if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.LOAD_CACHE")) {
			String filename = in.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.pelvemex.Hillsongs_cache.dat";
			}
			// A load asked for while a save runs waits in pendingFileName until the save's result.
			if(saving)
				pendingFileName = filename;
			else
				startLoad(filename);
			
		} else if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.SET_ITEM")) {
			
		} else if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.DOWNLOAD")) {
			
			String fromUri = in.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
			boolean overwrite = in.getBooleanExtra(PARAM_OVERWRITE, false);
			boolean autoplay = in.getBooleanExtra(PARAM_AUTOPLAY, false);
			
			// The boolean result is not used; callers learn the outcome from the broadcasts.
			download(fromUri, overwrite, autoplay);
			
		} else if(action.equals("com.pelvemex.Hillsongs.AudioCache.action.DELETE")) {
			
			final String fromUri = in.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
			
			delete(fromUri);
		}
		
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent in) {
		// Returning true makes later binds go through onRebind.
		return true;
	}
	
	/**
	 * Turns downloader broadcasts into item statuses, but only for URIs the map already contains,
	 * so results for unknown URIs are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent inIntent) {
			final String action = inIntent.getAction();
			if("com.pelvemex.Hillsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					
					final String toPath = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.TO_PATH");
					
					cache.setStatus(fromUri, Status.DOWNLOADING);
					
					Intent intentMessage = new Intent();
					intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.DOWNLOADING");
					intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
					intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
					intentMessage.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", toPath);
					sendBroadcast(intentMessage);
				}
			}
			if("com.pelvemex.Hillsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					
					final String toPath = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.TO_PATH");
					// The downloaded flag is set before the DOWNLOADED status, so anyone reacting
					// to the status change sees the flag already set.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, Status.DOWNLOADED);
					
					// The autoplay flag the downloader got from download is passed on unchanged to
					// listeners.
					boolean autoplay = inIntent.getBooleanExtra(PARAM_AUTOPLAY, false);
					
					Intent intentMessage = new Intent();
					intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.DOWNLOADED");
					intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
					intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FROM_URI", fromUri);
					intentMessage.putExtra("com.pelvemex.Hillsongs.extra.TO_PATH", toPath);
					intentMessage.putExtra(PARAM_AUTOPLAY, autoplay);
					sendBroadcast(intentMessage);
					
				}
			}
			else if("com.pelvemex.Hillsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
					final String fromUri = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
						// A cancelled download only changes the status; no AudioCache broadcast is
						// sent for it.
						cache.setStatus(fromUri, Status.CANCELLED);
					}
			}
			else if("com.pelvemex.Hillsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, Status.ERROR);
					String errorMessage = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.ERROR_MESSAGE");
					// An empty or missing message falls through to broadcastError, whose FILE
					// extra is empty.
					if(errorMessage != null && errorMessage.length() > 0) {
						// the error message is passed on in the FILE extra
						Intent intentMessage = new Intent();
						intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.ERROR");
						intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
						intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILE", errorMessage);
						sendBroadcast(intentMessage);
					}
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * Only a result whose FILENAME matches savingFileName counts, so results for other files are
	 * ignored; each outcome clears the save state and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent inIntent) {

			final String action = inIntent.getAction();
			if("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(savingFileName)) {
					return;
				}
				
				Intent intentMessage = new Intent();
				intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.SAVED");
				intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
				intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", fromFile);
				sendBroadcast(intentMessage);
				
				saving = false;
				savingFileName = "";
				
				// saving is already false here, so startLoad runs directly and the load is not
				// deferred again.
				if(pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
			else if("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(savingFileName)) {
					return;
				}
				
				broadcastCancelled(fromFile);
				
				saving = false;
				savingFileName = "";
				
				if(pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
			else if("com.pelvemex.Hillsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(savingFileName)) {
					return;
				}
				
				broadcastError();
				
				saving = false;
				savingFileName = "";

				if(pendingFileName != null && pendingFileName.length() > 0) {
					startLoad(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Accepts only results for loadingFileName; a successful load replaces the whole map, while a
	 * cancel or error leaves the current map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent inIntent) {

			final String action = inIntent.getAction();
			if("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(loadingFileName)) {
					return;
				}
				
				// Recorded so that onDestroy saves the map back to the same file it was loaded
				// from.
				loadedFileName = fromFile;
				// The map read from the parcel takes the place of the current one, so any items
				// held before are dropped.
				cache = (AudioCacheMap) inIntent.getParcelableExtra("com.pelvemex.Hillsongs.extra.AUDIO_CACHE");
				if(fromFile.equals(pendingFileName))
					pendingFileName = "";
				
				// The new map gets the same forwarding listener that onCreate attaches, so status
				// broadcasts go on after a load.
				cache.setListener(new StatusListener(){
					@Override
					public void onStatusChanged(String key, Status status) {
						broadcastStatus(key, status);
						if(listener != null)
							listener.onStatusChanged(key, status);
					}
				});
				
				Intent intentMessage = new Intent();
				intentMessage.setAction("com.pelvemex.Hillsongs.AudioCache.broadcast.LOADED");
				intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
				intentMessage.putExtra("com.pelvemex.Hillsongs.extra.FILENAME", fromFile);
				sendBroadcast(intentMessage);
				
				loading = false;
				loadingFileName = "";
			}
			else if("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(loadingFileName)) {
					return;
				}
				
				// After a cancel the previous map and loadedFileName stay as they were.
				broadcastCancelled(fromFile);
				
				loading = false;
				loadingFileName = "";
			}
			else if("com.pelvemex.Hillsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				final String fromFile = inIntent.getStringExtra("com.pelvemex.Hillsongs.extra.FILENAME");
				if(fromFile == null || !fromFile.equals(loadingFileName)) {
					return;
				}
				
				// After an error only the generic message is sent, and the previous map stays in
				// use.
				broadcastError();
				
				loading = false;
				loadingFileName = "";

			}
		}
	}
}
