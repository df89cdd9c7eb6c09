/*
 * Holds one CacheItem per uri in a HashMap. Setters create the entry on first use, while getters
 * return a throwaway default item for unknown uris, so reads never add entries. Only status
 * changes reach the listener. The map crosses intents as a Parcel by serializing just the items
 * map.
 */
package com.ralberia;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/** The cache store: uri to CacheItem, telling its listener of each status change. */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Null means nobody hears status changes. It is not parceled, so a map rebuilt from a Parcel
	 * starts with no listener.
	 */
	CacheStatusListener statusListener;

	/**
	 * This get-or-create step is how every setter reaches its item.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Each call builds a new default item that is not stored: empty fileName, progress 0,
		// status NONE, not cached. Changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// The cache directory sits under the external storage root, not in the app's private
		// directory.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgress(String uri, int progress, CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		item(uri).status = status;
		// The listener fires after the item is updated, so it sees the new value through
		// getStatus. It fires even when the status did not change.
		if (statusListener != null) statusListener.onStatusChange(uri, status);
	}

	@Override
	public void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		String fileName = getFileName(uri);
		// An empty file name gives an empty path rather than the bare cache directory.
		return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
	}

	@Override
	public String getFileName(String uri) {
		return getItem(uri).fileName;
	}

	/** A new name on each call, so that a fresh download never lands on an older file; the uri's extension stays. */
	@Override
	public String createFileName(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// For a uri ending in song.mp3 the name is a random UUID plus .mp3. With no extension it
		// is the bare UUID.
		return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
	}

	@Override
	public void setStatusListener(CacheStatusListener listener) {
		statusListener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the items are written, so the listener is left behind.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((HashMap<String, CacheItem>) source.readSerializable());
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
