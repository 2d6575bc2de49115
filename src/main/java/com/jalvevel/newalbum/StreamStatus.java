package com.jalvevel.newalbum;

/**
 * A stream server's status, as its 7.html page gives it. {@link #none()} stands for "nothing
 * known" and is compared by identity.
 */
final class StreamStatus {
    /**
     * All zeros and an empty title. A server that really reports zeros gives a different instance,
     * so test with == none().
     */
    private static final StreamStatus NONE = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    /**
     * streamTitle must not be null, or getStreamTitle would break its promise.
     */
    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static StreamStatus none() {
        return NONE;
    }

    /** The song now playing; never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
