package com.jalvevel.newalbum;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which a device's system does: a decoder knows how long each data source
 * plays, and binding a service hands the caller the binder of the app's real service.
 */
final class Host {
    static AudioService player;
    static AudioCacheService cache;

    private Host() {
    }

    static void start(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Other binds to the player (a play intent) get its binder too.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.jalvevel.newalbum.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }
}
