package com.jalvevel.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one album screen, the current track, and the order the tracks are played in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: a tap on next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistOrigin { AUTOMATIC }

    /** The file the album screen saves its playlist to, in the app's files. */
    static final String SAVED_PLAYLIST = "Audio618265_playlist.json";

    // Words of the track types array that tell the tracks apart.
    static final String TYPE_LOCAL = "local";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";

    /**
     * The Random is shared by all playlists and made on first use by ensureInitialized.
     */
    private static Random random;

    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order while shuffle is on; null until the first reshuffle. */
    public ArrayList<AudioItem> shuffledItems;
    public String id;
    public String name;
    /** The asset folder of the local tracks; empty is the asset root. */
    public String folder = "";
    public String format;
    public int options;
    public int flags;
    public int version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * This is an index into items, not into shuffledItems; -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that serializer has loaded. */
    public Playlist(Serializer serializer, Context context) {
        // serializer must hold a playlist. The items list is shared, not copied, and the shuffle
        // and repeat modes stay at their defaults.
        Playlist loaded = serializer.playlist;
        items = loaded.items;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        format = loaded.format;
        options = loaded.options;
        flags = loaded.flags;
        version = loaded.version;
        currentIndex = loaded.currentIndex;
    }

    public static boolean hasSavedPlaylist(Context context) {
        // This only checks that the file is there; it may still fail to load.
        return context.getFileStreamPath(SAVED_PLAYLIST).exists();
    }

    /**
     * Synchronized so that two threads starting at once make only one Random.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItemAt(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // This is false while there is no current track, even though -1 equals -1.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItemAt(currentIndex);
    }

    /** Same tracks in the same order. */
    public boolean matches(Playlist other) {
        // List.equals requires the same length, the same order and each pair equal by
        // AudioItem.equals; the id is not compared.
        return other != null && items.equals(other.items);
    }

    public void reshuffle() {
        ensureInitialized();
        // A copy of items is shuffled, so later changes to items are not seen until the next
        // reshuffle, which step does when the sizes differ.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * Makes the next track in play order current and returns its index. A finished track is
     * played again under ONE_TRACK. Past the end the order wraps when repeat is on; with repeat
     * off -1 is returned and the current index stays.
     */
    public int advance(AdvanceReason reason) {
        // Only a track that ended repeats; a MANUAL advance moves on even under ONE_TRACK. Past
        // the end, ONE_TRACK wraps like ALL_TRACKS.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Like advance, backwards. */
    public int previous() {
        return step(-1);
    }

    // With no current track, either direction starts at the first track of the play order.
    private int step(int delta) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        List<AudioItem> order = items;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Sizes are the only check, so replacing tracks without changing their count keeps the
            // old order.
            if (shuffledItems == null || shuffledItems.size() != size) {
                reshuffle();
            }
            order = shuffledItems;
        }
        // This is the current track's place in the play order, or -1 when it is missing from the
        // shuffled copy.
        int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
        int next = 0;
        if (position != -1) {
            next = position + delta;
            if (next < 0 || next >= size) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                // For example, with 5 tracks, going back from position 0 gives (-1 + 5) % 5 = 4,
                // and going forward from 4 gives 5 % 5 = 0.
                next = (next + size) % size;
            }
        }
        // indexOf finds the first equal item, so duplicate tracks map to the first copy. It gives
        // -1 when the item is no longer in items, and currentIndex then stays.
        int index = items.indexOf(order.get(next));
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Two null ids count as equal.
        return (id == null ? other.id == null : id.equals(other.id)) && matches(other);
    }

    @Override
    public int hashCode() {
        // Only the id is used, which equals also compares, so equal playlists hash alike.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Builds the items of the parallel resource arrays. The type word tells a local asset file
     * from a remote file and a live stream. Stops early, returning null, once cancel is set.
     */
    static ArrayList<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions,
            String[] types, Expander cancel) {
        ArrayList<AudioItem> list = new ArrayList<>();
        // files sets the count; shorter titles, descriptions or types arrays fall back to the
        // name, empty text and local.
        for (int i = 0; i < files.length; i++) {
            // This is checked before each track, so a cancel stops the loop within one item.
            if (cancel != null && cancel.isCancelled()) {
                return null;
            }
            AudioItem item = new AudioItem();
            item.url = files[i];
            item.path = files[i];
            // For example, "music/a.mp3" gives "a.mp3"; with no '/' the whole path is the name.
            item.name = files[i].substring(files[i].lastIndexOf('/') + 1);
            item.title = i < titles.length ? titles[i] : item.name;
            item.description = i < descriptions.length ? descriptions[i] : "";
            item.source = sourceOf(i < types.length ? types[i] : TYPE_LOCAL);
            list.add(item);
        }
        return list;
    }

    /** Any word other than "remote" or "live" is a local track. */
    static AudioItem.Source sourceOf(String type) {
        return TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE
                : TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.LOCAL;
    }

    /** Builds the playlist of an activity, from its resource arrays when they are given. */
    public static class PlaylistBuilder {
        public enum BuilderSource { RESOURCES }

        public String id;
        // source, origin and className say where a list comes from; the built list needs none.
        public BuilderSource source;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // No cancel signal is passed, so makeItems can't return null here.
            items = makeItems(files, titles, descriptions, types, null);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // Without setTracks this is an empty list; name, folder and currentIndex keep their
            // defaults.
            playlist.items = items;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The shuffled order is fixed at build time rather than on the first step.
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files. */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on another thread, such as CANCELLED, is seen by a running
         * load.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long savedAt;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and an IOException (state
         * FAILED) when it is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            // A missing file throws here, which leaves state RUNNING rather than FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // org.json's put leaves out a null value, so a field saved as null is absent and
                // reads back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.format = json.optString("format", null);
                loaded.options = json.optInt("options");
                loaded.flags = json.optInt("flags");
                loaded.version = json.optInt("version");
                // An absent value means no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                savedAt = json.optLong("savedAt");
                // A file without items, or a track without url below, throws JSONException and
                // fails the whole load.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // On cancel, the tracks read so far are dropped and playlist keeps its earlier
                    // value.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.url = track.getString("url");
                    item.description = track.optString("description", null);
                    // path defaults to url, and name to the last part of url, as in makeItems.
                    item.path = track.optString("path", item.url);
                    item.name = track.optString("name", item.url.substring(item.url.lastIndexOf('/') + 1));
                    item.source = sourceOf(track.optString("type", TYPE_LOCAL));
                    loaded.items.add(item);
                }
                playlist = loaded;
                // A cancel after the last track check keeps CANCELLED, even though playlist is
                // already replaced.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // playlist must be set, as by Serializer(Playlist); the shuffle, repeat and playback
            // states are not saved.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("format", playlist.format);
                json.put("options", playlist.options);
                json.put("flags", playlist.flags);
                json.put("version", playlist.version);
                json.put("currentIndex", playlist.currentIndex);
                // This is the write time; load reads it back into savedAt.
                json.put("savedAt", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("url", item.url);
                    track.put("description", item.description);
                    track.put("path", item.path);
                    track.put("name", item.name);
                    // LIVE is tested first, so a live item is saved as live whatever isRemote
                    // says.
                    track.put("type", item.source == AudioItem.Source.LIVE ? TYPE_LIVE
                            : item.isRemote() ? TYPE_REMOTE : TYPE_LOCAL);
                    tracks.put(track);
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException | IOException ex) {
                state = State.FAILED;
                // Callers see only IOException, with a JSONException wrapped inside one.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }
    }

    /**
     * Builds the full playlist from the resource arrays on the manager's worker thread; cancel()
     * stops it between tracks.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String format;
        public int options;
        public int flags;
        public int version;
        private final String id;
        private final String name;
        /**
         * The arrays are empty until setTracks, so build() then gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // A cancel before build() skips the work entirely.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            // The Expander passes itself as the cancel signal checked between tracks.
            ArrayList<AudioItem> items = makeItems(files, titles, descriptions, types, this);
            if (items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // folder stays empty, which is the asset root, and currentIndex stays -1.
            playlist.format = format;
            playlist.options = options;
            playlist.flags = flags;
            playlist.version = version;
            playlist.items = items;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
