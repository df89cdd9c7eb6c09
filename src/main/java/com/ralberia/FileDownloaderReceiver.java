/*
 * Turns FileDownloader status broadcasts into updates on the service's store and, for progress,
 * completion and errors, into AudioCache broadcasts. A result is ignored when its uri is missing,
 * empty or unknown to the store.
 */
package com.ralberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status broadcasts from FileDownloader and passes them on as AudioCache broadcasts.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService c) {
		super();
		service = c;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.audioapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.example.audioapps.extra.FROM_URI");
			if (uri == null || uri.length() == 0 || !service.store.hasItem(uri)) return;
			String file = intent.getStringExtra("com.example.audioapps.extra.TO_PATH");
			service.store.setStatus(uri, CacheStatus.DOWNLOADING);
			service.broadcastDownloading(uri, file);
		}
		// The first test is a separate if, but the actions differ, so at most one branch handles
		// an intent.
		if ("com.example.audioapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String uri = intent.getStringExtra("com.example.audioapps.extra.FROM_URI");
			if (uri == null || uri.length() == 0 || !service.store.hasItem(uri)) return;
			String file = intent.getStringExtra("com.example.audioapps.extra.TO_PATH");
			// A finished download marks the item cached before setting DOWNLOADED, and autoplay
			// defaults to false when the downloader's broadcast does not carry it.
			service.store.setCached(uri, true);
			service.store.setStatus(uri, CacheStatus.DOWNLOADED);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapps.extra.AUTOPLAY", false);
			service.broadcastDownloaded(uri, file, autoplay);
		} else if ("com.example.audioapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.example.audioapps.extra.FROM_URI");
			if (uri == null || uri.length() == 0 || !service.store.hasItem(uri)) return;
			// Cancellation only updates the status; no broadcast is sent from here.
			service.store.setStatus(uri, CacheStatus.CANCELLED);
		} else if ("com.example.audioapps.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.example.audioapps.extra.FROM_URI");
			if (uri == null || uri.length() == 0 || !service.store.hasItem(uri)) return;
			service.store.setStatus(uri, CacheStatus.ERROR);
			String message = intent.getStringExtra("com.example.audioapps.extra.ERROR_MESSAGE");
			// With a message, the error broadcast names the uri; without one, it carries an empty
			// FILE extra.
			if (message != null && message.length() > 0) {
				service.broadcastErrorMessage(uri, message);
			} else {
				service.broadcastError();
			}
		}
	}
}
