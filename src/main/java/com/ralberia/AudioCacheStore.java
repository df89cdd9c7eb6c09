/*
 * Per-uri cache state: progress, status, file name and cached flag, all keyed by the uri string.
 * It also offers helpers for file names and paths and a listener that hears status changes.
 */
package com.ralberia;

/** The cache: uri to item, with the file of each cached uri. */
public interface AudioCacheStore {

	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setProgress(String uri, int progress);

	void setProgress(String uri, int progress, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setFileName(String uri, String fileName);

	void setCached(String uri, boolean cached);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	String createFileName(String uri);

	void setStatusListener(CacheStatusListener listener);
}
