/*
 * Drives Audio563285's track menu under Robolectric to check how a track becomes the ringtone,
 * notification sound or alarm sound. setUp writes a three-track playlist, subscribes to the
 * RINGTONE_SET and ERROR replies and then opens the activity. Each test picks a menu entry with
 * select and answers the permission steps by hand: the write-settings app op through
 * allowWriteSettings, and storage through the shadow application plus an explicit
 * onRequestPermissionsResult. Replies are then consumed one at a time with awaitReply, and the
 * activity's private request state is read by reflection through field.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.provider.MediaStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

/** Setting a track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Shared by both reply actions and by the RINGTONE_URI extra that carries the set sound's URI.
     */
    private static final String PREFIX = "com.brabevik.djkhaled2020.SetRingtoneService.";

    private final Host host = new Host();
    private List<Intent> received;
    private Audio563285 activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 1 is typed LIVE_STREAM, which the second test expects to be refused, and track 2
        // names none.mp3, whose copy the last test expects to fail.
        Playlist playlist = new Playlist.Expander(Audio563285.class.getName(), "Audio563285")
                .expand(new String[] { "tone_a.mp3", "http://127.0.0.1:1/live", "none.mp3" }, new String[] { "Tone A", "Live", "Absent" },
                        new String[] { "", "", "" }, new String[] { "ASSET", "LIVE_STREAM", "ASSET" }).build();
        playlist.timestamp = System.currentTimeMillis();
        // The playlist is written before host.open() below, so the opened activity lists these
        // three tracks, and every selection by position relies on this order.
        new Playlist.Loader(playlist).write(host.app, "Audio563285_playlist.json");
        // received collects both RINGTONE_SET and ERROR intents in one list, so a test tells
        // success from failure by the action.
        received = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        activity = host.open();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets OP_WRITE_SETTINGS for this app's uid and package to MODE_ALLOWED or MODE_ERRORED,
        // which the flow treats as the write-settings grant, separate from the runtime storage
        // permission.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int position) {
        // The item id carries the track position and the group the kind of sound: in the first
        // test group 1 ends in Ringtones/, 2 in Notifications/ and 3 in Alarms/.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private Intent awaitReply() {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        // Removes the head, so each call consumes one reply and the next call waits for a new one.
        return received.remove(0);
    }

    @Test
    public void aTrackBecomesTheDefaultSoundOnceBothPermissionsAreGranted() throws Exception {
        // With write-settings denied, choosing ringtone shows a dialog, and its positive button
        // starts ACTION_MANAGE_WRITE_SETTINGS for a result under request code 50.
        allowWriteSettings(false);
        select(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // The activity result is fed by hand after granting the op, and the activity then asks for
        // storage, whose grant arrives under request code 1.
        activity.onActivityResult(50, 0, null);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent set = awaitReply();
        assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
        // The reply's URI must equal the one the system now returns as the default ringtone.
        assertEquals(Uri.parse(set.getStringExtra(PREFIX + "RINGTONE_URI")),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtones/", relativePath(set));

        // With both permissions, the notification and alarm sounds are set at once.
        select(2, 0);
        assertEquals("Notifications/", relativePath(awaitReply()));
        select(3, 0);
        Intent alarm = awaitReply();
        assertEquals("Alarms/", relativePath(alarm));
        assertEquals(Uri.parse(alarm.getStringExtra(PREFIX + "RINGTONE_URI")),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Group 2 was chosen above, and a non-null default shows that the notification sound
        // reached RingtoneManager, not just the reply.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The folder that the media store keeps the set sound in, once its bytes are all there. */
    private String relativePath(Intent set) throws Exception {
        Uri uri = Uri.parse(set.getStringExtra(PREFIX + "RINGTONE_URI"));
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // All sounds in these tests come from track 0, so the copy's byte count is compared
            // with tone_a.mp3 on disk; any other track would need a different file here.
            assertEquals(Files.size(Paths.get("src/main/assets/Audio563285/tone_a.mp3")), readAll(in));
        }
        // Only RELATIVE_PATH is projected, so column 0 is that folder, given with a trailing slash
        // as in Ringtones/.
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static long readAll(java.io.InputStream in) throws Exception {
        long total = 0;
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop; total is then the copy's
        // length in bytes.
        while ((n = in.read(buffer)) > 0) {
            total += n;
        }
        return total;
    }

    @Test
    public void streamsMissingStorageAndRefusalsEndTheRequest() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Track 1 is the live stream, which is refused with a toast and sends no reply.
        select(2, 1);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the alarm copy of track 0 with a toast, and the assertion
        // below checks that neither refusal sent a reply.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());

        allowWriteSettings(false);
        select(1, 0);
        // Cancelling the explanation dialog leaves pendingRequestCode at -1, and the negative
        // button below leaves pendingTrackIndex at -1.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertEquals(-1, field("pendingRequestCode"));
        select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(-1, field("pendingTrackIndex"));

        allowWriteSettings(true);
        // Write-settings is allowed but storage is denied, so selecting the notification sound
        // keeps a storage request open under code 2 until the denial returns it to -1 without any
        // reply.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 0);
        assertEquals(2, field("pendingRequestCode"));
        activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(-1, field("pendingRequestCode"));
        assertTrue(received.isEmpty());
    }

    private int field(String name) throws Exception {
        // Reads a private int field of the activity by reflection; a misspelt name throws
        // NoSuchFieldException and fails the test.
        java.lang.reflect.Field field = Audio563285.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(activity);
    }

    @Test
    public void withoutTelephonyNoRingtoneIsOffered() {
        // Builds the menu directly for track 0: the default phone type gives four entries, and
        // PHONE_TYPE_NONE drops one, leaving the notification sound at index 1 in group 2.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackMenu(menu, 0);
        assertNotNull(menu.findItem(0));
        assertEquals(4, menu.size());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackMenu(menu, 0);
        assertEquals(3, menu.size());
        assertEquals("Set as notification sound", menu.getItem(1).getTitle().toString());
        assertEquals(2, menu.getItem(1).getGroupId());
    }

    @Test
    public void aCopyThatFailsIsAnError() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Track 2's copy fails, so an ERROR reply comes and the default notification sound stays
        // null.
        select(2, 2);
        Intent error = awaitReply();
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
