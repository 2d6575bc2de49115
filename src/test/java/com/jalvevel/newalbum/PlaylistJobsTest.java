package com.jalvevel.newalbum;

import static android.os.Looper.getMainLooper;
import static com.jalvevel.newalbum.Audio618265_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist jobs of the album screen and its playlist manager, and the play order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String FILE = "Audio618265_playlist.json";
    private static final String EXTRA = "com.jalvevel.newalbum.PlaylistManager.extra.";
    private static final List<String> RESOURCE_TRACKS = asList("Track 1", "Track 2", "Track 3");

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
        filter.addAction(BROADCAST_NOT_LOADED);
        filter.addAction(BROADCAST_EXPANDED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartShowsResourceTracksAndTapPlaysThroughService() {
        AudioService service = host(true);
        Audio618265 activity = Robolectric.buildActivity(Audio618265.class).setup().get();
        assertEquals(RESOURCE_TRACKS, rowTitles(activity));

        recycler(activity).getChildAt(1).performClick();
        Intent play = nextStarted(AudioService.class.getName(), service.getPlayAction());
        assertEquals(1, play.getIntExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(1, currentRow(activity));
    }

    @Test
    public void nextAndPrevMoveTheSelectionWhenTheServiceIsNotPlayingThisList() throws Exception {
        host(false);
        Audio618265 activity = Robolectric.buildActivity(Audio618265.class).setup().get();
        assertEquals(-1, currentRow(activity));
        click(activity, R.id.next);
        assertEquals(0, currentRow(activity));
        click(activity, R.id.next);
        assertEquals(1, currentRow(activity));
        click(activity, R.id.prev);
        assertEquals(0, currentRow(activity));

        click(activity, R.id.indicator_shuffle);
        Playlist playlist = shownPlaylist(activity);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Repeat all, so every step has a next track in the shuffled order.
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        for (int i = 0; i < 3; i++) {
            int position = playlist.shuffledItems.indexOf(playlist.getItemAt(currentRow(activity)));
            click(activity, R.id.next);
            AudioItem expected = playlist.shuffledItems.get((position + 1) % 3);
            assertEquals(expected, playlist.getItemAt(currentRow(activity)));
        }
    }

    @Test
    public void savedPlaylistIsLoadedAtStartRefreshExpandsItAndLeavingSavesIt() throws Exception {
        host(false);
        writeSaved(System.currentTimeMillis());
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        Audio618265 activity = controller.get();
        runManager();
        assertTrue(hasBroadcast(BROADCAST_LOADED, null));
        assertEquals(asList("Saved local", "Saved remote", "Saved live"), rowTitles(activity));
        Playlist shown = shownPlaylist(activity);
        assertTrue(shown.getItemAt(0).isLocal() && !shown.getItemAt(1).source.isLive()
                && shown.getItemAt(1).isRemote() && shown.getItemAt(2).source.isLive());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runManager();
        assertEquals(RESOURCE_TRACKS, rowTitles(activity));
        assertTrue(savedText().contains("Track 3"));

        app.getFileStreamPath(FILE).delete();
        controller.pause().stop();
        runManager();
        assertTrue(savedText().contains("Track 3"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void staleOrMissingSavedPlaylistFallsBackToExpanding() throws Exception {
        host(false);
        writeSaved(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        runManager();
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.STALE));
        assertTrue(hasBroadcast(BROADCAST_EXPANDED, null));
        assertEquals(RESOURCE_TRACKS, rowTitles(controller.get()));
        controller.pause().stop().destroy();
        runManager();

        // The file is gone by the time the manager gets to it.
        writeSaved(System.currentTimeMillis());
        broadcasts.clear();
        controller = Robolectric.buildActivity(Audio618265.class).setup();
        app.getFileStreamPath(FILE).delete();
        runManager();
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.NOT_FOUND));
        assertEquals(RESOURCE_TRACKS, rowTitles(controller.get()));
        assertTrue(savedText().contains("Track 1"));
    }

    @Test
    public void unreadableFileEndsInErrorLoadingAndCancelStopsLoadAndExpansion() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [ not json".getBytes(UTF_8));
        }
        Audio618265_PlaylistManager manager = newManager();
        manager.onHandleIntent(loadIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.ERROR_LOADING));

        writeSaved(System.currentTimeMillis());
        manager = newManager();
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(loadIntent());
        shadowOf(getMainLooper()).idle();
        assertTrue(hasBroadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING));
        assertFalse(hasBroadcast(BROADCAST_LOADED, null));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "expanding";
        setCurrentPlaylist(builder.build());
        manager = newManager();
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        Intent expand = new Intent(ACTION_EXPAND);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618265_track_files);
        manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertFalse(hasBroadcast(BROADCAST_EXPANDED, null));
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"local", "remote", "live"});
        Playlist list = builder.build();
        // Repeat off: starts at the first track, stops at either end keeping the current track.
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertEquals(-1, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        // Repeat all wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.previous());
        // Repeat one replays a finished track; a tap on next still moves on, wrapping.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        // Shuffle: the steps follow the shuffled order, visiting every track once per round.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.reshuffle();
        list.setCurrentIndex(list.items.indexOf(list.shuffledItems.get(0)));
        assertEquals(list.items.indexOf(list.shuffledItems.get(1)), list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.items.indexOf(list.shuffledItems.get(2)), list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.items.indexOf(list.shuffledItems.get(1)), list.previous());
    }

    /** The host's part: a bind gets the real service's binder; without player, none plays this list. */
    private AudioService host(boolean player) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheIntent = new Intent("com.jalvevel.newalbum.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        if (!player) {
            shadowOf(app).declareActionUnbindable("com.jalvevel.newalbum.audio.action.START");
            return null;
        }
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the playlist manager intents the app starts, one at a time as its worker would. */
    private void runManager() {
        shadowOf(getMainLooper()).idle();
        Audio618265_PlaylistManager manager = newManager();
        for (Intent intent; (intent = nextStarted(Audio618265_PlaylistManager.class.getName(), null)) != null; ) {
            manager.onHandleIntent(intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    private Audio618265_PlaylistManager newManager() {
        return Robolectric.buildService(Audio618265_PlaylistManager.class).create().get();
    }

    private Intent loadIntent() {
        Intent intent = new Intent(ACTION_LOAD);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** The next started intent of that class (and action, unless null); skips the others. */
    private Intent nextStarted(String className, String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (className.equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    private boolean hasBroadcast(String action, PlaylistStatus status) {
        return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction())
                && (status == null || status.name().equals(intent.getStringExtra(EXTRA + "STATUS"))));
    }

    private void writeSaved(long savedAt) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/playlist_local_remote_live.json");
                FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            String json = new String(in.readAllBytes(), UTF_8);
            out.write(json.replace("SAVED_AT", Long.toString(savedAt)).getBytes(UTF_8));
        }
    }

    private String savedText() throws Exception {
        File file = app.getFileStreamPath(FILE);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
    }

    private static Playlist shownPlaylist(Audio618265 activity) throws Exception {
        Field field = Audio618265.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private static void click(Audio618265 activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static RecyclerView recycler(Audio618265 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static List<String> rowTitles(Audio618265 activity) {
        RecyclerView recycler = recycler(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
        return titles;
    }

    /** The highlighted row, or -1. */
    private static int currentRow(Audio618265 activity) {
        RecyclerView recycler = recycler(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).isActivated()) {
                return recycler.getChildAdapterPosition(recycler.getChildAt(i));
            }
        }
        return -1;
    }
}
