/*
 * Loads an AudioCacheMap from the file named in the FILENAME extra on the IntentService worker
 * thread, registers it with AudioCacheService and reports the result with a LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR local broadcast. The cancelSignal field links the worker to the main
 * thread: a CANCEL intent in onStartCommand, or onDestroy, cancels the signal that the running
 * load is given.
 */
package com.jalvevel.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads the audio cache map from the file named in the intent and registers it.
// A CANCEL action sent through onStartCommand() stops a running load.

public class AudioCacheLoader extends IntentService {
    /**
     * Each intent gets a fresh SimpleCancelSignal stored here, so a cancel reaches only the load
     * in progress.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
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
        Intent newIntent;
        final String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");

        // A null or empty filename skips loading and falls through to the ERROR broadcast below,
        // as does any IOException other than a missing file.
        if (filename != null && filename.length() > 0) {
            final CancelSignal signal = new SimpleCancelSignal();
            cancelSignal = signal;

            try {
                // The map is registered only if the load was not cancelled; a cancelled map is
                // discarded.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                map.load(this, filename, signal);

                if (!signal.isCancelled()) {
                    AudioCacheService.registerCache(filename, map);

                    newIntent = new Intent();
                    newIntent.setAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // Copying the request's extras gives receivers the original FILENAME and
                        // any other keys the sender added, so they can match the reply to their
                        // request.
                        newIntent.putExtras(intent.getExtras());
                    }

                    localBroadcastManager.sendBroadcast(newIntent);
                } else {
                    newIntent = new Intent();
                    newIntent.setAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.CANCELLED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        newIntent.putExtras(intent.getExtras());
                    }

                    newIntent.putExtra("com.jalvevel.newalbum.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(newIntent);
                }

                return;
            } catch (final FileNotFoundException ex) {
                newIntent = new Intent();
                newIntent.setAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    newIntent.putExtras(intent.getExtras());
                    localBroadcastManager.sendBroadcast(newIntent);
                    return;
                }

                localBroadcastManager.sendBroadcast(newIntent);
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        newIntent = new Intent();
        newIntent.setAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Extras are copied only when present; a request without extras still gets a bare ERROR
        // broadcast.
        if (intent != null && intent.getExtras() != null) {
            newIntent.putExtras(intent.getExtras());
            localBroadcastManager.sendBroadcast(newIntent);
            return;
        }

        localBroadcastManager.sendBroadcast(newIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // The cancel is acted on before super queues the intent, so it reaches the running
            // load at once instead of waiting behind it.
            if (action != null && action.equals("com.jalvevel.newalbum.AudioCacheLoader.action.CANCEL")) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
