/*
 * Tests Audio618265's track-info lookup (context-menu group 6) on a five-item playlist written to
 * the app's playlist file before the activity starts. Local rows get tags from Robolectric's
 * MediaMetadataRetriever, keyed by a file-descriptor transform. Live rows fetch from a loopback
 * HttpServer that counts requests and can hold them on a latch. PlatformDialogs passes
 * Activity.showDialog and removeDialog through to the platform code. A lookup selects the entry,
 * idles until the activity clears trackInfoItem, and then reads the latest dialog or toast.
 */
package com.jalvevel.newalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Track info (context-menu group 6) driven through Audio618265, with a stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoJobsTest.PlatformDialogs.class)
public class InfoJobsTest {
    /** The host's part: Robolectric's Activity prepares a dialog only when creating it and its
     *  removeDialog leaves it showing; these hand the calls on to the platform's code. */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }
    }

    /**
     * The row indexes of the five items setUp writes, in the same order.
     */
    private static final int TAGGED = 0, PLAIN = 1, MISSING = 2, LIVE = 3, BAD_LIVE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests. The live test uses it to show that a repeat lookup of the bad page makes no
     * new request.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * A count of 0 lets every request through, and a test swaps in a latch of 1 to hold responses.
     * The field is volatile so handler threads see the new latch.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<Audio618265> controller;
    private Audio618265 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            // Only /live/7.html returns the status page; every other path gets plain text.
            byte[] body = (exchange.getRequestURI().getPath().equals("/live/7.html")
                    ? "<html><body>5,1,9,100,4,128,Night Song</body></html>" : "Not a status page").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The Java literal "Line\\n" puts a JSON \n escape in the file, so Plain's description
        // becomes 150 lines. The dialog can then scroll, and the text starts with "Line" and a
        // newline.
        controller = start(item("Tagged", "First tone", "track_1.wav", "local"),
                item("Plain", "Line\\n".repeat(150), "track_2.wav", "local"),
                item("Missing", "Gone", "missing.wav", "local"),
                item("Radio", "A stream", base + "/live", "live"),
                item("Bad radio", "Another stream", base + "/bad", "live"));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
    }

    /**
     * Values go in as given, which lets the Plain description pass its \n escape through to the
     * JSON.
     */
    static String item(String title, String description, String url, String type) {
        return "{\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"url\":\""
                + url + "\",\"type\":\"" + type + "\"}";
    }

    /** Starts the activity on a saved playlist of these items, playing the system's part. */
    static ActivityController<Audio618265> start(String... items) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before Host.start and the activity, so the first load sees these items, as the
        // size check below confirms.
        try (OutputStream out = app.openFileOutput("Audio618265_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"Audio618265/playlist_1064645_872899_618265\","
                    + "\"savedAt\":" + System.currentTimeMillis() + ",\"items\":["
                    + String.join(",", items) + "]}").getBytes());
        }
        Host.start(2000);
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        // Host.pump hands the playlist manager's starts to it here, which completes the load
        // before the size check.
        Host.pump();
        assertEquals(items.length, Audio618265_PlaylistManager.getCurrentPlaylist().size());
        return controller;
    }

    /** Picks the context-menu entry of this group for the row at index. */
    static void select(Audio618265 activity, int group, int index) {
        // The item is built directly rather than taken from a filled menu, so the test chooses
        // group and index itself.
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
        Host.idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 999 times, 10 ms apart (about 10 s), then idles once more and asserts the
        // condition.
        for (int i = 0; i < 999 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(10);
        }
        Host.idle();
        assertTrue(done.getAsBoolean());
    }

    private void lookUp(int index) throws InterruptedException {
        select(activity, 6, index);
        waitFor(() -> activity.trackInfoItem == null);
    }

    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden view, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void localLookupsShowTagsOrTheItemOrAToast() throws Exception {
        // Robolectric's MediaMetadataRetriever reads no file: the host gives the asset's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged asset");
        // Every file descriptor maps to "tagged asset", so these tags apply to whatever the
        // retriever opens.
        ShadowMediaMetadataRetriever.addMetadata("tagged asset", METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("tagged asset", METADATA_KEY_ALBUM, "The Album");
        lookUp(TAGGED);
        assertEquals("Tagged", text(R.id.title_text));
        assertEquals("The Band", text(R.id.artist_text));
        assertEquals("The Album", text(R.id.album_text));
        assertEquals("First tone", text(R.id.description_text));

        DataSource.setFileDescriptorTransform((fd, offset) -> "plain asset");
        lookUp(PLAIN);
        assertEquals("Plain", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertTrue(text(R.id.description_text).startsWith("Line\n"));

        // Reset so the dialog checked below is one created by this lookup.
        ShadowDialog.reset();
        lookUp(MISSING);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveLookupShowsStatusAndSkipsABadPageNextTime() throws Exception {
        lookUp(LIVE);
        assertEquals("Radio\n\nNight Song", text(R.id.title_text));
        String shoutcast = text(R.id.shoutcast_text);
        // The page's 5 and 4 go into the listeners string, and 128 goes into the bitrate string.
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));

        lookUp(BAD_LIVE);
        // Two requests so far, one for each live lookup.
        assertEquals(2, fetches.get());
        assertEquals("Bad radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        lookUp(BAD_LIVE);
        // The count is still 2, so the second lookup of the bad radio made no request; the dialog
        // still shows its title.
        assertEquals(2, fetches.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bad radio", text(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        hold = new CountDownLatch(1);
        select(activity, 6, LIVE);
        // Waits until the request arrives and blocks on hold, so the task is mid-fetch when the
        // dialog is cancelled.
        waitFor(() -> fetches.get() == 1);
        InfoTask task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        hold.countDown();
        // Releasing the latch lets the fetch finish so the task can end. The latest dialog is
        // still the progress one, so no info dialog followed the cancel.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openDialogAndScrollSurviveRotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "plain asset");
        lookUp(PLAIN);
        View scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Scrolls the long description to 200 before recreate, so the restore can be checked.
        scroll.scrollTo(0, 200);
        assertEquals(200, scroll.getScrollY());
        controller.recreate();
        activity = controller.get();
        // After recreate, Host.pump delivers the new activity's service starts.
        Host.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Plain", text(R.id.title_text));
        assertEquals(200, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
