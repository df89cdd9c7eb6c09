/*
 * Each start command without an action gets its own thread running download, while a CANCEL
 * command only removes the uri from downloads. That map ties each uri to the thread fetching it,
 * and the copy loop checks the link before every read. Removal by CANCEL, or replacement by a
 * newer download of the same uri, makes the loop stop and the outcome count as cancelled. The
 * running counter tracks live threads, so the service stops itself once the last one ends.
 */
package com.ralberia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread and broadcasts how it goes; the CANCEL action stops a transfer.
 */
public class FileDownloader extends Service {

	/**
	 * Maps each uri to its downloading thread. It is concurrent because the main thread removes
	 * entries while workers read them.
	 */
	final ConcurrentHashMap<String, Thread> downloads = new ConcurrentHashMap<String, Thread>();
	/**
	 * Counts threads that have started but not yet finished.
	 */
	final AtomicInteger running = new AtomicInteger();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancelling never interrupts the thread; the worker notices the missing entry at its next
		// read.
		if ("com.example.audioapps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			downloads.remove(intent.getStringExtra("com.example.audioapps.extra.FROM_URI"));
		} else if (intent.getAction() == null) {
			running.incrementAndGet();
			new Thread() {
				@Override
				public void run() {
					download(intent);
					if (running.decrementAndGet() == 0) stopSelf();
				}
			}.start();
		}
		// Stops at once when nothing is running, for example after a CANCEL with no active
		// download.
		if (running.get() == 0) stopSelf();
		return START_NOT_STICKY;
	}

	final void download(Intent intent) {
		String uri = intent.getStringExtra("com.example.audioapps.extra.FROM_URI");
		String path = intent.getStringExtra("com.example.audioapps.extra.TO_PATH");
		File file = new File(path);
		Thread self = Thread.currentThread();
		// The entry is registered before any network work, so a CANCEL that arrives while
		// connecting is still seen.
		downloads.put(uri, self);
		String error = null;
		try {
			// An existing file is kept unless OVERWRITE is set. Then nothing is fetched, and the
			// outcome is DOWNLOADED for the old file.
			if (intent.getBooleanExtra("com.example.audioapps.extra.OVERWRITE", false) || !file.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audioapps.extra.ACCEPT_HEADER"));
				// Any 4xx or 5xx status becomes an IOException, so the download ends as ERROR and
				// the file is deleted.
				if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapps.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String t : unacceptable) {
						// This is a prefix match, so an entry of text/html also rejects text/html;
						// charset=utf-8.
						if (type.startsWith(t)) throw new IOException("Unacceptable content type " + type);
					}
				}
				// DOWNLOADING is sent only after the checks pass, before the first byte is
				// written.
				sendBroadcast(status("com.example.audioapps.FileDownloader.broadcast.DOWNLOADING", uri)
						.putExtra("com.example.audioapps.extra.TO_PATH", path));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// Once the entry is removed or replaced the loop ends, and the bytes already
					// written stay until the cancel branch deletes the file.
					for (int n; downloads.get(uri) == self && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
			}
		} catch (Exception e) {
			// Any failure inside the try, including a malformed uri, becomes a message instead of
			// escaping the thread.
			error = e.toString();
		}
		// The two-argument remove succeeds only while this thread still owns the entry. False
		// means a CANCEL or a newer download took it, and that outcome wins over any error.
		if (!downloads.remove(uri, self)) {
			file.delete();
			sendBroadcast(status("com.example.audioapps.FileDownloader.broadcast.CANCELLED", uri));
		} else if (error != null) {
			file.delete();
			sendBroadcast(status("com.example.audioapps.FileDownloader.broadcast.ERROR", uri)
					.putExtra("com.example.audioapps.extra.ERROR_MESSAGE", error));
		} else {
			sendBroadcast(status("com.example.audioapps.FileDownloader.broadcast.DOWNLOADED", uri)
					.putExtra("com.example.audioapps.extra.TO_PATH", path)
					.putExtra("com.example.audioapps.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapps.extra.AUTOPLAY", false)));
		}
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT and FROM_URI, so receivers can filter on the
	 * category and match the uri.
	 */
	private static Intent status(String action, String uri) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapps.extra.FROM_URI", uri);
		return intent;
	}
}
