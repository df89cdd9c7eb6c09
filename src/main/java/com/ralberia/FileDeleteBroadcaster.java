package com.ralberia;

/** Tells the service and its clients whether a cached uri's file was deleted. */
public class FileDeleteBroadcaster {

	final AudioCacheService service;
	final String uri;
	final String path;

	public FileDeleteBroadcaster(AudioCacheService c, String uri, String path) {
		service = c;
		this.uri = uri;
		this.path = path;
	}

	void broadcast(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
