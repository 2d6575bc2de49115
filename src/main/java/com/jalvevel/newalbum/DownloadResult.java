package com.jalvevel.newalbum;

/**
 * The outcome of a track download, handed to {@link TrackDownloader.Listener#onComplete}. The
 * app's downloads run through FileDownloader, so nothing fills it in.
 */
final class DownloadResult {
}
