/*
 * Applies the results of a cache-file load to shared AudioCacheService fields. A successful load
 * swaps in the parcelled cache map and makes that file the current cache file. Cancellation or
 * error only announce the outcome. Each result clears the service's loading flag and name.
 */
package com.ralberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService c) {
		super();
		service = c;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.audioapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			// Results for any file other than the one now loading are dropped, so a superseded
			// load cannot replace the store.
			if (fileName == null || !fileName.equals(service.loadingFileName)) return;
			service.cacheFileName = fileName;
			service.store = (AudioCacheMap) intent.getParcelableExtra("com.example.audioapps.extra.AUDIO_CACHE");
			// Clears a queued request for this same file so the saver receiver will not start it
			// again.
			if (fileName.equals(service.queuedLoadName)) service.queuedLoadName = "";
			service.store.setStatusListener(new LoaderCacheListener(this));
			service.broadcastLoaded(fileName);
			service.loading = false;
			service.loadingFileName = "";
		} else if ("com.example.audioapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.loadingFileName)) return;
			service.broadcastCancelled(fileName);
			service.loading = false;
			service.loadingFileName = "";
		} else if ("com.example.audioapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.loadingFileName)) return;
			service.broadcastError();
			service.loading = false;
			service.loadingFileName = "";
		}
	}
}
