package com.jalvevel.newalbum;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast when track info cannot be read.
 */
final class TrackInfoFailure implements Runnable {
    final Audio618265 owner;

    TrackInfoFailure(Audio618265 audio) {
        owner = audio;
    }

    /**
     * It touches the dialog and shows a toast, so it has to run on the main thread.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio618265.STATE_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
