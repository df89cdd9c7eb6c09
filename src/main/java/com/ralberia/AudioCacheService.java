/*
 * Keeps an in-memory store of per-URI audio cache items and hands downloads, deletions, saves and
 * loads of that store to other services, turning their results into its own broadcasts. The
 * AudioCacheStore methods delegate to the current store with empty fallbacks. Receivers registered
 * in onCreate call back into the package-private fields and methods here, so the saving, loading
 * and queued-load fields are shared state. A load requested while another cache file is current
 * waits behind a save of that file.
 */
package com.ralberia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler = new Handler();
	/**
	 * Replaced by the loader receiver with the map read from a loaded file and set to null in
	 * onDestroy, which is why each delegate checks for null.
	 */
	AudioCacheStore store = new AudioCacheMap();
	
	/**
	 * Set by setStatusListener, which does not forward it to the store; the store's own listener
	 * is set in onCreate or by the loader receiver.
	 */
	CacheStatusListener statusListener;
	
	/**
	 * Name of the file the store was loaded from, which onDestroy saves back to; empty until a
	 * load succeeds.
	 */
	String cacheFileName = "";
	/**
	 * True while a save is awaiting its result; savingFileName names that file so the saver
	 * receiver can ignore results for other files. The loading pair below works the same way for
	 * loads.
	 */
	boolean saving;
	String savingFileName;
	boolean loading;
	String loadingFileName;
	/**
	 * A cache file to load once the current save finishes; empty when nothing waits.
	 */
	String queuedLoadName = "";
	
	@Override
	public final CacheItem getItem(String uri) {
		// The delegates below forward to store. When it is null, the getters return an empty item,
		// an empty string, false or CacheStatus.NONE, and the setters do nothing.
		return store != null ? store.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return store != null ? store.getCacheDirectory() : "";
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (store != null) store.setProgress(uri, progress);
	}

	@Override
	public final void setProgress(String uri, int progress, CacheStatus status) {
		if (store != null) store.setProgress(uri, progress, status);
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (store != null) store.setStatus(uri, status);
	}

	@Override
	public final void setFileName(String uri, String fileName) {
		if (store != null) store.setFileName(uri, fileName);
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (store != null) store.setCached(uri, cached);
	}

	@Override
	public final boolean hasItem(String uri) {
		return store != null ? store.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return store != null ? store.isCached(uri) : false;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return store != null ? store.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return store != null ? store.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return store != null ? store.getFileName(uri) : "";
	}

	@Override
	public final String createFileName(String uri) {
		return store != null ? store.createFileName(uri) : "";
	}

	@Override
	public final void setStatusListener(CacheStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Returns true once the cached copy is announced or the downloader has been asked to fetch the
	 * file, not when the download finishes. It returns false for a missing store or uri, or no
	 * network.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (store == null || uri == null || uri.length() == 0) return false;
		// Without overwrite, a cached item whose file still exists is reused: it becomes READY and
		// ALREADY_IN_CACHE is sent, with no network check. A cached item whose file is gone falls
		// through to a new download.
		if (!overwrite) {
			if (store.isCached(uri)) {
				String path = store.getFilePath(uri);
				File f = new File(path);
				if (f.exists()) {
					store.setStatus(uri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.example.audioapps.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
					intent.putExtra("com.example.audioapps.extra.TO_PATH", path);
					intent.putExtra("com.example.audioapps.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}
		if (!ConnectivityChecker.isAvailable()) return false;
		
		// cancelDownload does nothing for an item in this state.
		store.setStatus(uri, CacheStatus.QUEUED);
		
		File f = new File(store.getCacheDirectory());
		f.mkdirs();
		// A new file name is created and stored for each download, so getFilePath below returns
		// the path for that name.
		String fileName = store.createFileName(uri);
		store.setFileName(uri, fileName);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapps.extra.TO_PATH", store.getFilePath(uri));
		intent.putExtra("com.example.audioapps.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.audioapps.extra.AUTOPLAY", autoplay);
		// The downloader is always told not to overwrite; the caller's flag only decides whether
		// the cached copy above is reused.
		intent.putExtra("com.example.audioapps.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.example.audioapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		return true;
	}
	
    /**
     * Returns false only when the store or uri is missing or the item is not cached. An empty
     * stored path returns true with nothing changed, and a file already gone is marked uncached
     * and READY.
     */
    public final boolean deleteCached(String uri) {
    	if (store == null || uri == null || uri.length() == 0) return false;
		if (!store.isCached(uri)) return false;
		String path = store.getFilePath(uri);
		if (path == null || path.length() == 0) return true;
		File file = new File(path);
		if (!file.exists()) {
			store.setCached(uri, false);
			store.setStatus(uri, CacheStatus.READY);
			return true;
		}
		// The delete runs in a FileDeleteTask whose broadcaster gets this service, the uri and the
		// path, so this method returns before the file is removed.
		FileDeleteTask task = new FileDeleteTask(new FileDeleteBroadcaster(this, uri, path));
		task.execute(path);
		return true;
	}
    
    public final void cancelDownload(String uri) {
    	if (store == null || uri == null || uri.length() == 0) return;
    	CacheStatus status = store.getStatus(uri);
    	// Only a DOWNLOADING item gets a CANCEL request to the downloader, keyed by its uri; any
    	// other status, QUEUED included, is left as it is.
    	if (status == CacheStatus.QUEUED) {
    		
    	} else if (status == CacheStatus.DOWNLOADING) {
    		Intent intent = new Intent("com.example.audioapps.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
            this.startService(intent);
    	}
    }
    
	/** Loads the given cache file, saving the current cache first if another file is loaded. */
	public final void setPendingLoad(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (cacheFileName == null || cacheFileName.length() == 0) {
			startLoad(filename);
		} else if (!filename.equals(cacheFileName)) {
			// Example: with cacheFileName "a.dat", a request for "b.dat" stores "b.dat" here and
			// saves "a.dat". When the saver receiver gets the result for "a.dat", it calls
			// startLoad("b.dat").
			queuedLoadName = filename;
			startSave(cacheFileName);
		} else {
			// The requested file is already current, so any earlier queued load is dropped.
			queuedLoadName = "";
		}
	}
	
	/**
	 * Sends the whole store, which this cast requires to be an AudioCacheMap. A repeat of the name
	 * being saved is ignored. A different name replaces savingFileName, so the older save's result
	 * is ignored.
	 */
	private void startSave(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (store == null) return;
		if (filename.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.example.audioapps.extra.AUDIO_CACHE", (AudioCacheMap)store);
		intent.putExtra("com.example.audioapps.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(intent);
	}
	
	/**
	 * The store is only replaced when the loader receiver gets LOADED for this name. Repeating
	 * loadingFileName does nothing, and a new name makes the earlier load's results be ignored.
	 */
	final void startLoad(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (store == null) return;
		if (filename.equals(loadingFileName)) return;
    	Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioapps.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedLoadName)) queuedLoadName = "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true has the system call onRebind when clients bind again; onRebind is not
		// overridden here.
		return true;
	}
	
    /**
     * The broadcast helpers below all send implicit broadcasts with the default category.
     */
    final void broadcastDownloading(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapps.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

    final void broadcastDownloaded(final String uri, final String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapps.extra.TO_PATH", path);
		intent.putExtra("com.example.audioapps.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
    }
    
    /**
     * The three ERROR helpers share one action. This one names the file, broadcastError() sends an
     * empty FILE, and broadcastErrorMessage adds ERROR_MESSAGE.
     */
    final void broadcastError(String file) {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FILE", file);
		sendBroadcast(intent);
    }
    
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.STATUS", status.name());
		intent.putExtra("com.example.audioapps.extra.FILE", uri);
		sendBroadcast(intent);
	}
    
    final void broadcastError() {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FILE", "");
		sendBroadcast(intent);
    }
    
    final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String file, String message) {
    	Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.audioapps.extra.FILE", file);
		sendBroadcast(intent);
    }

	final void broadcastDeleted(String uri, String file) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapps.extra.TO_PATH", file);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		// Replaces a null store or the AudioCacheMap.EMPTY instance with a fresh map before the
		// service listener is attached.
		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		store.setStatusListener(new ServiceCacheListener(this));
		// The null checks keep each receiver from being registered twice, and registering the
		// saver and loader receivers resets their in-flight state.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the receivers are registered as not exported, so broadcasts from other
        // apps do not reach them; older versions use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means results for saves or loads still running are no longer handled
        // by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just reset, so this save is not skipped as a duplicate. It must run
        // before store becomes null, since startSave returns on a null store. An empty
        // cacheFileName saves nothing.
        startSave(cacheFileName);
        if (store != null) store.setStatusListener(null);
        store = null;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM need nothing beyond the service being created. SAVE_CACHE and
		// LOAD_CACHE fall back to one default file name when none is given.
		String action = intent.getAction();
		if (action.equals("com.example.audioapps.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.audioapps.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.example.audioapps_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.example.audioapps.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.example.audioapps_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.example.audioapps.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.audioapps.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.example.audioapps.extra.FROM_URI"), 
					intent.getBooleanExtra("com.example.audioapps.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.audioapps.extra.AUTOPLAY", false));
		} else if (action.equals("com.example.audioapps.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.example.audioapps.extra.FROM_URI"));
		}
		// If the system kills the service, it is not recreated until another start request
		// arrives.
		return START_NOT_STICKY;
	}
}
