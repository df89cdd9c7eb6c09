/*
 * AudioCacheMap.setStatus invokes this callback with the uri and its new status.
 */
package com.ralberia;

public interface CacheStatusListener {

	void onStatusChange(String uri, CacheStatus status);
}
