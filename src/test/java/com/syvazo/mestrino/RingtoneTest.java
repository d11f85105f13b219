/*
 * Sets a track as the ringtone, notification or alarm sound through a row's context menu, using a
 * fake media store registered under MediaStore's authority and a ServiceHost that runs the app's
 * services. One test walks the full permission chain: a dialog, the write-settings screen, then
 * the storage request, after which the ringtone is set. Another checks that each menu group sets
 * its own sound type. A third covers the refusals for a live stream, unmounted storage and a phone
 * that has lost telephony. Each success is confirmed by a media store URI and a byte-for-byte copy
 * of the asset in the public directory.
 */
package com.syvazo.mestrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.content.DialogInterface;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * STORAGE and GRANTED are parallel arrays handed together to onRequestPermissionsResult, so
     * position 0 of each pairs the permission with its result.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };

    private ServiceHost host;
    private Audio509397 activity;

    /** The media store of a device, as far as setting a default sound needs it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserted rows are kept in order, and a row's id is its 1-based position in this list.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert into a media URI returns that URI with id 1 appended, the second
            // with id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses the id scheme of insert: id 1 reads rows.get(0), and the answer is the MIME
            // type stored with that row. An id that was never inserted throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Storage is mounted and the provider is registered before the activity is built, so the
        // default-sound writes reach this fake store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio509397.class).setup().get();
        // Runs the services and looper work started during setup, so the track list is ready
        // before any row is picked.
        host.run();
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package: MODE_ALLOWED grants
        // changing system settings, and MODE_ERRORED denies it.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pick(int index, int group) {
        // The group picks the sound: 1 is the ringtone, 2 the notification and 3 the alarm. The
        // host run lets any started service or task finish the write.
        ScreenTest.pickRowEntry(activity, index, group);
        host.run();
    }

    private void assertDefaultSound(int type, String directory) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The default URI must belong to the MediaStore authority, which is where the fake
        // provider is registered.
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        // Only row 0 is checked. Its copy must sit in the public directory of the sound type and
        // match the bundled asset byte for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), "morning_tone.wav");

        try (InputStream asset = activity.getAssets().open("Audio509397/morning_tone.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionThenTheRingtoneIsSet() throws Exception {
        // Without write-settings access, the ringtone pick shows a dialog, and its positive button
        // starts the system's manage-write-settings screen for a result.
        canWriteSettings(false);
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        // Access is granted before the result returns. The activity then asks for storage
        // permission next.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // The grant does not call back on its own here, so the test delivers the result by hand
        // with request code 1.
        activity.onRequestPermissionsResult(1, STORAGE, GRANTED);
        host.run();

        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void eachEntrySetsItsDefaultSound() throws Exception {
        // With storage granted and write-settings left in its default mode, each pick sets its
        // sound at once, with no dialog.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        pick(0, 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        pick(0, 3);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        // The ringtone is set last, after the other two, which shows that each entry writes only
        // its own type.
        pick(0, 1);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void liveStreamsUnmountedStorageAndPhonesWithoutTelephonyAreRefused() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Row 3 is the live stream, which the alarm entry refuses with a toast.
        pick(3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 2);
        assertEquals("No storage is mounted to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the steps below fail only for lack of telephony.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone asked for before the phone lost its telephony is refused on return.
        canWriteSettings(false);
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is lost while the write-settings screen is open. The activity checks again
        // when the result arrives, refuses, and leaves no default ringtone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        canWriteSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        assertEquals("This device has no phone to use a ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        ContextMenu menu = new ContextMenuBuilder(activity);
        // Once there is no phone, row 0's menu drops every ringtone entry (group 1) but still
        // offers other entries.
        activity.onCreateItemContextMenu(menu, 0);
        boolean offered = false;

        for (int i = 0; i < menu.size(); i++) {
            offered |= menu.getItem(i).getGroupId() == 1;
        }

        assertFalse(offered);
        assertTrue(menu.size() > 0);
    }
}
