/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, which readStatus and the isLoading, isSaving and
 * isExpanding helpers read back for other components. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later EXPAND and SAVE requests work on, so a load, an expansion or
 * setCurrentPlaylist must come first or those actions fail. Cancellation arrives through
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active
 * serializer or expander that the worker checks.
 */
package com.jalvevel.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618265_PlaylistManager extends IntentService {
    /**
     * Every extra key is this prefix plus a suffix such as "FILENAME", so senders and receivers
     * must build keys the same way.
     */
    private final static String EXTRA_PREFIX = "com.jalvevel.newalbum.PlaylistManager.extra.";

    // Intent actions
    public static final String ACTION_LOAD = "com.jalvevel.newalbum.Audio618265.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jalvevel.newalbum.Audio618265.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jalvevel.newalbum.Audio618265.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jalvevel.newalbum.Audio618265.PlaylistManager.action.CANCEL";

    // Intent broadcast actions
    static final String BROADCAST_LOADED = "com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = "com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = "com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives a single service instance and is still there for EXPAND and
     * SAVE intents handled by a later instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent; nothing in this class resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio618265_PlaylistManager() {
        super("Audio618265_PlaylistManager");
    }

    /**
     * The maximum age of 0 makes the maxAge > 0 test in loadPlaylist false, so a load started from
     * this intent is never marked STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio618265_PlaylistManager.class);
        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // Runs on the service's worker thread.
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns a playlist only when the serializer finished without cancel or failure and the
        // saved copy is young enough; every other path returns null and leaves the reason in the
        // status.
        Playlist playlist = null;
        serializer = new Playlist.Serializer();

        if (serializer != null) {
            try {
                final long start = System.currentTimeMillis();

                serializer.load(this, filename);

                // A serializer that was cancelled but did not fail sets no status here, so LOADING
                // stays until onHandleIntent sees the cancel and records CANCELLED_LOADING.
                if (!serializer.isCancelled() && serializer.state != Playlist.Serializer.State.FAILED) {
                    // Age is measured from the moment loading began. With maxAge 86,400,000 ms and
                    // savedAt 90,000,000 ms before start, age exceeds maxAge and the status
                    // becomes STALE; a savedAt later than start gives a negative age, which is
                    // also STALE.
                    final long age = start - serializer.savedAt;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(serializer, this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (serializer.state == Playlist.Serializer.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status any instance wrote through writeStatusPref, and returns UNKNOWN when
     * none is stored; the file name must match the one writeStatusPref uses.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.jalvevel.newalbum.Audio618265.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return "com.jalvevel.newalbum.Audio618265.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a SAVED broadcast on success, or in ERROR_SAVING with an error broadcast
     * when the playlist or filename is missing or writing throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy can see it; onDestroy leaves the serializer alone while
        // the status is SAVING, so a save in progress is not cancelled when the service is
        // destroyed.
        serializer = new Playlist.Serializer(playlist);

        if (serializer == null) {
            return;
        }

        try {
            serializer.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra of this instance's broadcasts, and the preference feeds the
     * static status helpers used by other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(final String name, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.jalvevel.newalbum.Audio618265.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows setStatus is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which failure or cancellation happened; filename and
     * playlist id are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null) {
            intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, matching an EXPAND request that
     * can end with a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every outcome is
        // reported through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled so the worker can stop, but a save in
        // progress is allowed to finish; a pending or running expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING && serializer != null
                && (serializer.state == Playlist.Serializer.State.PENDING || serializer.state == Playlist.Serializer.State.RUNNING)) {
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so readers see the request as
            // active at once; a missing filename then turns it into ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME");

            // Without the extra, 24 × 60 × 60 × 1000 = 86,400,000 ms applies; createLoadIntent
            // always supplies 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(Audio618265_PlaylistManager.EXTRA_PREFIX +
                                "MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // default max age is a day

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel from any source, whether the flag, the serializer or the expander, turns a
            // finished load into CANCELLED_LOADING.
            if (!cancelled && (serializer == null || !serializer.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING, and
                    // the status extra tells receivers which.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "STATUS", status.name());
                    newIntent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the static current playlist, so without a prior load,
            // expansion or setCurrentPlaylist it ends in ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            Playlist expanderPlaylist = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each extra is an array resource id, and a missing extra yields 0.
            final int filesId        = intent.getIntExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesId       = intent.getIntExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descriptionsId = intent.getIntExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId   = intent.getIntExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME");
            // An empty filename turns off saving after expansion; a null filename still reads the
            // flag and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean save  = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.Expander(playlist.id, playlist.name);

                    if (expander != null) {
                        final String[] files        = resources.getStringArray(filesId);
                        final String[] titles       = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] types        = resources.getStringArray(trackTypesId);

                        // The expanded playlist keeps the source's format, options, flags and
                        // version; only its tracks come from the resource arrays.
                        expander.format = playlist.format;
                        expander.options = playlist.options;
                        expander.flags = playlist.flags;
                        expander.version = playlist.version;

                        expanderPlaylist = expander.setTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // An expander cancelled by onStartCommand or onDestroy while building reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (expanderPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The service and the listeners receive the expanded playlist, and it becomes
                // current.
                AudioService.onPlaylistExpanded(expanderPlaylist);

                broadcastPlaylistExpanded(expanderPlaylist);

                // The save runs after the EXPANDED broadcast, so listeners hear of the expansion
                // first and then get a separate SAVED or error broadcast.
                if (save) {
                    savePlaylist(expanderPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME");

            savePlaylist(playlist, filename);
            return;
        }

        // All cancel work happens in onStartCommand; the queued copy that reaches the worker does
        // nothing.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel acts on the load or expansion the worker is busy
        // with instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (serializer != null) {
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() asks the service to end, and onDestroy then repeats the cancellation
                // of any active serializer or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // A load sets currentPlaylist only here, after the cancel checks in onHandleIntent have
        // passed.
        currentPlaylist = playlist;

        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // An expansion becomes current here, after AudioService.onPlaylistExpanded has received
        // it.
        currentPlaylist = playlist;

        intent.putExtra(Audio618265_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }
}
