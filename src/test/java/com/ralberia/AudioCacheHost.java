package com.ralberia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start. Stands in for the part of Android that hosts AudioCacheService, since Robolectric only records startService:
 * creates the service, sends it the intent of each command in the property "commands" (separated by ';'), starts the
 * worker services that it asks for, turns the main looper, prints each AudioCache broadcast and at the end destroys the
 * service. Commands: DOWNLOAD uri [overwrite] [autoplay], DELETE uri, SAVE_CACHE [file], LOAD_CACHE [file], START.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

	final ArrayList<Intent> broadcasts = new ArrayList<Intent>();
	final HashMap<String, ServiceController<? extends Service>> workers = new HashMap<String, ServiceController<? extends Service>>();
	ServiceController<AudioCacheService> controller;
	boolean print;
	int startId;

	@Test
	public void commands() throws Exception {
		print = true;
		create();
		for (String command : System.getProperty("commands", "START").split(";")) send(command);
		controller.destroy();
		run(null);
	}

	AudioCacheService create() {
		IntentFilter filter = new IntentFilter();
		for (String name : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED ERROR STATUS_CHANGE SAVED LOADED CANCELLED DELETED".split(" ")) {
			filter.addAction("com.example.audioapps.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (!print) return;
				StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				Bundle extras = intent.getExtras();
				for (String key : extras.keySet()) line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
				System.out.println(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		return controller.get();
	}

	/** Sends the service the intent of one command, as an app would, then runs what that starts. */
	void send(String command) throws Exception {
		String[] words = command.trim().split("\\s+");
		Intent intent = new Intent("com.example.audioapps.AudioCache.action." + words[0]);
		intent.putExtra(words[0].endsWith("_CACHE") ? "com.example.audioapps.extra.FILENAME" : "com.example.audioapps.extra.FROM_URI", words.length > 1 ? words[1] : null);
		intent.putExtra("com.example.audioapps.extra.OVERWRITE", command.contains(" overwrite"));
		intent.putExtra("com.example.audioapps.extra.AUTOPLAY", command.contains(" autoplay"));
		controller.withIntent(intent).startCommand(0, ++startId);
		run(null);
	}

	/**
	 * Android's part: starts the services that the app asked for and turns the main looper, until done is true or, without
	 * done, until those services have stopped themselves and no broadcast has come for a while.
	 */
	void run(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000, quiet = 0;
		for (int seen = -1; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> worker = workers.get(name);
				if (worker == null || shadowOf(worker.get()).isStoppedBySelf()) {
					worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					workers.put(name, worker);
				}
				worker.withIntent(intent).startCommand(0, ++startId);
			}
			if (done != null && done.getAsBoolean()) return;
			boolean stopped = true;
			for (ServiceController<? extends Service> worker : workers.values()) stopped &= shadowOf(worker.get()).isStoppedBySelf();
			if (seen != broadcasts.size() || !stopped) {
				seen = broadcasts.size();
				quiet = System.currentTimeMillis() + 300;
			} else if (done == null && System.currentTimeMillis() > quiet) {
				return;
			}
		}
		throw new AssertionError("still running after 20 s");
	}

	/** The last broadcast of com.example.audioapps.AudioCache.broadcast.NAME, or null. */
	Intent last(String name) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().endsWith("." + name)) return broadcasts.get(i);
		}
		return null;
	}

	/** The extra com.example.audioapps.extra.KEY of the last broadcast NAME. */
	String extra(String name, String key) {
		return last(name).getStringExtra("com.example.audioapps.extra." + key);
	}
}
