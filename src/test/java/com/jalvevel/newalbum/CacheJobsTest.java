/*
 * Runs the app's audio cache end to end under Robolectric. A loopback HttpServer serves 100,000
 * known bytes, and the tests reach download, play, cancel, delete, merge, save and load through
 * Audio618265's context menu or AudioCacheService intents, then check the recorded broadcasts, the
 * files and the cache map. setUp starts Host's services and records the cache broadcasts. pump
 * hands each queued service start to the single instance kept per class in running, then idles the
 * main looper until a test's condition holds. tearDown releases any stalled response before
 * stopping the server, then destroys the activity and every running service.
 */
package com.jalvevel.newalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The cache's jobs through Audio618265's menu or AudioCacheService's intents, against a loopback
 * HTTP server. Started services run as on a device: one instance per class gets each start.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Every response sends this payload. Byte i holds (byte) i, so for example index 300 holds 44,
     * and assertArrayEquals catches a shifted or truncated copy.
     */
    private static final byte[] AUDIO = new byte[100_000];
    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }
    /**
     * Simple names of the services pump hands starts to; it takes a start for any other class off
     * the queue and never delivers it.
     */
    private static final List<String> RUN = Arrays.asList("AudioCacheService", "AudioCacheLoader",
            "AudioCacheSaver", "AudioCacheUpdater", "FileDownloader", "AudioService");

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base; // http://host:port of the server, as it was bound
    /**
     * Counted down in tearDown or by the cancel test. While it is held, a slow.mp3 response stops
     * after its first 8192 bytes for up to 20 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Holds one instance per service class, so every start of a class reaches the same object. It
     * is seeded with Host's player and cache so that binds and starts share them.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private List<Intent> broadcasts;
    /**
     * Incremented before each direct start, so the first onStartCommand gets id 1 and no two
     * starts share an id.
     */
    private int startId;
    private ActivityController<Audio618265> activityController;

    @Before
    public void setUp() throws Exception {
        // Each file name a test loads or saves is registered with null before any service here is
        // created, because the static registry outlives a test instance.
        for (String name : new String[] {"audio_cache.dat", "Audio618265_cache.dat", "round.dat"}) {
            AudioCacheService.registerCache(name, null); // The registry is static
        }
        // Host.start builds the player and cache and routes binds to them; the shadowed decoder
        // reports 2000 ms for every source.
        Host.start(2000);
        running.put(AudioService.class, Host.player);
        running.put(AudioCacheService.class, Host.cache);
        // Port 0 lets the system choose a free loopback port, and base below is read back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a stalled slow.mp3 response hold its thread without blocking other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in page.mp3 are served as text/html, and the errors test expects that
            // download to end in ERROR. Every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            // The full length of 100,000 is declared before any byte is written, so the first
            // 8192-byte part does not end the response.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                boolean slow = path.endsWith("slow.mp3"); // Stalls after its first part until released
                // The first part is flushed on its own so the client has data in hand before a
                // slow.mp3 stall. After the await returns, by release or by timeout, the remaining
                // 91,808 bytes follow.
                out.write(AUDIO, 0, 8192);
                out.flush();
                if (slow) slowRelease.await(20, TimeUnit.SECONDS);
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the rest of the body is not written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();

        // Builds the seven action names from the shared AudioCache.broadcast prefix. The returned
        // list is what broadcast() searches and what pump prints when it times out.
        broadcasts = PlaylistJobsTest.record(Stream.of("DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED",
                "LOADED", "STATUS_CHANGE").map(a -> "com.jalvevel.newalbum.AudioCache.broadcast." + a).toArray(String[]::new));
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler blocked on slowRelease return before stop(0).
        slowRelease.countDown();
        server.stop(0);
        // The activity runs its lifecycle down before the services it used are destroyed.
        if (activityController != null) activityController.pause().stop().destroy();
        // Each remaining instance, Host's included, gets onDestroy called directly, since none was
        // stopped through a controller.
        for (Service service : running.values()) service.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> cls) {
        // A service is built through Robolectric only on a class's first use; later calls return
        // the same instance. The cast holds because each key is stored with an instance of its own
        // class.
        return (T) running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    private void start(Class<? extends Service> cls, Intent intent) {
        // Calls onStartCommand directly with flags 0 and a fresh id, then idles the main looper so
        // posted work runs.
        service(cls).onStartCommand(intent, 0, ++startId);
        Host.idle();
    }

    // Hands each service start to its running instance and idles the main looper until done
    private void pump(BooleanSupplier done) throws Exception {
        // Sets a 15-second deadline. Each round drains queued starts, idles, checks done, then
        // sleeps 20 ms so the HTTP and worker threads can make progress.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // The start's component names the class, which is loaded by name and narrowed to
                // Service.
                Class<? extends Service> c = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (RUN.contains(c.getSimpleName())) start(c, next);
            }
            Host.idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + broadcasts);
    }

    /**
     * Returns the first recorded broadcast whose action ends in "." plus action. If status is
     * non-null, its STATUS extra must also match; for example, ("STATUS_CHANGE", "DOWNLOADING")
     * skips a STATUS_CHANGE carrying CANCELLED. With a null status, any match is returned.
     */
    private Intent broadcast(String action, String status) {
        for (Intent i : broadcasts) {
            if (i.getAction().endsWith("." + action) && (status == null
                    || status.equals(i.getStringExtra("com.jalvevel.newalbum.extra.STATUS")))) {
                return i;
            }
        }
        return null;
    }

    /**
     * A DOWNLOAD intent carrying the source in FROM_URI, for tests that start the service
     * directly.
     */
    private static Intent download(String url) {
        return new Intent("com.jalvevel.newalbum.AudioCache.action.DOWNLOAD").putExtra("com.jalvevel.newalbum.extra.FROM_URI", url);
    }

    // Starts the activity with the app's services bound; its first track is made remote at url
    private void startActivity(String url) throws Exception {
        // setup() takes the activity through create, start and resume.
        activityController = Robolectric.buildActivity(Audio618265.class).setup();
        AudioItem item = Host.player.getPlaylist().getItemAt(0); // The activity's own list
        // The item is changed after setup on the player's own list, so the menu built later sees a
        // remote item at url.
        item.source = AudioItem.Source.REMOTE;
        item.url = url;
        // Returns once the cache service has switched its current file to audio_cache.dat; callers
        // use the menu only after this.
        pump(() -> Host.cache.currentFilename.equals("audio_cache.dat"));
    }

    // Picks the context menu entry of the group for the first track, failing when not offered, then pumps until done
    private void select(int group, BooleanSupplier done) throws Exception {
        Audio618265 activity = activityController.get();
        // A fresh menu is filled by the activity for row 0, so only entries it offers for the
        // first track's current state can be picked.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        // Picks the first item in the group, then pumps until done holds.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                pump(done);
                return;
            }
        }
        fail("group " + group + " not offered");
    }

    @Test
    public void downloadFromMenuSavesThenDeleteRemovesTheFile() throws Exception {
        String url = base + "/track.mp3";
        startActivity(url);
        AudioCacheService cache = Host.cache;
        // Waits for SAVED; the next line reads DOWNLOADED without a null check, so both have been
        // recorded by then.
        select(12, () -> broadcast("SAVED", null) != null);

        String path = broadcast("DOWNLOADED", null).getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");
        assertEquals(cache.getItemPath(url), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isItemCached(url));
        // A separate map loads audio_cache.dat from disk, which shows that the saved file maps url
        // to the downloaded path.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "audio_cache.dat", null);
        assertTrue(saved.isCached(url) && path.equals(saved.getPath(url)));

        // With done always true, pump runs one round.
        select(12, () -> true); // Already in the cache: no download starts
        select(19, () -> broadcast("DELETED", null) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
        broadcasts.clear(); // Downloaded again, it is saved again
        select(12, () -> broadcast("SAVED", null) != null);

        // The map is kept so it can be checked after the service is gone.
        AudioCacheMap map = cache.cache; // A delete still ends once the service is destroyed
        assertTrue(cache.deleteItem(url));
        // Once removed from running, any later AudioCacheService start that pump delivers gets a
        // new instance.
        running.remove(AudioCacheService.class).onDestroy();
        pump(() -> broadcast("DELETED", null) != null);
        assertFalse(new File(path).exists() || map.isCached(url));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenDone() throws Exception {
        String url = base + "/track.mp3";
        startActivity(url);
        // Pumps until the player is playing; the download must have finished first, which the next
        // line checks.
        select(11, () -> Host.player.isPlaying());
        assertTrue(broadcast("DOWNLOADED", null) != null);
        assertEquals(url, Host.player.getCurrentItem().url);

        // Once downloaded, the same entry plays the cached track with no second download
        assertTrue(shadowOf(activityController.get()).clickMenuItem(R.id.stop));
        pump(() -> !Host.player.isPlaying());
        broadcasts.clear();
        select(11, () -> Host.player.isPlaying());
        // The second play sends no DOWNLOADING status change.
        assertNull(broadcast("STATUS_CHANGE", "DOWNLOADING"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // slow.mp3 stalls after 8192 bytes, so the download is still running when the cancel entry
        // is chosen.
        String url = base + "/slow.mp3";
        startActivity(url);
        AudioCacheService cache = Host.cache;
        select(12, () -> broadcast("STATUS_CHANGE", "DOWNLOADING") != null);
        // The path is read mid-download so the test can check afterwards that no file remains
        // there.
        String path = cache.getItemPath(url);
        select(13, () -> true); // The cancel reaches the downloader
        // After the release the response completes, and pump waits for a CANCELLED status rather
        // than DOWNLOADED.
        slowRelease.countDown();
        pump(() -> broadcast("STATUS_CHANGE", "CANCELLED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
        assertNull(broadcast("DOWNLOADED", null));
    }

    @Test
    public void connectMergesTheActivityCacheFileAndDeletesIt() throws Exception {
        String url = base + "/old.mp3";
        // A map saved under the activity's file name, before any activity runs, holds url with a
        // path and a flag.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(url, "/somewhere/old.mp3");
        old.setFlag(url, true);
        old.save(app, "Audio618265_cache.dat", null);
        String early = base + "/early.mp3"; // Downloaded through the service's intents before the bind
        // This download goes into the service's map before the activity binds.
        start(AudioCacheService.class, download(early));
        pump(() -> broadcast("DOWNLOADED", null) != null);

        startActivity(base + "/track.mp3");
        AudioCacheService cache = Host.cache;
        // The activity file's load is told apart by the FILENAME extra of LOADED.
        pump(() -> broadcast("LOADED", null) != null);
        assertEquals("Audio618265_cache.dat",
                broadcast("LOADED", null).getStringExtra("com.jalvevel.newalbum.extra.FILENAME"));
        // Both the old file's entry and the early download are present, so the loaded map was
        // merged into the service's map.
        assertTrue(cache.isItemCached(url) && cache.isItemCached(early));
        // The registry's audio_cache.dat entry is the very object the service uses.
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.cache);
        // The file may be deleted after LOADED, so the test pumps until it is gone.
        pump(() -> !app.getFileStreamPath("Audio618265_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio618265_cache.dat"));
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheMapBack() throws Exception {
        AudioCacheService first = Host.cache;
        // The entry is written into the first instance's map under round.dat, with its flag set, a
        // size of 42 and the DOWNLOADED state.
        first.currentFilename = "round.dat";
        first.setItemFlag("http://a/1.mp3", true);
        first.setItemSizeAndStatus("http://a/1.mp3", 42, CacheItem.CacheState.DOWNLOADED);
        start(AudioCacheService.class, new Intent("com.jalvevel.newalbum.AudioCache.action.SAVE_CACHE"));
        pump(() -> broadcast("SAVED", null) != null);

        // Destroyed directly, so service() below builds a fresh instance.
        running.remove(AudioCacheService.class).onDestroy();
        Host.idle();
        // round.dat is cleared again, as in setUp, before the second instance exists.
        AudioCacheService.registerCache("round.dat", null);
        AudioCacheService second = service(AudioCacheService.class);
        second.currentFilename = "round.dat";
        start(AudioCacheService.class, new Intent("com.jalvevel.newalbum.AudioCache.action.LOAD_CACHE"));
        pump(() -> broadcast("LOADED", null) != null);
        CacheItem item = second.getItem("http://a/1.mp3");
        assertTrue(item.flagged && item.size == 42 && item.state == CacheItem.CacheState.DOWNLOADED);

        // A load whose loader is destroyed ends in CANCELLED; a cancel with no load ends in ERROR
        List<Intent> results = PlaylistJobsTest.record("com.jalvevel.newalbum.AudioCacheLoader.broadcast.CANCELLED",
                "com.jalvevel.newalbum.AudioCacheLoader.broadcast.ERROR");
        // onHandleIntent runs here on the test thread. The subclass destroys the loader inside
        // openFileInput, before the file is read.
        Robolectric.buildService(DestroyedWhileLoading.class).create().get()
                .onHandleIntent(new Intent().putExtra("com.jalvevel.newalbum.extra.FILENAME", "round.dat"));
        // The CANCEL start reaches a new AudioCacheLoader that has no load in progress.
        start(AudioCacheLoader.class, new Intent("com.jalvevel.newalbum.AudioCacheLoader.action.CANCEL"));
        // Waits for two results. The first is CANCELLED and carries round.dat; the second is
        // ERROR.
        pump(() -> results.size() == 2);
        assertEquals("round.dat", results.get(0).getStringExtra("com.jalvevel.newalbum.extra.FILENAME"));
        assertTrue(results.get(1).getAction().endsWith(".ERROR"));
    }

    /**
     * Calls onDestroy inside openFileInput and then opens the file normally, so the loader is
     * destroyed in the middle of a load.
     */
    static class DestroyedWhileLoading extends AudioCacheLoader {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void errorsEndInErrorAndAMissingFileOnlyUpdatesTheEntry() throws Exception {
        int closedPort;
        // A socket is bound to get a free loopback port and then closed, so connecting to that
        // port should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String silent = base.replaceAll(":\\d+$", ":" + closedPort) + "/x.mp3";
        String html = base + "/page.mp3";
        AudioCacheService cache = Host.cache;
        start(AudioCacheService.class, download(silent));
        start(AudioCacheService.class, download(html));
        // Both downloads must reach the ERROR state, one by a failed connection and one by the
        // text/html response.
        pump(() -> cache.getItem(silent).state == CacheItem.CacheState.ERROR
                && cache.getItem(html).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache.getItemPath(html)).exists());
        // Exactly two ERROR broadcasts, one per failed download.
        assertEquals(2, broadcasts.stream().filter(i -> i.getAction().endsWith(".ERROR")).count());

        String gone = base + "/gone.mp3";
        // The entry points at a file in the cache directory that was never written.
        cache.cache.setPath(gone, new File(cache.getCacheDirectory(), "gone.mp3").getPath());
        cache.cache.setFlag(gone, true);
        broadcasts.clear();
        start(AudioCacheService.class, new Intent("com.jalvevel.newalbum.AudioCache.action.DELETE")
                .putExtra("com.jalvevel.newalbum.extra.FROM_URI", gone));
        // One round delivers the DELETE.
        pump(() -> true);
        assertFalse(cache.isItemCached(gone));
        // The entry stays in the map, but in the READY state and not cached; neither DELETED nor
        // ERROR is sent.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(gone).state);
        assertNull(broadcast("DELETED", null));
        assertNull(broadcast("ERROR", null));
    }

    @Test
    public void pastItsMaximumTheOldestEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // Creates the directory so the writes below succeed.
        new File(map.getDirectory()).mkdirs();
        List<String> paths = new ArrayList<>();
        // Each path is generated and its file written before setPath. The third setPath goes past
        // the maximum and removes a, the oldest entry, together with its file.
        for (String name : new String[] {"a", "b", "c"}) {
            paths.add(map.generatePath("http://h/" + name + ".mp3"));
            Files.write(new File(paths.get(paths.size() - 1)).toPath(), AUDIO);
            map.setPath("http://h/" + name + ".mp3", paths.get(paths.size() - 1));
        }
        assertEquals(Arrays.asList("http://h/a.mp3 true"), deleted);
        assertFalse(map.isDownloaded("http://h/a.mp3") || new File(paths.get(0)).exists());
        assertTrue(map.isDownloaded("http://h/c.mp3") && new File(paths.get(2)).exists());
    }
}
