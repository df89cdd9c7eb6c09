/*
 * Bound clients get this binder and call the running AudioCacheService object directly, in the
 * same process.
 */
package com.ralberia;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final AudioCacheService service;

	public ServiceBinder(AudioCacheService c) {
		service = c;
	}

	public AudioCacheService getService() {
		return service;
	}
}
