package com.jalvevel.newalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded files, keyed by URL, in the order they were added. Past maxEntries the oldest
 * entry is dropped and its file deleted. Read and changed from the main thread and from the
 * helper services' worker threads, so every access holds the lock; listeners are called after it
 * is released.
 */
public class AudioCacheMap {

    /**
     * Called once for each dropped entry that had a path; success is also true when the file was
     * already gone.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // Placeholder for "no cache"; never given listeners or items
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not guarded by the lock; each use copies the field into a local first, so a listener cleared
     * meanwhile is not called.
     */
    ItemStatusListener statusListener;
    DeleteResultListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteResultListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    // Existing entry for key, or a new one added at the end. The caller holds the lock.
    private CacheItem item(String key, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            items.put(key, item);
            Iterator<CacheItem> oldest = items.values().iterator();
            // The new entry is never dropped, so with maxEntries 0 or less the map still keeps
            // that one entry. E.g. maxEntries 2 holding A, B: adding C drops A.
            while (items.size() > maxEntries && oldest.hasNext()) {
                CacheItem old = oldest.next();
                // The new entry is last in order, so the loop reaches it only after every older
                // entry is gone.
                if (old != item) {
                    oldest.remove();
                    evicted.add(old);
                }
            }
        }
        return item;
    }

    // Deletes the files of dropped entries and reports each one. Called without the lock.
    private void deleteEvicted(List<CacheItem> evicted) {
        for (CacheItem old : evicted) {
            // An empty path means no file, so nothing is deleted or reported.
            if (old.path.length() > 0) {
                File file = new File(old.path);
                // A file that does not exist counts as deleted.
                boolean success = !file.exists() || file.delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(old.url, old.path, success);
            }
        }
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Null or empty keys are ignored, and no listener hears of them.
        if (key == null || key.length() == 0) return;
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            item(key, evicted).state = status;
        }
        // Files are deleted and listeners called after the lock is released, so a listener may
        // call back into the map.
        deleteEvicted(evicted);
        ItemStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Two separate locked updates: another thread may see the new size before the new status.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setSize(String key, int size) {
        if (key == null || key.length() == 0) return;
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            item(key, evicted).size = size;
        }
        deleteEvicted(evicted);
    }

    public void setFlag(String key, boolean flag) {
        if (key == null || key.length() == 0) return;
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            item(key, evicted).flagged = flag;
        }
        deleteEvicted(evicted);
    }

    public void setPath(String key, String path) {
        if (key == null || key.length() == 0) return;
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = item(key, evicted);
            // A null path is stored as "", so path lookups need no null test.
            item.path = path != null ? path : "";
            item.fileName = AudioCacheService.baseName(item.path);
        }
        deleteEvicted(evicted);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // Whether the URL has an entry, whatever its state
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    // Whether the URL's file was downloaded completely
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    // The URL whose file is at path, or "" when none is
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return item.url;
        }
        return "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The entry itself is returned, not a copy, so its fields can change as other threads
        // update the map.
        return item != null ? item : CacheItem.empty();
    }

    // The app's music folder on external storage; no permission is needed for it from API 19
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jalvevel.newalbum/files/Music").getPath();
    }

    /**
     * A path in getDirectory() named after the URL's last segment, with "-1", "-2", ... added
     * before the extension while that name is taken by a file or by another entry.
     */
    public synchronized String generatePath(String url) {
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (name == null || name.length() == 0) name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name starting with its only dot, such as ".mp3", has no extension, so the next try is
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // getKey takes the lock this method already holds; Java locks are reentrant.
        for (int n = 1; file.exists() || getKey(file.getPath()).length() > 0; n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Copies are made under this map's lock only, so merge never holds two maps' locks at once.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copy = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem c = new CacheItem();
            c.url = item.url;
            c.path = item.path;
            c.fileName = item.fileName;
            c.size = item.size;
            c.flagged = item.flagged;
            c.state = item.state;
            copy.add(c);
        }
        return copy;
    }

    // Copies every entry of other into this map; other's entry wins for a URL both hold
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock before this one is taken, so two merges in opposite
        // directions cannot deadlock.
        List<CacheItem> copy = other.snapshot();
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            // Entries are added in other's order, so other's newest entries end up last and are
            // dropped last.
            for (CacheItem c : copy) {
                CacheItem item = item(c.url, evicted);
                item.path = c.path;
                item.fileName = c.fileName;
                item.size = c.size;
                item.flagged = c.flagged;
                item.state = c.state;
            }
        }
        deleteEvicted(evicted);
    }

    /**
     * Adds the entries saved in the app's file filename. Throws FileNotFoundException when there
     * is no such file. Stops early, with the entries read so far, once signal is cancelled.
     */
    public void load(Context context, String filename, CancelSignal signal) throws IOException {
        List<CacheItem> evicted = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The format save writes: a count, then per entry url, path, size, flagged and state
            // name. Both methods must change together.
            int count = in.readInt();
            // Cancellation is checked between entries; the entries already read stay in the map.
            for (int i = 0; i < count && !(signal != null && signal.isCancelled()); i++) {
                String url = in.readUTF();
                String path = in.readUTF();
                int size = in.readInt();
                boolean flagged = in.readBoolean();
                String state = in.readUTF();
                // The lock is taken per entry, so other threads can use the map while the file is
                // read.
                synchronized (this) {
                    CacheItem item = item(url, evicted);
                    item.path = path;
                    item.fileName = AudioCacheService.baseName(path);
                    item.size = size;
                    item.flagged = flagged;
                    // A state name no CacheState has is read as NONE instead of failing the load.
                    try {
                        item.state = CacheItem.CacheState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                }
            }
        } finally {
            in.close();
        }
        deleteEvicted(evicted);
    }

    /**
     * Writes the entries to the app's file filename. It is written under a temporary name first
     * and renamed, so a cancelled or failed save leaves the previous file as it was.
     */
    public void save(Context context, String filename, CancelSignal signal) throws IOException {
        // Written from a copy, so the lock is not held during file output.
        List<CacheItem> copy = snapshot();
        File target = context.getFileStreamPath(filename);
        // Same folder as the target, so the rename needs no copy; openFileOutput takes only the
        // bare name.
        File temp = context.getFileStreamPath(filename + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
        boolean complete = false;
        try {
            out.writeInt(copy.size());
            for (CacheItem item : copy) {
                if (signal != null && signal.isCancelled()) break;
                out.writeUTF(item.url);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.flagged);
                out.writeUTF(item.state.name());
            }
            // A cancel after the last entry still counts as incomplete, so a kept file never has
            // fewer entries than its count says.
            complete = !(signal != null && signal.isCancelled());
        } finally {
            out.close();
            // An incomplete temporary file is removed and the target is left untouched.
            if (!complete) temp.delete();
        }
        // If the rename fails, the temporary file is removed and the old file stays.
        if (complete && !temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }
}
