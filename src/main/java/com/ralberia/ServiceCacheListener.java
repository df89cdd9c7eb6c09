package com.ralberia;

/** Broadcasts each status change of the service's store and passes it on to the listener that a bound client set. */
public class ServiceCacheListener implements CacheStatusListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService c) {
		service = c;
	}

	@Override
	public void onStatusChange(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
		if (service.statusListener != null) service.statusListener.onStatusChange(uri, status);
	}
}
