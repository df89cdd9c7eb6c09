/*
 * Each start command runs on a new thread that serializes the items HashMap of the parcelable
 * AudioCacheMap extra into the named private file, replacing its old content. It then broadcasts
 * SAVED, or ERROR on an I/O failure, echoing the file name, and stops only its own start id.
 */
package com.ralberia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the AUDIO_CACHE map to the app's private file FILENAME off the main thread. */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.example.audioapps.extra.FILENAME");
				Intent result = new Intent("com.example.audioapps.AudioCacheSaver.broadcast.SAVED");
				try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
					// Writing just the items keeps the file in the form AudioCacheLoader reads
					// back.
					out.writeObject(((AudioCacheMap) intent.getParcelableExtra("com.example.audioapps.extra.AUDIO_CACHE")).items);
				} catch (IOException e) {
					result.setAction("com.example.audioapps.AudioCacheSaver.broadcast.ERROR");
				}
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.example.audioapps.extra.FILENAME", filename);
				sendBroadcast(result);
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
