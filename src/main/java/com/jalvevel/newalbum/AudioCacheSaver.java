package com.jalvevel.newalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Saves the audio cache map registered for the file name in the intent to that file.
// Started with startForegroundService, so it stays in the foreground while it works.

public class AudioCacheSaver extends IntentService {
    // Apart from AudioCacheService's download notification, so that stopping one keeps the other
    static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Held in a field so that onDestroy() can cancel the save running on the worker thread.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called before the intent is queued, because a service started with
        // startForegroundService must enter the foreground soon after it starts.
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    // Uses the channel that AudioCacheService, which starts these services, has created
    static void goForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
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
        final String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
        // Null when no map is registered for this file name; then nothing is saved and ERROR is
        // sent.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "com.jalvevel.newalbum.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            final CancelSignal signal = new SimpleCancelSignal();
            cancelSignal = signal;
            try {
                map.save(this, filename, signal);
                // A save cancelled midway leaves the old file in place and reports CANCELLED.
                result = signal.isCancelled()
                        ? "com.jalvevel.newalbum.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.jalvevel.newalbum.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException ex) {
                // The result stays ERROR, and the old file stays as it was.
                ex.printStackTrace();
            }
        }

        final Intent newIntent = new Intent(result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The result carries the request's extras, FILENAME among them, so receivers can match it
        // to their request.
        newIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(newIntent);
    }
}
