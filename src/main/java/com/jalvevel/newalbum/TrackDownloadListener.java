/*
 * Forwards a finished download for one AudioItem to Audio618265.onTrackDownloaded and stores
 * selected status messages on the owner.
 */
package com.jalvevel.newalbum;

final class TrackDownloadListener implements TrackDownloader.Listener {
    final Audio618265 owner;
    final AudioItem item;

    TrackDownloadListener(Audio618265 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult) {
        Audio618265.onTrackDownloaded(owner, item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update downloadMessage; other codes are ignored.
        if (code == -3 || code == -1) {
            owner.downloadMessage = message;
        }
    }
}
