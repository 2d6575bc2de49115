package com.jalvevel.newalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be read.
 */
final class Audio618265$19 implements Runnable {
    final Audio618265 owner;

    Audio618265$19(Audio618265 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
