/*
 * Tests the context menu entries that make a track the ringtone, the notification sound or the
 * alarm sound on the audio screen. setUp marks external storage as mounted, opens the screen and
 * gives the device a GSM phone. Each test then changes only the condition it checks: the
 * write-settings app op, the storage permission, the storage state or the phone type. choose fires
 * a context item whose item id is the row and whose group id is the kind of sound.
 * nextRingtoneRequest looks past other started services for a request sent to SetRingtoneService,
 * returning null if there is none.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Host host;
    private Audio366392 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        screen = host.openAudioScreen(null).get();
        // A GSM phone type lets the ringtone choice be offered. The refusal test switches it to
        // none.
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /** Picks a row's context menu entry of that group, as a tap on it would. */
    private void choose(int row, int group) {
        // The item id carries the row and the group id carries the sound kind: 1 for ringtone, 2
        // for notification and 3 for alarm, as the choices table maps them.
        RoboMenuItem entry = new RoboMenuItem(row);
        entry.setGroupId(group);
        screen.onContextItemSelected(entry);
        // Idling the main looper runs the work the selection posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the system's write-settings page has granted this app the right. */
    private void setCanWriteSettings(boolean allowed) {
        // The right to write settings is read through AppOpsManager, so the test sets that op's
        // mode for this uid and package to allowed or errored.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent nextRingtoneRequest() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        // Pops started services until it finds one for SetRingtoneService. Services started for
        // other classes are taken off the queue on the way.
        while (intent != null && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(host.app).getNextStartedService();
        }
        return intent;
    }

    @Test
    public void withBothPermissionsATrackBecomesTheDefaultOfEachType() {
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        List<Intent> seen = host.record(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        // Each pair is a menu group and the RingtoneManager type it should set. The group number
        // also equals the number of broadcasts expected so far, because each choice adds one.
        int[][] choices = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] choice : choices) {
            choose(0, choice[0]);
            final int count = choice[0];
            assertTrue(host.runUntil(() -> seen.size() == count));
            assertEquals("RINGTONE_SET", Host.actionsOf(seen).get(count - 1));
            // The default for that type must point to a non-empty file named after the first row's
            // track, track_01.wav.
            String sound = RingtoneManager.getActualDefaultRingtoneUri(screen, choice[1]).getPath();
            assertTrue(sound, sound.endsWith("track_01.wav") && new File(sound).length() > 0);
        }
        // The alarm copy is stored under a path containing Alarms.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM).getPath().contains("Alarms"));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsPage() {
        setCanWriteSettings(false);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Without write-settings, choosing the notification sound shows a dialog. Its positive
        // button opens the system write-settings page for a result, with request code 50.
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Coming back cancelled, with the right still missing, sends no ringtone request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextRingtoneRequest());

        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = shadowOf(screen).getNextStartedActivityForResult();
        // Granting the right before the result arrives makes the screen send the pending request
        // with the notification type, 2.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent request = nextRingtoneRequest();
        assertNotNull(request);
        assertEquals(2, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // Declining the dialog with its negative button leaves nothing pending, so even a later OK
        // result with the right granted sends nothing.
        setCanWriteSettings(false);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void streamsNoStorageAndNoTelephonyAreRefused() {
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 2 is a live stream, which is refused with a toast.
        choose(2, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification choice is refused before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone, the ringtone choice is refused, and row 0's context menu no longer offers
        // group 1.
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(0, 1);
        assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(PlaybackTest.contextItem(screen, 0, 1));
        // None of the three refusals reached SetRingtoneService.
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        setCanWriteSettings(true);
        // Without the storage permission, the alarm choice asks for it and uses the sound group,
        // 3, as request code. Answering with -1, a denial, sends no request.
        choose(0, 3);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{-1});
        assertNull(nextRingtoneRequest());
    }
}
