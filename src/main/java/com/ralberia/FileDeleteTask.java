package com.ralberia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and hands the outcome to its broadcaster. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	final FileDeleteBroadcaster broadcaster;

	public FileDeleteTask(FileDeleteBroadcaster b) {
		broadcaster = b;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		broadcaster.broadcast(deleted);
	}
}
