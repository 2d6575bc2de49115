package com.jalvevel.newalbum;

/**
 * A track download's listener type. The app's downloads run through FileDownloader; only the
 * listener that TrackDownloadListener implements is kept here.
 */
final class TrackDownloader {
    /**
     * Only a holder for Listener, and never created.
     */
    private TrackDownloader() {
    }

    interface Listener {
        void onComplete(DownloadResult downloadResult);

        void onStatus(String message, int code);
    }
}
