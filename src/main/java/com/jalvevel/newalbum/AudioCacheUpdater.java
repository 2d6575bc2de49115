package com.jalvevel.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the current one (SET_DOWNLOADED) and
// saves that file. Started with startForegroundService, so it stays in the foreground while it works.

public class AudioCacheUpdater extends IntentService {
    // Apart from the other cache notifications, so that stopping one keeps the others
    static final int NOTIFICATION_ID = 0x5a7f;

    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Enters the foreground first, as AudioCacheSaver does, since this is also started with
        // startForegroundService.
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions end without any broadcast.
        if (!"com.jalvevel.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.jalvevel.newalbum.extra.KEY");
        final String path = intent.getStringExtra("com.jalvevel.newalbum.extra.PATH");
        String result = "com.jalvevel.newalbum.AudioCacheUpdater.broadcast.ERROR";

        // A missing file name sends ERROR without touching any file.
        if (filename != null && filename.length() > 0) {
            final CancelSignal signal = new SimpleCancelSignal();
            cancelSignal = signal;
            try {
                // The registered map when that file is in use, else the file's saved contents
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // Sized as a new cache would be; the map is only used for this update.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        // Entries beyond defaultCacheSize() are dropped while loading, and their
                        // files deleted.
                        map.load(this, filename, signal);
                    } catch (final FileNotFoundException ex) {
                        // Not saved yet: the file starts with this item
                    }
                }
                // A cancel during the load skips the update and the save, so a partly read file
                // never overwrites the full one.
                if (!signal.isCancelled()) {
                    // Path and flag are set before the status, so a status listener sees the
                    // finished entry.
                    map.setPath(key, path);
                    map.setFlag(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    map.save(this, filename, signal);
                }
                // With a registered map, the in-memory update stays even when the save was
                // cancelled.
                result = signal.isCancelled()
                        ? "com.jalvevel.newalbum.AudioCacheUpdater.broadcast.CANCELLED"
                        : "com.jalvevel.newalbum.AudioCacheUpdater.broadcast.SAVED";
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        final Intent newIntent = new Intent(result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Results carry the request's extras, which hold KEY, PATH and the autoplay request
        newIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(newIntent);
    }
}
