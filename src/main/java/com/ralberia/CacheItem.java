/*
 * Plain serializable fields that AudioCacheSaver writes and AudioCacheLoader reads back. The
 * defaults are an empty file name, progress 0, status NONE and not cached.
 */
package com.ralberia;

import java.io.Serializable;

/** One uri's entry in the cache. */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	String fileName = "";
	int progress;
	CacheStatus status = CacheStatus.NONE;
	boolean cached;

	static CacheItem empty() {
		return new CacheItem();
	}
}
