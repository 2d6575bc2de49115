package com.jalvevel.newalbum;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: runs off the main thread and hands each stage on to its
 * {@link InfoCallback}. The activity keeps the running task so that it can cancel it.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {
    private final InfoCallback callback;

    InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the main thread before doInBackground.
        callback.doPreExecute(null);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once cancel() was called, even when
        // doInBackground had finished.
        callback.doCancelled(null);
    }

    @Override
    protected void onPostExecute(Object infoContent) {
        callback.doPostExecute(null, infoContent);
    }
}
