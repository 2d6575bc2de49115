package com.jalvevel.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track into the public Ringtones, Notifications or Alarms folder,
 * registers the copy with MediaStore as that kind of sound, makes it the default for the type and
 * reports RINGTONE_SET, or ERROR with a message, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String RINGTONE_SET = "com.jalvevel.newalbum.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.jalvevel.newalbum.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    // Runs on the service's worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can restart the service with a null intent. No broadcast is sent then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.jalvevel.newalbum.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.jalvevel.newalbum.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.jalvevel.newalbum.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Any failure, including a missing item or an unreachable track, becomes an ERROR
        // broadcast with the exception text.
        try {
            InputStream in = openTrack(item, folder);
            try {
                // The default changes only after copy has written the whole track and returned the
                // new entry's URI.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, in, type));
            } finally {
                // The input is closed whether the copy succeeds or fails. copy closes the output
                // itself.
                in.close();
            }
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            result.putExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE", e.toString());
        }
        // Each handled intent sends exactly one broadcast, either RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A local track is an asset under the playlist folder (the asset root when the folder is
     * empty); a remote one is fetched from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            // For example, folder "album" and url "t1.mp3" open the asset "album/t1.mp3".
            return getAssets().open(folder == null || folder.length() == 0
                    ? item.url : folder + "/" + item.url);
        }
        URLConnection connection = new URL(item.url).openConnection();
        // 15 s to connect and 15 s per read. Intents run one at a time, so a stalled server would
        // otherwise hold up later requests.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * Copies the track into the type's public folder as a MediaStore entry for that kind of sound,
     * and returns the entry's content URI.
     */
    private Uri copy(AudioItem item, InputStream in, int type) throws IOException {
        // Any type that is neither alarm nor notification goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, for example "t1.mp3" for ".../t1.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        // A track with no title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marked as a ringtone-type sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 MediaStore places the file in the folder itself and opens it for us.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The folder has to exist before the FileOutputStream below opens a file in it.
            dir.mkdirs();
            // Before Android 10, DATA tells MediaStore where the file will be, and the bytes are
            // written straight to that path.
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Nothing has been written yet when the insert fails.
        if (uri == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        OutputStream out = scoped ? getContentResolver().openOutputStream(uri)
                : new FileOutputStream(values.getAsString(MediaStore.MediaColumns.DATA));
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
