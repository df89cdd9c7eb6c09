/*
 * Each start command gets its own thread, which deserializes a HashMap of CacheItem from the named
 * private file into a fresh AudioCacheMap and broadcasts it as LOADED. A missing file turns the
 * action into CANCELLED, and any other failure turns it into ERROR. Every outcome carries the
 * requested file name back.
 */
package com.ralberia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/** Reads the map from the app's private file FILENAME off the main thread and broadcasts it. */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				String filename = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
				Intent result = new Intent("com.example.audioapps.AudioCacheLoader.broadcast.LOADED");
				try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
					AudioCacheMap map = new AudioCacheMap();
					// The cast is unchecked, so a file holding another type fails here with a
					// ClassCastException and is reported as ERROR.
					map.items.putAll((HashMap<String, CacheItem>) in.readObject());
					result.putExtra("com.example.audioapps.extra.AUDIO_CACHE", map);
				} catch (FileNotFoundException e) {
					result.setAction("com.example.audioapps.AudioCacheLoader.broadcast.CANCELLED");
				} catch (Exception e) {
					result.setAction("com.example.audioapps.AudioCacheLoader.broadcast.ERROR");
				}
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.example.audioapps.extra.FILENAME", filename);
				sendBroadcast(result);
				// stopSelf(startId) stops the service only if this was the latest start, so a
				// command that arrived meanwhile keeps it alive.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
