/*
 * Drives the album screen's playback controls end to end under Robolectric, checking both the
 * views and the AudioService state after each step. Each test starts Host with 3000 ms tracks and
 * builds the activity. It then acts through row taps, button clicks, menu items, seek bar
 * callbacks or direct service calls. Every action helper ends with Host.pump(), so the work the
 * action queued reaches the service and the screen before the next assertion. waitMillis also
 * moves the main looper's clock, which is what advances the playback position, the seek bar and
 * the pause blink.
 */
package com.jalvevel.newalbum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The playback jobs, run from Audio618265 on its three local tracks (each 3 s long here). The
 * host (Host) plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Used to format expected strings and to build intents for the service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the lifecycle test can pause, stop, restart and resume this same activity.
     */
    private ActivityController<Audio618265> controller;
    private Audio618265 activity;
    /**
     * The player the assertions query directly, rather than relying only on what the views show.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Host is started before the activity is built, and the player is read right after. The
        // 3000 gives each track the length that the later 0:03 total and seek bar max of 3000
        // check.
        Host.start(3000);
        service = Host.player;
        controller = Robolectric.buildActivity(Audio618265.class).setup();
        activity = controller.get();
        // Lets whatever setup queued settle before the first tap.
        Host.pump();
    }

    private void waitMillis(long millis) {
        // idleFor runs every delayed task due within the window, such as the periodic position
        // updates; the pump then delivers their effects.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be a visible row (0 to 2 here).
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private void assertShowsPlaying(boolean playing) {
        // Play and pause swap places: exactly one of them is VISIBLE and the other is GONE, never
        // INVISIBLE.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapOnARowPlaysItAndTheSeekBarAdvances() {
        tapRow(0);
        assertShowsPlaying(true);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        waitMillis(1500);
        // The time shows whole seconds, so 1500 ms reads 0:01, not 0:02.
        assertEquals("0:01", text(R.id.time_current));
        // A lower bound only, because the seek bar moves in update steps rather than continuously.
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        waitMillis(1200);
        click(R.id.pause);
        assertShowsPlaying(false);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Captured after the pause, so the later checks can prove both that the position held and
        // that playback resumed from here.
        int pausedAt = service.getPosition();
        View time = activity.findViewById(R.id.time_current);
        waitMillis(600);
        // 600 ms into the pause the current time is hidden, and at 1100 ms it is shown again; this
        // toggling is the blink.
        assertEquals(View.INVISIBLE, time.getVisibility());
        waitMillis(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The blink must not disturb the position: after 1100 ms paused it still equals pausedAt.
        assertEquals(pausedAt, service.getPosition());

        click(R.id.play);
        assertShowsPlaying(true);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        waitMillis(600);
        // Resumed where it stopped, not from the start, and the time no longer blinks.
        assertTrue(service.getPosition() >= pausedAt + 500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // A second check one blink period later proves the blink stopped, rather than catching it
        // in a visible phase.
        waitMillis(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheControls() {
        tapRow(1);
        waitMillis(1500);
        // clickMenuItem returns true only if the menu has the item and handled it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // Needed here because the menu click does not go through a pumping helper.
        Host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertShowsPlaying(false);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        // -1 is the service's position once no track is loaded.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPrevPlayTheNeighbours() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", text(R.id.track_title));
        assertShowsPlaying(true);
        // The service's current item is checked too, so the title view cannot have moved on its
        // own.
        assertEquals("Track 2", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        // The shadow hands back the listener the activity installed, so the test can call it with
        // a chosen fromUser flag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
        // fromUser true marks a drag, which must seek the service to 2000 ms and redraw the time
        // as 0:02.
        listener.onProgressChanged(seekBar(), 2000, true);
        Host.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        // Progress the code sets itself is no seek.
        listener.onProgressChanged(seekBar(), 100, false);
        assertEquals(2000, service.getPosition());
        // From 2 s the 3 s track ends within the next 1.1 s.
        waitMillis(1100);
        // 2000 + 1100 = 3100 ms passes the 3000 ms end, so completion fires and, with repeat off,
        // moves on to track 2.
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // OFF: on to the next track, and a stop after the last.
        tapRow(1);
        // 3100 ms covers the whole 3000 ms track plus a margin for the completion to be handled.
        waitMillis(3100);
        assertEquals("Track 3", text(R.id.track_title));
        assertTrue(service.isPlaying());
        waitMillis(3100);
        // Track 3 is the last, so with repeat off its end stops playback instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertShowsPlaying(false);

        click(R.id.indicator_repeat); // ONE_TRACK: the same track again
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(0);
        waitMillis(3100);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // 3100 ms after the tap, a replayed track is about 100 ms into its second run, well under
        // 1000.
        assertTrue(service.getPosition() < 1000);

        // A second click moves the mode on from ONE_TRACK, as the comment's ALL_TRACKS wrap then
        // shows.
        click(R.id.indicator_repeat); // ALL_TRACKS: past the last track back to the first
        tapRow(2);
        waitMillis(3100);
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertShowsPlaying(true);
    }

    @Test
    public void aMediaPlayerErrorShowsItsMessageAsTheTitle() {
        // The provider applies to every data source: each becomes 3000 ms long with no preparation
        // delay and fails 500 ms in with the given what and extra codes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tapRow(0);
        // 600 ms passes the 500 ms error offset.
        waitMillis(600);
        // The title becomes the error string formatted with the track title and both codes.
        assertEquals(app.getString(R.string.error_playing_track, "Track 1",
                MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertShowsPlaying(false);
    }

    @Test
    public void leavingAndReturningFindsTheServiceStillPlaying() {
        tapRow(0);
        // Leaving the screen must not stop the service, which the isPlaying check 1.5 s later
        // confirms.
        controller.pause().stop();
        waitMillis(1500);
        assertTrue(service.isPlaying());
        controller.restart().resume();
        Host.pump();
        assertShowsPlaying(true);
        assertEquals("Track 1", text(R.id.track_title));
        // On return the views are refilled from the service: 1.5 s shows 0:01, and a second later
        // 2.5 s shows 0:02.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1500);
        waitMillis(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistPlaysOnceThatListIsLoaded() throws Exception {
        // What download and play sends once its file is there, for a list the service doesn't hold.
        Intent load = new Intent("com.jalvevel.newalbum.Audio618265.PlaylistManager.action.LOAD",
                null, app, Audio618265_PlaylistManager.class);
        // Track index 2 of a playlist id the service does not hold, with a pending intent the
        // service can fire to get that list loaded.
        Intent play = new Intent("com.jalvevel.newalbum.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", 2)
                .putExtra("com.jalvevel.newalbum.extra.PLAYLIST_ID", "other")
                .putExtra("com.jalvevel.newalbum.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // The pending intent's firing shows up as the next started service, which is how the test
        // sees the load was asked for.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Nothing plays yet, because the requested list has not arrived.
        assertFalse(service.hasTrack());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "other";
        // Three files and titles; the two empty arrays leave the other track fields unset.
        builder.setTracks(new String[] {"track_1.wav", "track_2.wav", "track_3.wav"},
                new String[] {"A", "B", "C"}, new String[0], new String[0]);
        Playlist other = builder.build();
        // The manager hands the list over from its worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(other));
        manager.start();
        // Joined before pumping, so the handover is complete when the main thread processes what
        // it queued.
        manager.join();
        Host.pump();
        // The service holds this exact instance, and the waiting index-2 request has started its
        // third track, C.
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("C", service.getCurrentItem().title);
    }
}
