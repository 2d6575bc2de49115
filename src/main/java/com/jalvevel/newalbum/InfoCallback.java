package com.jalvevel.newalbum;

/**
 * Receives the stages of an {@link InfoTask} on the main thread. The tasks are not given an item,
 * so taskItem is null; the activity's callbacks keep the item they were made for.
 */
interface InfoCallback {
    void doPreExecute(AudioItem taskItem);

    /**
     * AsyncTask calls this in place of doPostExecute, so one task never gets both.
     */
    void doCancelled(AudioItem taskItem);

    /** infoContent is the task's result: a StreamStatus, a TrackInfo, or null. */
    void doPostExecute(AudioItem taskItem, Object infoContent);
}
