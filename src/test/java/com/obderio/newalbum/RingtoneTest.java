/*
 * checks that a track chosen from the context menu becomes the alarm, notification or ringtone
 * sound. setUp puts a fake media store in place, mounts external storage, grants storage writes,
 * launches the screen and collects the set-ringtone service's success and error broadcasts. A menu
 * item's group picks the sound type and its id the track index: in these tests 3 is alarm, 2
 * notification and 1 ringtone. The copy and insert happen in the background, so awaitBroadcasts
 * polls through Host.runUntil, and assertSet compares the copied file with the asset and the
 * default URI with the last inserted row.
 */
package com.obderio.newalbum;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    // the media store's part: keeps what is inserted
    static class Media extends ContentProvider {
        /**
         * every accepted insert in order; the last one is the most recent sound set.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * when true, insert returns null, as a media store that rejects the entry.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) {
                return null;
            }
            rows.add(values);
            // the new row's id is the row count, so ids run 1, 2, 3 in insert order.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Host host = new Host();
    private final Media media = new Media();
    private final List<String> broadcasts = new ArrayList<String>();
    private Audio602499 activity;

    @Before
    public void setUp() {
        // MediaStore URIs use the authority "media", so inserts under
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI land in this provider.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch();
        // both actions plus the DEFAULT category, so the service's broadcasts match.
        IntentFilter filter = new IntentFilter("com.obderio.newalbum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.obderio.newalbum.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    // Settings.System.canWrite answers from the app op
    private void canWrite(int mode) {
        // MODE_ERRORED makes canWrite false and MODE_ALLOWED makes it true.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        // the group id picks which kind of sound is set.
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void awaitBroadcasts(final int count) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // an exact count, so a wait for one broadcast is not met early by later ones.
                return broadcasts.size() == count;
            }
        });
    }

    // the copy is the asset, its media store entry is the default of the type
    private void assertSet(String folder, String asset, int type, String flag) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        InputStream in = host.app.getAssets().open(asset);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // the last row is the one inserted for this choice.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        // the default must be the external audio URI with the id that insert returned for that
        // row, which is the row count.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void choosingAlarmOrNotificationSoundMakesTheTrackTheDefault() throws Exception {
        // group 3 with track 0 sets track1.wav as the alarm sound.
        choose(3, 0);
        awaitBroadcasts(1);
        assertSet(Environment.DIRECTORY_ALARMS, "track1.wav", RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM);

        // group 2 with track 1 sets track2.wav as the notification sound; it is the second row, so
        // its id is 2.
        choose(2, 1);
        awaitBroadcasts(2);
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertEquals(Arrays.asList("com.obderio.newalbum.SetRingtoneService.RINGTONE_SET",
                "com.obderio.newalbum.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheDialogAsksFirstThenTheSoundIsSet() throws Exception {
        // without write-settings access the screen must ask before doing anything.
        canWrite(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // running the queue before the user answers starts no job and sends no broadcast.
        host.run();
        assertTrue(broadcasts.isEmpty());

        // the positive button opens the system's write-settings screen for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // access is granted before the result arrives, so the screen's result handler finds
        // canWrite true and goes on to set the sound.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        awaitBroadcasts(1);
        assertSet(Environment.DIRECTORY_ALARMS, "track1.wav", RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsAndFailuresSetNothing() throws Exception {
        // no external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // the refusal is a toast shown at once, before any job starts.
        choose(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        host.run();
        // nothing was copied into the alarms folder.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length);

        // a ringtone without telephony
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // group 1 asks for a ringtone, which the screen refuses on a device without telephony.
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        host.run();
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list().length);
        // neither refusal reached the service, so no broadcast came.
        assertTrue(broadcasts.isEmpty());

        // the media store refuses the entry
        media.refuse = true;
        // the file is copied but the insert returns null, so the service broadcasts ERROR and the
        // notification default stays unset.
        choose(2, 0);
        awaitBroadcasts(1);
        assertEquals("com.obderio.newalbum.SetRingtoneService.ERROR", broadcasts.get(0));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
