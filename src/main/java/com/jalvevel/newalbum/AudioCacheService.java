/*
 * Keeps one AudioCacheMap as the current cache for a named cache file and coordinates the helper
 * services that download, save, load and update cache entries. Requests come in through the
 * CacheServiceApi methods on the bound service or through onStartCommand actions, and the service
 * starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intents.
 * Their results come back as local broadcasts to four inner receivers registered in onCreate.
 * These receivers update item status, the pendingUrls set and the activeDownloads count, then
 * re-broadcast AudioCache events for the rest of the app. A static registry maps file names to
 * maps so the saver and loader can find a map by name. When the active download count falls back
 * to zero, the cache is saved if a status change came after the last save, and the download
 * notification is removed.
 */
package com.jalvevel.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, so the fields below are
 * read and written from the main thread by receivers, binder calls routed there and lifecycle
 * callbacks.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Static, so it lives as long as the process rather than one service instance; created on the
     * first registerCache with a usable key, so getCache returns null before that.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // For call to startForeground() during download
    /**
     * Raised only by showForeground, lowered by the completion handlers only for downloads that
     * were pending or tagged with the current file name; it is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads; // Downloads that have started but not completed

    /**
     * Lazily created and set back to null when it becomes empty, so null means nothing is pending;
     * isPending treats null as empty.
     */
    private Set<String> pendingUrls; // URLs requested but not completed
    /**
     * Name of the file whose load or save is in flight, or empty when none; requests for the same
     * name are skipped, and helper broadcasts for other names are ignored.
     */
    private String loadingFilename, savingFilename;
    /**
     * Wall-clock milliseconds; both start at zero, so nothing counts as unsaved until the first
     * status change sets lastChangeTime.
     */
    private long lastChangeTime, lastSaveTime;
    private ItemStatusListener statusListener; // Notified of status changes in addition to the broadcast

    /**
     * Empty until switchCache sets it; download intents are tagged with it, and it decides which
     * helper broadcasts belong to the current map.
     */
    String currentFilename = "";
    /**
     * loadFile clears it when it starts loading that same name; each saver outcome loads it and
     * then clears it.
     */
    private String pendingFilename = ""; // Loaded once the current save has finished

    /**
     * Given to every AudioCacheMap this service creates or adopts, so deletions made inside a map
     * are reported as DELETED or as an ERROR carrying the unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener
            = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if(success) { // Deleted
                broadcastDeleted(key, path);
            } else { // Unable to delete
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line or null would be passed here; the status listener is attached only in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);


    /*
     * ItemStatusListener implementation to re-broadcast status updates
     */
    private ItemStatusListener statusBroadcaster = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // hasUnsavedChanges compares this timestamp with lastSaveTime, so a status change is
            // what makes the next saveIfChanged start a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent;
            intent = new Intent();
            intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant name is sent as a string together with the item key under the FILE
            // extra.
            intent.putExtra("com.jalvevel.newalbum.extra.STATUS", status.name());
            intent.putExtra("com.jalvevel.newalbum.extra.FILE", key);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Used as the first constructor argument of AudioCacheMap each time this class builds a new
     * map: in the field initializer, onCreate and switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Raises the count before going foreground; the notification uses the same id as the PROGRESS
     * updates, so those replace it in place.
     */
    private void showForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Registers the cache for a file name, or removes the registration for a null cache
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if(key != null && key.length() > 0) {
            if(cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if(cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(key, cacheMap);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    // Whether the file name was marked as not found
    static boolean isNotFound(Context context, String key) {
        boolean result = false;

        if(key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sp != null) {
                result = sp.getBoolean("notfound_" + key, false);
            }
        }

        return result;
    }

    /**
     * Skips a null or empty name, a missing map, and a name that is already being saved, so
     * repeated triggers during one save start only one saver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache); // Saver picks the cache up from the registry
            saverIntent.putExtra("com.jalvevel.newalbum.extra.FILENAME", filename);
            // Set before the saver starts and cleared by any of its three outcome broadcasts,
            // which lets the next save of the same name run again.
            savingFilename = filename;
            // On Android 8 and later ContextCompat starts the saver as a foreground service; on
            // older versions it is a plain startService.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(key) : null;
    }

    // Marks the file name as not found
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if(spe != null) {
                    spe.putBoolean("notfound_" + key, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename; startSaver ignores an empty name, so nothing is saved before
     * switchCache has set one.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) { // Cache contents changed since last save
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent by downloadFile when a cached file still exists, carrying the key as FROM_URI and the
     * local path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.jalvevel.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FROM_URI",
                fromUri);
        intent.putExtra("com.jalvevel.newalbum.extra.TO_PATH",
                toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * For example lastChangeTime 1000 and lastSaveTime 1200 give false; equal times also give
     * false, so only a change strictly after the save counts.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so setContentText and setProgress calls persist on the shared
     * builder; downloadFile resets the text to "" before each start, and the "audio_cache" channel
     * it names is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * For example "/data/a/song.mp3" gives "song.mp3"; a backslash is searched only when there is
     * no slash, so "C:\\a\\b.ogg" gives "b.ogg", a name without separators is returned unchanged,
     * and null gives "".
     */
    static String baseName(String path) {
        if(path == null) return "";
        int slash = path.lastIndexOf('/');
        if(slash < 0) slash = path.lastIndexOf('\\');
        if(slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * A set, so adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles FileDownloader broadcasts; one concerns this service when its AUDIO_CACHE_FILENAME
     * equals currentFilename or when the current map reports the URL through isDownloaded, and an
     * empty or missing URL is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If downloading to current cache file, proceed
            String filename = intent
                    .getStringExtra("com.jalvevel.newalbum.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra gives false, so such broadcasts are accepted only through
            // the isDownloaded check.
            boolean forCurrentFile = filename != null
                    && filename.equals(currentFilename);


            // Marks the item DOWNLOADING, tracks the URL as pending even if it was not started by
            // downloadFile, and re-broadcasts the event with the target path.
            if("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (forCurrentFile || cache.isDownloaded(url))) {
                    String localFile = intent.getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");

                    // Update download status in cache
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    // Makes isPending true for this URL, which is what later lets its completion
                    // lower activeDownloads.
                    addPendingUrl(url);

                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.jalvevel.newalbum.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.jalvevel.newalbum.extra.FROM_URI",
                                url);
                        intent2.putExtra("com.jalvevel.newalbum.extra.TO_PATH",
                                localFile);
                        localBroadcast.sendBroadcast(intent2);
                    }
                }
            }
            else if("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.
                        getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(forCurrentFile || cache.isDownloaded(url)) {
                        String localFile = intent.
                                getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");

                        // Update cache item and status
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent
                                .getBooleanExtra("com.jalvevel.newalbum.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvevel.newalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent only skips autoplay; the rest of the
                                // completion still runs.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed from pendingUrls below;
                        // afterwards isPending would be false and a pending download would never
                        // be counted down.
                        boolean countDownload = forCurrentFile || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.jalvevel.newalbum.AudioCache.broadcast.DOWNLOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.jalvevel.newalbum.extra.FROM_URI",
                                    url);
                            intent2.putExtra("com.jalvevel.newalbum.extra.TO_PATH",
                                    localFile);
                            localBroadcast.sendBroadcast(intent2);
                        }

                        // For example, with two downloads started the count is 2; the first
                        // completion leaves 1 and the notification stays, the second reaches 0,
                        // saves if changed and removes the notification.
                        if (countDownload) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true: Remove notification
                            }
                        }
                    }
                    // Downloaded for another cache file
                    if(!forCurrentFile) {
                        // Record the download in that cache file
                        String localFile = intent.
                                getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");
                        // Runs independently of the block above, so a download tagged for another
                        // cache file is forwarded even when the current map also accepted it; all
                        // three values must be non-empty.
                        if(filename != null && !filename.isEmpty() && url != null && !url.isEmpty()
                                && localFile != null && !localFile.isEmpty()) {
                            // Starts AudioCacheUpdater with SET_DOWNLOADED so the map for that
                            // other file records the download; its outcome comes back to
                            // AudioCacheUpdaterReceiver.
                            Intent intent2 = new Intent("com.jalvevel.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras are copied first so the explicit puts that
                            // follow override any extras with the same names.
                            if (intent != null) intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.jalvevel.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
                            intent2.putExtra("com.jalvevel.newalbum.extra.KEY", url);
                            intent2.putExtra("com.jalvevel.newalbum.extra.PATH", localFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            else if("com.jalvevel.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the file name and byte counts; no status or
                // broadcast is changed.
                String url = intent.
                        getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (forCurrentFile || cache.isDownloaded(url))) {
                    long progress = intent.getLongExtra("com.jalvevel.newalbum.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.jalvevel.newalbum.extra.TOTAL_BYTES", 0L);
                    String localFile = intent.
                            getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");
                    // Only the last path segment is shown, for example "song.mp3" from
                    // "/data/a/song.mp3", and "" when no path was sent.
                    localFile = localFile != null ? baseName(localFile) : "";
                    {
                        Notification notification = getNotificationBuilder()
                                .setContentText(localFile)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // The counts are cast to int for setProgress, so a count above
                        // Integer.MAX_VALUE keeps only its low 32 bits.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if("com.jalvevel.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets CANCELLED and, for a pending or current-file download, removes it from
                // pending and counts it down like a completion.
                String url = intent.
                        getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
                if(url != null && url.length() > 0
                                && (forCurrentFile || cache.isDownloaded(url))) {
                    {
                        // Update cache item status
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);

                        // Downloads that were neither pending nor tagged for the current file
                        // never raised the count, so they do not lower it.
                        if(forCurrentFile || isPending(url)) {
                            if(pendingUrls != null) {
                                pendingUrls.remove(url);
                                if(pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeDownloads -= 1;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true: Remove notification
                            }
                        }
                    }
                }
            }
            else if("com.jalvevel.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets ERROR, passes on the downloader's message or a generic error, and then
                // counts the download down like a cancellation.
                String url = intent.
                        getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
                if(url != null && url.length() > 0
                                && (forCurrentFile || cache.isDownloaded(url))) {
                    {
                        // Update cache item status
                        cache.setStatus(url, CacheItem.CacheState.ERROR);

                        // Pass on the error message
                        String error = intent
                                .getStringExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.jalvevel.newalbum.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE",
                                    error);
                            localBroadcast.sendBroadcast(intent2);
                        } else { // No specific error message
                            // Generic error with an empty FILE extra and no message.
                            broadcastError();
                        }

                        if(forCurrentFile || isPending(url)) {
                            if(pendingUrls != null) {
                                pendingUrls.remove(url);
                                if(pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeDownloads -= 1;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true: Remove notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null only while registered; onCreate checks it to avoid
     * registering twice and onDestroy sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Each saver outcome is acted on only when its FILENAME equals savingFilename; all three clear
     * savingFilename and then start any held-back load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jalvevel.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Taken when the broadcast arrives; any status change after this makes
                    // hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.jalvevel.newalbum.AudioCache.broadcast.SAVED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.jalvevel.newalbum.extra.FILENAME",
                                filename);
                        localBroadcast.sendBroadcast(intent2);
                    }

                    savingFilename = "";
                    // savingFilename is cleared first, then the load held back during the save
                    // starts.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged, so the changes still count as unsaved and
                    // the next trigger saves again.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // As with a cancellation, lastSaveTime is not updated, so a later
                    // saveIfChanged retries the save.
                    broadcastError();

                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes chosen by MERGE_AND_DELETE: merge mode adopts the loaded map, merges
     * current items into it and deletes its file; normal mode switches to the loaded map only when
     * it is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jalvevel.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge the loaded cache with the current one and delete its file
                    boolean merge = intent
                            .getBooleanExtra("com.jalvevel.newalbum.extra.MERGE_AND_DELETE", false);
                    // Merge mode looks the loaded map up in the registry by name; if it is missing
                    // nothing changes and no LOADED is broadcast.
                    if(merge) {
                        boolean result = false;

                        AudioCacheService service = AudioCacheService.this;
                        if (filename != null && filename.length() > 0) {
                            // The current file is never merged into itself.
                            if (!filename.equals(service.currentFilename)) {
                                AudioCacheMap map = getCache(filename);
                                if (map != null) {
                                    if (map != null) {
                                        // The adopted map gets this service's listeners so its
                                        // deletions and status changes are reported here.
                                        map.deleteListener = service.deleteListener;
                                        map.statusListener = service.statusBroadcaster;

                                        if (map != service.cache && service.cache != null) {
                                            // Merge current items into loaded cache
                                            map.merge(service.cache);
                                        }

                                        // Registered under the current name, so the next save
                                        // writes the combined items to the current file rather
                                        // than to the loaded one.
                                        service.cache = map;
                                        registerCache(service.currentFilename, service.cache);
                                    }

                                    // Delete the loaded file
                                    File saveFile = service.getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the file is deleted on a background task
                                    // whose result is ignored.
                                    String saveFilePath = saveFile.getAbsolutePath();
                                    if (saveFile.exists()) {
                                        // Use callback that does nothing
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                        })
                                                .execute(saveFilePath);
                                    }

                                    // The merged file is recorded as not found and dropped from
                                    // the registry, so isNotFound reports it and getCache returns
                                    // null for it.
                                    markNotFound(service, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(filename);
                                        }
                                    }

                                    result = true;
                                }
                            }
                        }

                        // Bumping lastChangeTime makes the merged items count as unsaved.
                        if(result) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        // Merge mode ends here, so it never reaches the switch below and leaves
                        // loadingFilename as it was.
                        return;
                    }

                    // Only the current file is switched to
                    if(filename.equals(currentFilename)) {
                        // switchCache finds the map registered under this name; if the loader
                        // registered a different map, current items are merged into it before it
                        // becomes current, and if it is the same map it only gets the listeners
                        // again.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the explicit load in flight is reported as CANCELLED.
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only recorded as not found; for the explicit
                // load in flight an error is broadcast.
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                boolean merge = intent
                        .getBooleanExtra("com.jalvevel.newalbum.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                // Load was called explicitly
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are not reported; only the explicit load in flight
                // broadcasts an error.
                String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
                boolean merge = intent
                        .getBooleanExtra("com.jalvevel.newalbum.extra.MERGE_AND_DELETE", false);
                if (!merge && (filename != null && filename.equals(loadingFilename))) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for SET_DOWNLOADED requests sent by
     * FileDownloaderReceiver; an empty or missing KEY is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalvevel.newalbum.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jalvevel.newalbum.extra.PATH");
                    boolean autoplay = intent
                            .getBooleanExtra("com.jalvevel.newalbum.extra.AUTOPLAY", false);
                    // Reads the AUTOPLAY extras from the updater's broadcast; a cancelled
                    // PendingIntent only skips playback.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.jalvevel.newalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A pending key is removed and counted down; a key that was not pending still
                    // gets the DOWNLOADED broadcast but does not change activeDownloads.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads -= 1;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true: Remove notification
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike the downloader's CANCELLED, no broadcast is sent; a pending key is only
                // removed and counted down.
                String key = intent.getStringExtra("com.jalvevel.newalbum.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads -= 1;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true: Remove notification
                        }
                    }
                }
            }
            else if("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // No error broadcast is sent here; a pending key is only removed and counted down.
                String key = intent.getStringExtra("com.jalvevel.newalbum.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads -= 1;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true: Remove notification
                        }
                    }
                }
            }
        }
    }


    /**
     * Saves the current map under the given name, with the same skip rules as startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The field is read once into a local; when the cache is null, as after onDestroy, the call
     * does nothing.
     */
    public final void setItemSize(String key, int value) {
        AudioCacheMap map;
        if((map = cache) != null)
            map.setSize(key, value);
    }

    public final void setItemSizeAndStatus(String key, int value, CacheItem.CacheState status) {
        AudioCacheMap map;
        if((map = cache) != null)
            map.setSizeAndStatus(key, value, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        AudioCacheMap map;
        if((map = cache) != null)
            map.setStatus(key, status);
    }

    /**
     * Also used for updater results, which carry KEY and PATH under these FROM_URI and TO_PATH
     * extras.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvevel.newalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache. A registered map is reused and gets this service's
     * listeners. Otherwise a new map, or with merge the current one, is registered and filled by
     * an asynchronous load, and LOADED then calls back here with the registered map.
     */
    final void switchCache(String filename, boolean merge) {
        // The registry lookup decides between adopting a map that was already registered and
        // starting a fresh load.
        AudioCacheMap existing = getCache(filename);

        if(existing == null) { // No registered cache for filename
            // Without merge the old map is replaced by an empty one; with merge the current map is
            // kept and registered under the new name, so its items survive the load.
            if(!merge || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

            // Start monitoring changes
            cache.statusListener = statusBroadcaster;
            // Registered before loadFile so the loader can find the map by name.
            registerCache(filename, cache);

            // Initiate load from saved file if exists
            loadFile(filename);
        } else {
            // Attach current listeners to registered cache
            existing.deleteListener = deleteListener;
            existing.statusListener = statusBroadcaster;

            if (merge && cache != null && existing != cache)
                existing.merge(cache); // Merge current cache into registered cache

            cache = existing;
        }
        // Set last, so downloads started from now on are tagged with the new name; completions
        // still tagged with the old name go to AudioCacheUpdater instead.
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, when its cached file still exists, or when a
     * download was started; false for a missing cache, an empty URI or unavailable storage.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                             PendingIntent autoplayIntent) {
        // Already requested
        if(isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite=true skips this shortcut; a cached entry whose file no longer exists falls
            // through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) { // Already downloaded
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Update cache item status
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, toPath);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                    return true;
                }
            }

            if (StorageUtils.isAvailable()) {
                // Prepare to download
                AudioCacheMap map = cache;
                // Setting QUEUED goes through statusBroadcaster, which also marks the cache as
                // changed.
                map.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Get or create media file
                new File(map.getDirectory()).mkdirs();
                // The generated path is stored in the map first; the intent below reads it back
                // through getPath.
                String toPath = map.generatePath(fromUri);
                map.setPath(fromUri, toPath);

                Intent intent;
                intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.jalvevel.newalbum.extra.TO_PATH",
                        map.getPath(fromUri));
                intent.putExtra("com.jalvevel.newalbum.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.jalvevel.newalbum.extra.AUTOPLAY",
                        autoplay);
                // If the service switches files before this download ends, DOWNLOADED no longer
                // matches currentFilename and the result is sent to AudioCacheUpdater for this
                // file.
                intent.putExtra("com.jalvevel.newalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.jalvevel.newalbum.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.jalvevel.newalbum.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                // The downloader is always sent false; the overwrite argument only decides whether
                // the cached-file shortcut above is skipped.
                intent.putExtra("com.jalvevel.newalbum.extra.OVERWRITE",
                        false);

                ArrayList<String> unacceptable = new ArrayList<>();
                // Server probably returned error message with this mime type
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.jalvevel.newalbum.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                // Start downloader. Only a started download raises activeDownloads, so that its
                // completion can bring the count back to zero.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added after startService; the downloader's broadcasts are handled later on this
                // same main thread, so the URL is already pending when they arrive.
                addPendingUrl(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no cache, as after onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    // Full path of a cached file from the file name kept in its CacheItem
    public final String getFilePath(String fileName) {
        // With no cache the parent is empty, and java.io.File then resolves the name against the
        // system default directory, "/" on Android.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Skips a null or empty name and a name already loading; it does not check savingFilename, so
     * a load can run during a save.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0
                && !filename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.jalvevel.newalbum.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(loaderIntent);

            // A held-back load of the same name is dropped, since it is starting now.
            if(filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Reports a finished deletion, with the key as FROM_URI and the deleted path as TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", key);
        intent.putExtra("com.jalvevel.newalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean flag) {
        AudioCacheMap map;
        if((map = cache) != null)
            map.setFlag(key, flag);
    }

    /**
     * Sends an error with an empty FILE and no message, used when no specific message is known.
     */
    final void broadcastError() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass a cache key as filename, so FILE carries that key.
     */
    final void broadcastErrorFor(String filename, String error) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.jalvevel.newalbum.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * true means a deletion was started or the entry was reset, not that the file is already gone;
     * false means no map, no key, no storage or no cached entry, and a cached key with an empty
     * path returns true without any change.
     */
    public final boolean deleteItem(String key) {
        boolean result = true;
        AudioCacheMap map = cache;
        if (map == null || key == null || key.length() <= 0 || !StorageUtils.isAvailable()
                || !map.isCached(key)) {
            result = false; // Nothing to delete
        } else {
            // Get path for deletion
            String path = map.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) { // Deleted
                                // Runs later on completion and updates the map the file was deleted
                                // from, even after a switch or once the service is destroyed.
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else { // Unable to delete
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })
                            .execute(path);
                } else {
                    // Only update the cache entry, there is no file to delete
                    map.setFlag(key, false);
                    // With no file on disk the entry is reset at once, without a DELETED
                    // broadcast.
                    map.setStatus(key, CacheItem.CacheState.READY);
                }
            }
        }

        return result;
    }

    /**
     * With no cache, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * false when there is no cache.
     */
    public final boolean isItemDownloaded(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    /**
     * false when there is no cache.
     */
    public final boolean isItemCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * Returns "" when there is no cache.
     */
    public final String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * Reverse lookup from a local path to its key; "" when there is no cache.
     */
    public final String getItemKey(String path) {
        return cache != null ? cache.getKey(path) : "";
    }

    /**
     * Sent after a normal load has switched the cache and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; FILENAME tells listeners which file was
     * concerned.
     */
    final void broadcastCancelled(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.jalvevel.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvevel.newalbum.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients reach
        // the CacheServiceApi methods.
        return new ServiceBinder<>(this);
    }


    // Creates the notification channel and registers the receivers for the helper services' broadcasts
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since the receiver registrations below and every broadcast helper depend on
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8; the id matches the one used by
        // getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map; this replaces a null map or the shared
        // AudioCacheMap.EMPTY with a fresh one.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // The initial map reports status changes only from this point on.
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only if its field is still null, so registration happens
        // once per service instance.
        if(fileDownloaderReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.jalvevel.newalbum.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.jalvevel.newalbum.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.jalvevel.newalbum.FileDownloader.broadcast.ERROR");

            f.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcast.registerReceiver(fileDownloaderReceiver, f);
            }
        }

        if(saverReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.jalvevel.newalbum.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.jalvevel.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.jalvevel.newalbum.AudioCacheSaver.broadcast.ERROR");

            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, f);
                // No save can be in flight for a newly created service, so the saving name starts
                // empty.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.jalvevel.newalbum.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.jalvevel.newalbum.AudioCacheLoader.broadcast.ERROR");

            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, f);
                // Likewise the loading name starts empty.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.jalvevel.newalbum.AudioCacheUpdater.broadcast.ERROR");

            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, f);
            }
        }
    }

    /**
     * Receivers are unregistered first, so outcomes of any save started below are no longer
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if(fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name lets saveIfChanged below start a save even if one for the
            // same file was in flight.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the cache reference is dropped; startSaver registers the map, so the saver
        // can still find it by name afterwards.
        saveIfChanged();

        // Detach listeners
        if(cache != null) {
            // The map may stay in the registry, so its listeners are cleared to stop it calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Only the default behaviour; nothing is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override public void onTaskRemoved(Intent intent) {
        // Only the default behaviour; removing the task does not stop downloads here.
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null, since equals is called on it for each branch.
        String action = intent.getAction();

        // START only makes sure the service is created and running.
        if (action.equals("com.jalvevel.newalbum.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.jalvevel.newalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent
                    .getBooleanExtra("com.jalvevel.newalbum.extra.ONLY_IF_CHANGED", false);

            // For example with ONLY_IF_CHANGED true and lastChangeTime 500 not after lastSaveTime
            // 900, no save is started; without the flag a save always starts unless one for that
            // name is in flight.
            if(!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.jalvevel.newalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalvevel.newalbum.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Same fallback as SAVE_CACHE; loadFile ignores an empty name or a name that is
            // already loading.
            loadFile(filename);
        }
        else if (action.equals("com.jalvevel.newalbum.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if(action.equals("com.jalvevel.newalbum.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto downloadFile's parameters; its boolean result is not
            // used here.
            downloadFile(
                    intent.getStringExtra("com.jalvevel.newalbum.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jalvevel.newalbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jalvevel.newalbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.jalvevel.newalbum.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.jalvevel.newalbum.AudioCache.action.DELETE")) {
            // Starts deletion of the item whose key is in FROM_URI; the outcome is reported by
            // broadcast.
            deleteItem(intent.getStringExtra("com.jalvevel.newalbum.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until another
        // start request arrives.
        return START_NOT_STICKY;
    }
}
