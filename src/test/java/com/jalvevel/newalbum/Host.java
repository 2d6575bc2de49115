package com.jalvevel.newalbum;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which a device's system does: a decoder knows how long each data source
 * plays, external storage is mounted, binding a service hands the caller the binder of the app's
 * real service, and each service start reaches that service.
 */
final class Host {
    /**
     * Static so tests reach the same instances that binds and starts are handed to.
     */
    static AudioService player;
    static AudioCacheService cache;
    private static Audio618265_PlaylistManager manager;
    /**
     * Counts the starts handed on by pump, apart from any test's own count.
     */
    private static int startId;

    private Host() {
    }

    static void start(int durationMillis) {
        // Every data source reads as playing for durationMillis.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildService(Audio618265_PlaylistManager.class).create().get();
        // Other binds to the player (a play intent) get its binder too.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        // Only a bind with an intent matching this START one gets the cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.jalvevel.newalbum.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and hands each start of the player or the playlist manager on (the
     *  manager's intents run here, as its worker thread would run them); other starts are dropped. */
    static void pump() {
        idle();
        // The looper is idled after each start handed on, so starts that one causes are queued
        // before the next poll.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(Audio618265_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
        }
    }

    /** The next start of that service (with that action, unless null); the starts before it are dropped. */
    static Intent nextStarted(Class<?> service, String action) {
        // Starts that do not match are consumed and lost; null once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }
}
