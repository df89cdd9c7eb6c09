package com.ralberia;

/** The ServiceCacheListener of a store that the loader receiver has just put in the service. */
public class LoaderCacheListener extends ServiceCacheListener {

	public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
