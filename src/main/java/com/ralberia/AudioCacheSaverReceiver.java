/*
 * Reacts to the outcome of a save started by AudioCacheService.startSave. It announces the result,
 * clears the service's saving flag and name, and then starts any load that setPendingLoad queued
 * behind the save. The queued load runs whether the save succeeded, was cancelled or failed.
 */
package com.ralberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService c) {
		super();
		service = c;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.audioapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			// Only the file the service is currently saving counts; a stale or unnamed result
			// leaves the state untouched.
			if (fileName == null || !fileName.equals(service.savingFileName)) return;
			service.broadcastSaved(fileName);
			service.saving = false;
			service.savingFileName = "";
			if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
				service.startLoad(service.queuedLoadName);
				// Clearing here also covers startLoad returning early, for example when that file
				// is already loading, so a later save result does not retry the same name.
				service.queuedLoadName = "";
			}
		} else if ("com.example.audioapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.savingFileName)) return;
			service.broadcastCancelled(fileName);
			service.saving = false;
			service.savingFileName = "";
			if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
				service.startLoad(service.queuedLoadName);
				service.queuedLoadName = "";
			}
		} else if ("com.example.audioapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
			if (fileName == null || !fileName.equals(service.savingFileName)) return;
			service.broadcastError();
			service.saving = false;
			service.savingFileName = "";
			if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
				service.startLoad(service.queuedLoadName);
				service.queuedLoadName = "";
			}
		}
	}
}
