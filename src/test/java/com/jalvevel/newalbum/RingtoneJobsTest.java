/*
 * Exercises the context-menu actions for setting a row's track as ringtone, notification or alarm
 * sound, and for sharing. setUp starts the screen with one local row and one live row through
 * InfoJobsTest's helpers. select is called with the menu group and row 0 for the local tone or row
 * 1 for the live stream. Before starting SetRingtoneService, the activity checks the track's kind,
 * external storage, phone type, write-settings access and storage permission. The test runs the
 * started service's onHandleIntent by hand and checks the result through RingtoneManager and the
 * media columns.
 */
package com.jalvevel.newalbum;

import static com.jalvevel.newalbum.InfoJobsTest.item;
import static com.jalvevel.newalbum.InfoJobsTest.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Ringtone, notification and alarm (context-menu groups 1-3) and share (group 4). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio618265 activity;

    @Before
    public void setUp() throws Exception {
        // Row 0 is a local asset file and row 1 a live stream URL, which the refusal test needs.
        activity = InfoJobsTest.start(item("Tone", "A tone", "track_1.wav", "local"),
                item("Radio", "A stream", "http://live.invalid/stream", "live")).get();
    }

    @Test
    public void eachTypeOnALocalTrackBecomesTheSystemDefault() throws Exception {
        // Granted, so the requests are not held back waiting for storage permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three parallel arrays indexed by i: the ringtone type, the folder its copy must land in
        // and the media flag column it must set.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            // Group i + 1 maps to types[i]: group 1 ringtone, 2 notification, 3 alarm.
            select(activity, i + 1, 0);
            Intent intent = Host.nextStarted(SetRingtoneService.class, null);
            // The started intent is run by hand, so the copy exists before the checks that follow.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The new default URI must point to a media row whose DATA is the copied file's path.
            try (Cursor row = app.getContentResolver().query(uri, new String[] { AudioColumns.DATA, flags[i] },
                    null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(folders[i], copy.getParentFile().getName());
                // The copy has the full length of the asset, and its parent folder matches the
                // type.
                assertEquals(app.getAssets().open("track_1.wav").readAllBytes().length, copy.length());
                assertEquals(1, row.getInt(1));
            }
        }
    }

    private static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The live stream row is refused, with the toast naming the notification sound.
        select(activity, 2, 1);
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 3, 0);
        assertToast(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
        // Mounted again so the next check reaches the phone-type test instead of the storage one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone cannot take a ringtone; this is checked with group 1 on the local
        // row.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));
        // None of the three refused requests started the service.
        assertNull(Host.nextStarted(SetRingtoneService.class, null));
    }

    private void setWriteSettings(int mode) {
        // Sets this app's write-settings app-op, which the activity checks before any set request.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void writeSettingsScreenAndPermissionAnswersGoOnWithTheRequest() {
        // Errored, so the request stops at a confirmation dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(activity, 1, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for result code 50, which the result delivered below
        // answers.
        assertEquals(50, settings.requestCode);

        // Granted there: the same request goes on to ask for storage (code 1).
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the app-op now allowed, the returned result resumes the same request, which asks
        // for storage permission with code 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        Intent request = Host.nextStarted(SetRingtoneService.class, null);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                request.getIntExtra("com.jalvevel.newalbum.SetRingtoneService.RINGTONE_TYPE", 0));

        // A refusal clears the pending request, so a late answer finds no track.
        select(activity, 3, 0);
        // The permission request code matches the menu group, here 3 for the alarm.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
        // After the denial for 3, an answer for code 2 finds no pending track, so it shows the
        // error toast and starts nothing.
        activity.onRequestPermissionsResult(2, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        assertToast(app.getString(R.string.error_could_not_get_selected_item));
        assertNull(Host.nextStarted(SetRingtoneService.class, null));
    }

    @Test
    public void shareSendsTheTracksNowPlayingText() {
        select(activity, 4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Group 4 on row 0 sends ACTION_SEND whose text is the listening-to string formatted with
        // the row's title.
        assertEquals(app.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
