package com.dortarix.scannercap;

import static com.dortarix.scannercap.Host.app;
import static com.dortarix.scannercap.Host.await;
import static com.dortarix.scannercap.Host.send;
import static com.dortarix.scannercap.Host.written;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.input.IInputManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import device.utils.serial.SerialPort;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
    static final String ACTION = "com.handheld.scannercap.";
    static final String STOP = "00 04 e5 04 00 ff 13 ";
    static final String START = "00 04 e4 04 00 ff 14 ";
    static final String ACK = "04 d0 04 00 ff 28 ";

    final List<Object[]> input = Collections.synchronizedList(new ArrayList<>());
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    ServiceController<ScannerService> controller;

    @Before
    public void create() throws Exception {
        Host.start();
        ShadowServiceManager.addBinderService(Context.INPUT_SERVICE, IInputManager.class, Host.recorder(IInputManager.class, input));
        ShadowInputManagerGlobal.reset();
        prefs.edit().putString("trigger", "F1").commit();
        controller = Robolectric.buildService(ScannerService.class).create();
    }

    @After
    public void destroy() {
        if (!SerialPort.lastOpened().isClosed()) controller.destroy();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    static Intent lastResult() {
        Intent result = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (sent.getAction().equals(ACTION + "SCAN_RESULT")) result = sent;
        }
        return result;
    }

    static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Scans ABC and checks the text typed into the platform's input. */
    void assertTyped(String expected) throws Exception {
        input.clear();
        send('\u00f3', (char) 3, 'A', 'B', 'C');
        assertEquals(ACK, written(6));
        await(() -> Host.typed(input).equals(expected));
        assertEquals(expected, Host.typed(input));
    }

    @Test
    public void a1_bootCompletedStartsService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ScannerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void a2_startNotifiesCopiesSoundsOnceAndWakesModule() throws Exception {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("ScannerCap", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Scan key: F1", text(notification));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        for (String sound : new String[] {"ScanFail", "ScanSuccess", "ScanSuccess2", "ScanSuccess3"}) {
            assertTrue(new File(folder, sound + ".wav").length() > 44);
        }
        assertEquals("content://media/external/audio/media/1", prefs.getString("sound_success", null));
        assertEquals("content://media/external/audio/media/2", prefs.getString("sound_error", null));
        assertEquals("00 04 c6 04 08 ff 2a ", written(0));
        assertEquals("Scanner service is ready", ShadowToast.getTextOfLatestToast());
        controller.destroy();
        prefs.edit().putString("sound_success", "chosen").commit();
        controller = Robolectric.buildService(ScannerService.class).create();
        assertEquals("chosen", prefs.getString("sound_success", null));
        controller.destroy();
        ShadowContentResolver.registerProviderInternal("media", new Host.Media() {
            public Uri insert(Uri uri, ContentValues values) { return null; }
        });
        prefs.edit().clear().commit();
        controller = Robolectric.buildService(ScannerService.class).create();
        assertFalse(prefs.contains("sound_success"));
    }

    @Test
    public void a3_scanStartTimesOut() throws Exception {
        written(0);
        broadcast(action("SCAN_START"));
        assertEquals(STOP + START, written(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(STOP, written(0));
        assertEquals("play " + prefs.getString("sound_error", null), lastLog("playSound"));
        Intent result = lastResult();
        assertNull(result.getStringExtra(ACTION + "extra.DATA"));
        assertNull(result.getStringExtra(ACTION + "extra.TYPE"));
    }

    @Test
    public void a4_scanStopCancelsTimeout() throws Exception {
        broadcast(action("SCAN_START"));
        written(0);
        broadcast(action("SCAN_STOP"));
        assertEquals(STOP, written(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", written(0));
        assertNull(lastResult());
    }

    @Test
    public void a5_sendRawWritesDataAfterWakeByte() throws Exception {
        written(0);
        Intent raw = action("SEND_RAW").putExtra(ACTION + "extra.DATA", new byte[] {1, 2, (byte) 0xfe});
        broadcast(raw);
        assertEquals("00 01 02 fe ", written(0));
        // from a sender without the permission
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).requestedPermissions = null;
        broadcast(raw);
        assertEquals("", written(0));
    }

    @Test
    public void a6_updateSettingsPostsNotificationAgain() {
        prefs.edit().putString("trigger", "Off").commit();
        broadcast(action("UPDATE_SETTINGS"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Scan key: off", text(shadowOf(manager).getNotification(R.string.app_name)));
    }

    @Test
    public void a7_setReturnMethodIsStored() {
        broadcast(action("SET_RETURN_METHOD").putExtra(ACTION + "extra.DATA", 2));
        assertEquals(2, prefs.getInt(ACTION + "SET_RETURN_METHOD", 0));
    }

    @Test
    public void a8_decodedScanIsAckedAndBroadcastWithEvent() throws Exception {
        broadcast(action("SCAN_START").putExtra(ACTION + "extra.EVENT", 1));
        written(0);
        SerialPort.lastOpened().getModuleOutputStream().write(new byte[] {0, 8, (byte) 0xf3, 0, 0});
        Thread.sleep(100);
        SerialPort.lastOpened().getModuleOutputStream().write(new byte[] {3, 'A', 'B', 'C', (byte) 0xfe, 0x3c});
        assertEquals(ACK, written(6));
        assertTrue(await(() -> lastResult() != null));
        assertEquals("ABC", lastResult().getStringExtra(ACTION + "extra.DATA"));
        assertEquals(3, lastResult().getIntExtra(ACTION + "extra.TYPE", 0));
        assertEquals("play " + prefs.getString("sound_success", null), lastLog("playSound"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", written(0));
    }

    @Test
    public void typedScanTakesEachPrefixAndSuffix() throws Exception {
        written(0);
        assertTyped("ABC");
        prefs.edit().putString("prefix", "custom").putString("prefix_custom", "78  79").putString("suffix", "\\n").commit();
        assertTyped("xyABC\n");
        prefs.edit().putString("prefix", "space").putString("suffix", "\\t").commit();
        assertTyped(" ABC\t");
        prefs.edit().putString("prefix", "-").putString("suffix", "custom").putString("suffix_custom", "2e").commit();
        assertTyped("ABC.");
    }

    @Test
    public void a9_ackAndNakAreLogged() throws Exception {
        send('\u00d0');
        assertTrue(await(() -> "Received ACK from module".equals(lastLog("SerialPort"))));
        send('\u00d1', (char) 2);
        assertTrue(await(() -> "Received NAK from module with error code 2".equals(lastLog("SerialPort"))));
    }

    @Test
    public void a10_otherPacketIsBroadcastLocallyByOpcodeName() throws Exception {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, new IntentFilter(ACTION + "raw.EVENT"));
        send('\u00f6', (char) 1);
        assertTrue(await(() -> !received.isEmpty()));
        assertEquals("\u0005\u00f6\u0000\u0000\u0001\u00ff\u0004", received.get(0).getCharSequenceExtra(ACTION + "extra.DATA").toString());
    }

    @Test
    public void a11_bindingGivesTheRunningService() {
        ScannerService service = controller.get();
        assertSame(service, ((ScannerService.LocalBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void a12_destroyClosesLineAndUnregisters() {
        controller.destroy();
        assertTrue(SerialPort.lastOpened().isClosed());
        assertTrue(shadowOf(app()).getReceiversForIntent(action("SCAN_START")).isEmpty());
    }

    @Test
    public void a13_settingsScreenEditsPreferencesAndUpdatesService() {
        PreferenceActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : "trigger prefix prefix_custom suffix suffix_custom sound_success sound_error".split(" ")) {
            assertEquals(key, activity.findPreference(key).getKey());
        }
        ((ListPreference) activity.findPreference("trigger")).setValue("F2");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Scan key: F2", text(shadowOf(manager).getNotification(R.string.app_name)));
    }
}
