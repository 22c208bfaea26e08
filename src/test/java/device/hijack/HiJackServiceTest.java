/*
 * Tests HiJackService through its binder proxy, against a framework context whose resources return
 * a fixed list of hijackable key rows. Before each test it registers a keypad, writes a key layout
 * mapping scan codes 59 and 60 to F1 and F2, and deletes any stored kcm file. It then constructs
 * the service and runs its worker looper for 500 ms, so startup work is done before the first
 * call. The tests cover the table filled from the layout, parsing of the key array, flagged add,
 * change and delete, key conversion and app launch, key character map replacement and removal, and
 * the test-mode setting.
 */
package device.hijack;

import static com.dortarix.scannercap.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.provider.Settings;

import com.dortarix.scannercap.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class HiJackServiceTest {
    static final String DEVICE = "hijack-test-keypad";
    /**
     * The rows are colon-separated, and h2 reads the first five fields as label, default symbol,
     * default key code, define symbol and define key code. In the F1 row the define fields are
     * empty and h2 expects the default ones in their place. h2 expects three keys from these four
     * rows, so the two-field "bad" row is not among them.
     */
    static final String[] KEYS = {"F1:KEYCODE_F1:131:::0", "F2:KEYCODE_F2:132:KEYCODE_F12:142:1", "F9:KEYCODE_F9:139:::0", "bad:KEYCODE_F3"};
    /**
     * A replacement kcm for DEVICE is copied here: h6 reads it and h7 checks that it is deleted.
     */
    static final File STORED = new File("/data/system/devices/keychars/" + DEVICE + ".kcm");

    /** The framework, whose resources hold the hijackable keys. */
    final Context framework = new ContextWrapper(app()) {
        // These Resources share the app's assets, metrics and configuration and differ only in
        // getStringArray.
        final Resources resources = new Resources(app().getAssets(), app().getResources().getDisplayMetrics(),
                app().getResources().getConfiguration()) {
            public String[] getStringArray(int id) {
                // Only this one id returns KEYS; every other id falls through to the app's
                // resources.
                return id == 17236026 ? KEYS : super.getStringArray(id);
            }
        };

        public Resources getResources() {
            return resources;
        }
    };
    /**
     * The object itself is kept so h8 can reach its mThread.
     */
    HiJackService service;
    /**
     * This is the binder proxy, so HiJackData and HijackingKeys are parceled in both directions on
     * each call; h9 relies on that.
     */
    IHiJackService hijack;

    @Before
    public void start() throws Exception {
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(ShadowInputDevice.makeInputDeviceNamed(DEVICE));
        new File("/system/usr/keylayout").mkdirs();
        // Only scan codes 59 and 60 are mapped, which is why h1 expects table rows for F1 and F2
        // but none for F9.
        Files.writeString(new File("/system/usr/keylayout/" + DEVICE + ".kl").toPath(), "key 59 F1\nkey 60 F2\n");
        STORED.getParentFile().mkdirs();
        // Removing any copy left by an earlier test lets h5 and h7 start with no replacement.
        STORED.delete();
        service = started();
        ShadowServiceManager.addBinderService("HiJackService", IHiJackService.class, service);
        hijack = IHiJackService.Stub.asInterface(Host.remote("HiJackService"));
    }

    /**
     * Each call builds a new service on the same files. h1 uses a second one to check that it
     * loads the stored table instead of adding to it.
     */
    HiJackService started() {
        HiJackService started = new HiJackService(framework);
        // Work the constructor posts to mThread runs only when its looper is advanced, so every
        // call waits until after this.
        shadowOf(started.mThread.getLooper()).idleFor(Duration.ofMillis(500));
        return started;
    }

    /**
     * The key code fills both the default and define codes. Labels and symbols are derived from
     * key and convert, so text() exposes each field distinctly.
     */
    static HiJackData row(int flag, long id, int key, int convert, String activity) {
        HiJackData data = new HiJackData();
        data.setFlag(flag);
        data.setID(id);
        data.setLabel("L" + key);
        data.setDefaultKeyCode(key);
        data.setDefaultSymbol("S" + key);
        data.setDefineKeyCode(key);
        data.setDefineSymbol("D" + key);
        data.setConvertKeyCode(convert);
        data.setConvertSymbol("C" + convert);
        data.setActivityNameOfExecuteApp(activity);
        // A package is set only with an activity, giving the component
        // "com.example/com.example.Scan" that h4 expects.
        data.setPackageNameOfExecuteApp(activity.isEmpty() ? "" : "com.example");
        return data;
    }

    /**
     * Joins ten fields with commas; an empty activity and package show as the trailing ",,".
     */
    static String text(HiJackData d) {
        return String.join(",", "" + d.getID(), d.getLabel(), "" + d.getDefaultKeyCode(), d.getDefaultSymbol(), "" + d.getDefineKeyCode(),
                d.getDefineSymbol(), "" + d.getConvertKeyCode(), d.getConvertSymbol(), d.getActivityNameOfExecuteApp(), d.getPackageNameOfExecuteApp());
    }

    String kcm(String name, String text) throws Exception {
        // Files.writeString returns the Path it wrote, so the result is the new file's path as
        // text.
        return Files.writeString(new File(app().getCacheDir(), name).toPath(), text).toString();
    }

    @Test
    public void h1_startFillsTableFromKeyLayoutThenLoadsIt() throws Exception {
        HiJackData[] rows = hijack.getAllHiJackData();
        assertEquals(2, rows.length);
        // Ids start at 2. Because the F1 row's define fields are empty in KEYS, its define and
        // convert codes equal its default code, 131.
        assertEquals("2,F1,131,KEYCODE_F1,131,KEYCODE_F1,131,KEYCODE_F1,,", text(rows[0]));
        // The F2 row takes 142 and KEYCODE_F12 from KEYS' define fields as both its define and
        // convert values.
        assertEquals("3,F2,132,KEYCODE_F2,142,KEYCODE_F12,142,KEYCODE_F12,,", text(rows[1]));
        assertEquals(142, started().hijackingKey(132, false));
        // After the second start the table still has two rows, so starting again adds no copies.
        assertEquals(2, hijack.getAllHiJackData().length);
    }

    @Test
    public void h2_hijackingKeysAreParsedFromFrameworkArray() throws Exception {
        HijackingKeys[] keys = hijack.getHijackingKeys();
        assertEquals(3, keys.length);
        assertEquals("F1 KEYCODE_F1 131 KEYCODE_F1 131", keys[0].getLabel() + " " + keys[0].getDefaultSymbol() + " "
                + keys[0].getDefaultKeyCode() + " " + keys[0].getDefineSymbol() + " " + keys[0].getDefineKeyCode());
        assertEquals("KEYCODE_F12 142", keys[1].getDefineSymbol() + " " + keys[1].getDefineKeyCode());
    }

    @Test
    public void h3_setAllDataAddsChangesAndDeletesByFlag() throws Exception {
        // Flag 1 adds a row, and the returned count equals the number of rows passed.
        assertEquals(1, hijack.setAllHiJackData(new HiJackData[] {row(1, 0, 140, 141, "")}));
        // Flag 2 changes row 4, the row just added, and flag 3 deletes row 2. That leaves rows 3
        // and 4, with row 4 converting to 150.
        assertEquals(2, hijack.setAllHiJackData(new HiJackData[] {row(2, 4, 140, 150, ""), row(3, 2, 131, 131, "")}));
        HiJackData[] rows = hijack.getAllHiJackData();
        assertEquals(2, rows.length);
        assertEquals(150, rows[1].getConvertKeyCode());
    }

    @Test
    public void h4_hijackingKeyConvertsLaunchesOrPassesWithCache() throws Exception {
        // Key code 0 is answered with -1.
        assertEquals(-1, hijack.hijackingKey(0, true));
        assertEquals(142, hijack.hijackingKey(132, false));
        // The F1 row converts 131 to itself, and that case returns -1 like the unmapped key 50.
        assertEquals(-1, hijack.hijackingKey(131, false));
        assertEquals(-1, hijack.hijackingKey(50, false));
        hijack.setAllHiJackData(new HiJackData[] {row(2, 2, 131, 131, "com.example.Scan")});
        // A row with an activity makes the key return 0 and start that activity with ACTION_RUN.
        assertEquals(0, hijack.hijackingKey(131, false));
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.example/com.example.Scan", launched.getComponent().flattenToString());
        assertEquals(Intent.ACTION_RUN, launched.getAction());
        // With the second argument true, the key still returns 0 but starts no second activity.
        assertEquals(0, hijack.hijackingKey(131, true));
        assertNull(shadowOf(app()).getNextStartedActivity());
        hijack.setAllHiJackData(new HiJackData[] {row(2, 2, 131, 77, "")});
        // After the row changes, the call with true returns the new code 77, so the change reaches
        // it.
        assertEquals(77, hijack.hijackingKey(131, true));
    }

    @Test
    public void h5_currentKcmFileIsTheDevicesOwnWithoutReplacement() throws Exception {
        assertEquals(DEVICE + ".kcm", hijack.getCurrentKCMapFile());
    }

    @Test
    public void h6_changeKcmFileValidatesCopiesAndRecords() throws Exception {
        // The valid text exercises a comment, the type line, a map line, and a key block. The
        // block holds a label, a shared base/capslock value, an escaped character, a fallback and
        // none.
        String valid = "# keypad\ntype ALPHA\nmap key 59 F1\nkey A {\n    label: 'A'\n    base, capslock: 'a'\n"
                + "    shift+alt: '\\u00e0'\n    ctrl: fallback ESCAPE\n    fn: none\n}\n";
        assertEquals(0, hijack.changeKCMapFile(kcm("custom.kcm", valid)));
        assertEquals(valid, Files.readString(STORED.toPath()));
        // Rejected inputs: a key before any type, a repeated type, an unclosed block, an unknown
        // property, a bad value and an unknown type. Each returns -22.
        for (String invalid : new String[] {"key A {\n}\n", "type FULL\ntype FULL\n", "type FULL\nkey A {\n",
                "type FULL\nkey A {\n  side: 'a'\n}\n", "type FULL\nkey A {\n  base: maybe\n}\n", "type ROUND\n"}) {
            assertEquals(invalid, -22, hijack.changeKCMapFile(kcm("bad.kcm", invalid)));
        }
        // A missing source file returns -2 instead.
        assertEquals(-2, hijack.changeKCMapFile("/nonexistent/missing.kcm"));
        // After the rejected attempts the name is still custom.kcm, so a failed change leaves the
        // earlier replacement in place.
        assertEquals("custom.kcm", hijack.getCurrentKCMapFile());
    }

    @Test
    public void h7_removeKcmFileDeletesReplacement() throws Exception {
        // With nothing stored, removal returns false.
        assertFalse(hijack.removeKCMapFile());
        hijack.changeKCMapFile(kcm("custom.kcm", "type FULL\n"));
        assertTrue(hijack.removeKCMapFile());
        assertFalse(STORED.exists());
        assertEquals(DEVICE + ".kcm", hijack.getCurrentKCMapFile());
    }

    @Test
    public void h8_testModeFollowsSecureSetting() throws Exception {
        assertEquals(0, hijack.getTestMode());
        Settings.Secure.putInt(app().getContentResolver(), "testmode_enabled", 1);
        // Idling the service thread's looper lets the setting change be handled before getTestMode
        // reads it.
        shadowOf(service.mThread.getLooper()).idle();
        assertEquals(1, hijack.getTestMode());
    }

    @Test
    public void h9_everyFieldCrossesTheBinder() throws Exception {
        HiJackData added = row(1, 0, 140, 141, "com.example.Scan");
        hijack.setAllHiJackData(new HiJackData[] {added});
        // The service gives the added row id 4, after rows 2 and 3. Setting it locally lets all
        // ten fields be compared after a round trip through the binder.
        added.setID(4);
        assertEquals(text(added), text(hijack.getAllHiJackData()[2]));
    }
}
