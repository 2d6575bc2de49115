/*
 * Checks how the album screen gets its playlist and moves through it. The sources are the resource
 * tracks on first start, a saved JSON file in app storage and a refresh that expands the resources
 * again; Playlist's advance and previous rules are also checked on their own. The playlist manager
 * reports over local broadcasts, which record starts collecting into the broadcasts field as the
 * test object is built. hasBroadcast filters them by action and an optional status extra. The row
 * helpers lay the RecyclerView out at a fixed size so its child views exist to read titles and the
 * activated row, and shownPlaylist reaches the screen's Playlist by reflection.
 */
package com.jalvevel.newalbum;

import static com.jalvevel.newalbum.Audio618265_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
    /**
     * Name of the saved playlist in the app's files directory, shared by writeSaved, savedText,
     * loadIntent and the file deletions.
     */
    private static final String FILE = "Audio618265_playlist.json";
    /**
     * Prefix of the manager's extra keys; FILENAME, STATUS and FILES_RES_ID are appended to it.
     */
    private static final String EXTRA = "com.jalvevel.newalbum.PlaylistManager.extra.";
    private static final List<String> RESOURCE_TRACKS = asList("Track 1", "Track 2", "Track 3");

    /**
     * Static, so each call to record can unregister the receiver of the previous call, even one
     * made for another test instance. Only one recorder is registered at a time.
     */
    private static BroadcastReceiver recorder;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so it runs for each test instance before the test method and captures
     * broadcasts from the test's first step.
     */
    private final List<Intent> broadcasts = record(BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_ERROR);

    /** Collects the app's local broadcasts of these actions from now on, in place of the actions asked for before. */
    static List<Intent> record(String... actions) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        if (recorder != null) {
            manager.unregisterReceiver(recorder);
        }
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, intents carrying that category still match; intents with no
        // category match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appended in delivery order; hasBroadcast only asks whether any match.
                broadcasts.add(intent);
            }
        };
        manager.registerReceiver(recorder, filter);
        return broadcasts;
    }

    @Test
    public void firstStartShowsResourceTracksAndTapPlaysThroughService() {
        Host.start(1000);
        AudioService service = Host.player;
        Audio618265 activity = Robolectric.buildActivity(Audio618265.class).setup().get();
        assertEquals(RESOURCE_TRACKS, rowTitles(activity));

        // recycler lays the list out first, so child 1 exists. The tap does not play directly; it
        // starts AudioService, and the test hands the sent intent to the service itself.
        recycler(activity).getChildAt(1).performClick();
        Intent play = Host.nextStarted(AudioService.class, service.getPlayAction());
        // Row 1 is sent as track index 1; -1 would show the extra was missing.
        assertEquals(1, play.getIntExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        // The highlight follows the service: the activated row is the one now playing.
        assertEquals(1, currentRow(activity));
    }

    @Test
    public void nextAndPrevMoveTheSelectionWhenTheServiceIsNotPlayingThisList() throws Exception {
        Host.start(1000);
        // With binding to the player failing, the screen's own list handles next and prev.
        shadowOf(app).declareActionUnbindable("com.jalvevel.newalbum.audio.action.START"); // No player plays this list
        Audio618265 activity = Robolectric.buildActivity(Audio618265.class).setup().get();
        // No row is highlighted at the start, so currentRow returns -1.
        assertEquals(-1, currentRow(activity));
        // next with no selection selects the first row.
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
        // Two clicks take repeat from OFF through ONE_TRACK to ALL_TRACKS.
        click(activity, R.id.indicator_repeat);
        for (int i = 0; i < 3; i++) {
            // Finds where the highlighted item sits in the shuffled order; the modulo below wraps
            // from the last place to the first, for example (2 + 1) % 3 = 0.
            int position = playlist.shuffledItems.indexOf(playlist.getItemAt(currentRow(activity)));
            click(activity, R.id.next);
            AudioItem expected = playlist.shuffledItems.get((position + 1) % 3);
            assertEquals(expected, playlist.getItemAt(currentRow(activity)));
        }
    }

    @Test
    public void savedPlaylistIsLoadedAtStartRefreshExpandsItAndLeavingSavesIt() throws Exception {
        Host.start(1000);
        // A current timestamp, so the saved file counts as fresh and is loaded rather than
        // replaced.
        writeSaved(System.currentTimeMillis());
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        Audio618265 activity = controller.get();
        Host.pump();
        assertTrue(hasBroadcast(BROADCAST_LOADED, null));
        assertEquals(asList("Saved local", "Saved remote", "Saved live"), rowTitles(activity));
        Playlist shown = shownPlaylist(activity);
        // Loading keeps each item's kind: one local, one remote but not live, and one live.
        assertTrue(shown.getItemAt(0).isLocal() && !shown.getItemAt(1).source.isLive()
                && shown.getItemAt(1).isRemote() && shown.getItemAt(2).source.isLive());

        // Refresh replaces the saved list with the expanded resource tracks and writes them back,
        // so the file then names Track 3.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.pump();
        assertEquals(RESOURCE_TRACKS, rowTitles(activity));
        assertTrue(savedText().contains("Track 3"));

        // The file is deleted before leaving, so any Track 3 found afterwards was written by the
        // stop itself.
        app.getFileStreamPath(FILE).delete();
        controller.pause().stop();
        Host.pump();
        assertTrue(savedText().contains("Track 3"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void staleOrMissingSavedPlaylistFallsBackToExpanding() throws Exception {
        Host.start(1000);
        // Two days old, which the manager reports as STALE and answers by expanding instead.
        writeSaved(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        // A play request that waits for the screen's list (as download and play sends it) plays once it is expanded.
        Host.player.onStartCommand(new Intent(Host.player.getPlayAction())
                .putExtra("com.jalvevel.newalbum.extra.PLAYLIST_ID", "Audio618265/playlist_1064645_872899_618265")
                .putExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", 2), 0, 1);
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        Host.pump();
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.STALE));
        assertTrue(hasBroadcast(BROADCAST_EXPANDED, null));
        assertEquals(RESOURCE_TRACKS, rowTitles(controller.get()));
        assertTrue(Host.player.isPlaying());
        assertEquals("Track 3", Host.player.getCurrentItem().title);
        // Destroyed so the second part starts with a fresh screen.
        controller.pause().stop().destroy();
        Host.pump();

        // The file is gone by the time the manager gets to it.
        writeSaved(System.currentTimeMillis());
        // Cleared so the checks below see only broadcasts from the second screen.
        broadcasts.clear();
        controller = Robolectric.buildActivity(Audio618265.class).setup();
        // Deleted between setup and the pump, since the manager's load only runs when pumped; it
        // then finds no file, reports NOT_FOUND, expands and saves Track 1 onwards.
        app.getFileStreamPath(FILE).delete();
        Host.pump();
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.NOT_FOUND));
        assertEquals(RESOURCE_TRACKS, rowTitles(controller.get()));
        assertTrue(savedText().contains("Track 1"));
    }

    @Test
    public void unreadableFileEndsInErrorLoadingAndCancelStopsLoadAndExpansion() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON, so parsing fails partway.
            out.write("{\"items\": [ not json".getBytes(UTF_8));
        }
        Audio618265_PlaylistManager manager = newManager();
        // Called directly, so the load runs on the test thread and has finished before the
        // assertions.
        manager.onHandleIntent(loadIntent());
        Host.idle();
        // The failure is also stored as the status, not only broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertTrue(hasBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.ERROR_LOADING));

        writeSaved(System.currentTimeMillis());
        manager = newManager();
        // The cancel arrives through onStartCommand before the load is handled, so the load ends
        // with an error broadcast of CANCELLED_LOADING and never broadcasts LOADED.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(loadIntent());
        Host.idle();
        assertTrue(hasBroadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING));
        assertFalse(hasBroadcast(BROADCAST_LOADED, null));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "expanding";
        // An empty list with id expanding is set as the manager's current playlist before
        // expansion is asked for.
        setCurrentPlaylist(builder.build());
        manager = newManager();
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        Intent expand = new Intent(ACTION_EXPAND);
        // Names the resource array whose track files the expansion reads.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618265_track_files);
        manager.onHandleIntent(expand);
        Host.idle();
        // Cancelled expansion leaves CANCELLED_EXPANDING as the stored status and broadcasts no
        // EXPANDED.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertFalse(hasBroadcast(BROADCAST_EXPANDED, null));
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Parallel arrays: file, title, an empty third field and the kind of each of the three
        // tracks.
        builder.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"local", "remote", "live"});
        Playlist list = builder.build();
        // Repeat off: starts at the first track, stops at either end keeping the current track.
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Completion at the last index with repeat off returns -1 and keeps index 2 current.
        assertEquals(-1, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        // Repeat all wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2, completion wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.previous());
        // Repeat one replays a finished track; a tap on next still moves on, wrapping.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With the current index at 2, completion replays 2, while MANUAL moves on to (2 + 1) % 3
        // = 0.
        assertEquals(2, list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        // Shuffle: the steps follow the shuffled order, visiting every track once per round.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // reshuffle makes a new shuffled order; results are compared by mapping shuffled items
        // back to their indices in items.
        list.reshuffle();
        list.setCurrentIndex(list.items.indexOf(list.shuffledItems.get(0)));
        assertEquals(list.items.indexOf(list.shuffledItems.get(1)), list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.items.indexOf(list.shuffledItems.get(2)), list.advance(Playlist.AdvanceReason.MANUAL));
        // At the last shuffled place with repeat off, advance returns -1 and stays there, so
        // previous steps back to the second shuffled item.
        assertEquals(-1, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.items.indexOf(list.shuffledItems.get(1)), list.previous());
    }

    private Audio618265_PlaylistManager newManager() {
        // Created but not started; tests call onStartCommand and onHandleIntent on it themselves.
        return Robolectric.buildService(Audio618265_PlaylistManager.class).create().get();
    }

    private Intent loadIntent() {
        Intent intent = new Intent(ACTION_LOAD);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private boolean hasBroadcast(String action, PlaylistStatus status) {
        // A null status matches any status; otherwise the STATUS extra must equal the enum's name.
        return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction())
                && (status == null || status.name().equals(intent.getStringExtra(EXTRA + "STATUS"))));
    }

    /** Saves the local, remote and live playlist of the resources as the screen's own, saved at savedAt. */
    static void writeSaved(long savedAt) throws Exception {
        // Reads the template from the test resources, puts the timestamp in milliseconds in place
        // of SAVED_AT and overwrites FILE. Static so other test classes can call it.
        try (InputStream in = PlaylistJobsTest.class.getResourceAsStream("/playlist_local_remote_live.json");
                FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            String json = new String(in.readAllBytes(), UTF_8);
            out.write(json.replace("SAVED_AT", Long.toString(savedAt)).getBytes(UTF_8));
        }
    }

    private String savedText() throws Exception {
        File file = app.getFileStreamPath(FILE);
        // Empty when the file is absent, so contains checks fail rather than throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
    }

    private static Playlist shownPlaylist(Audio618265 activity) throws Exception {
        // Reads the activity's private playlist field by name; renaming the field breaks these
        // tests.
        Field field = Audio618265.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private static void click(Audio618265 activity, int id) {
        activity.findViewById(id).performClick();
        // Unlike the player tests' helper, this one calls Host.idle rather than Host.pump.
        Host.idle();
    }

    private static RecyclerView recycler(Audio618265 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measured and laid out at 480 by 800 on each call, so the RecyclerView has created child
        // views for the rows that fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static List<String> rowTitles(Audio618265 activity) {
        RecyclerView recycler = recycler(activity);
        List<String> titles = new ArrayList<>();
        // Children in layout order, limited to the rows that fit in 800 px.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
        return titles;
    }

    /** The highlighted row, or -1. */
    private static int currentRow(Audio618265 activity) {
        RecyclerView recycler = recycler(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // The activated state marks the current row; the first activated child's adapter
            // position is returned.
            if (recycler.getChildAt(i).isActivated()) {
                return recycler.getChildAdapterPosition(recycler.getChildAt(i));
            }
        }
        return -1;
    }
}
