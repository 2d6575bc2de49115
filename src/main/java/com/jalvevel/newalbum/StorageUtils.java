package com.jalvevel.newalbum;

import android.os.Environment;

/**
 * Checks for the shared storage that downloads are written to.
 */
public class StorageUtils {

    // Downloads need writable external storage
    public static boolean isAvailable() {
        // Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) reports
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Queued items are not downloaded on their own: the app has no setting that turns this on
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
