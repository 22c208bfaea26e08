/*
 * Tests DeviceService through its binder proxy after Host.start(), with the power service replaced
 * by a recorder that logs each call into power. The tests cover the brightness toggle and power
 * calls, identity taken from system properties, Build and the kernel, and manufacturing data. They
 * also cover component types chosen by properties, radio addresses, battery status, unsupported
 * features, scanner naming, and ScannerService switching expansion power through DeviceService.
 * System properties are set per test through set().
 */
package device.service;

import static com.dortarix.scannercap.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IPowerManager;
import android.os.Looper;
import android.provider.Settings;

import com.dortarix.scannercap.Host;
import com.dortarix.scannercap.ScannerService;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    /**
     * Each entry holds the method name at index 0 followed by its arguments, as the d1 assertions
     * read it.
     */
    final List<Object[]> power = new ArrayList<>();
    IDeviceService device;

    @Before
    public void start() throws Exception {
        // The recorder is registered before Host.start(), so the power service is already the
        // recorder when the services come up.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, Host.recorder(IPowerManager.class, power));
        Host.start();
        device = IDeviceService.Stub.asInterface(Host.remote("DeviceService"));
    }

    static void set(String... properties) {
        // Takes name and value pairs. An odd count makes the last name index past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) ShadowSystemProperties.override(properties[i], properties[i + 1]);
    }

    @Test
    public void d1_brightnessTogglesAndPowerCallsReachPowerManager() throws Exception {
        ContentResolver settings = app().getContentResolver();
        String[] names = {Settings.System.SCREEN_BRIGHTNESS, "screen_previous_brightness"};
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Each case lists brightness and previous brightness before the toggle, then after it.
        // 100/30 becomes 30/100 and 30/0 becomes 0/30, so the toggle swaps the two values.
        for (int[] before : new int[][] {{100, 30, 30, 100}, {30, 0, 0, 30}}) {
            Settings.System.putInt(settings, names[0], before[0]);
            Settings.System.putInt(settings, names[1], before[1]);
            device.toggleBrightness();
            assertEquals(before[2], Settings.System.getInt(settings, names[0]));
            assertEquals(before[3], Settings.System.getInt(settings, names[1]));
        }
        device.lockNow(true);
        // Without the REBOOT permission the call throws and nothing is recorded. After the grant,
        // power holds goToSleep at 0 and reboot at 1.
        assertThrows(SecurityException.class, () -> device.reboot(false, "update", true));
        shadowOf(app()).grantPermissions("android.permission.REBOOT");
        device.reboot(false, "update", true);
        // Only the name and the arguments at indexes 2 and 3 are compared; index 1 is left out.
        assertEquals("[goToSleep, 1, 0]", Arrays.asList(power.get(0)[0], power.get(0)[2], power.get(0)[3]).toString());
        assertEquals("[reboot, false, update, true]", Arrays.toString(power.get(1)));
    }

    @Test
    public void d2_identityComesFromPropertiesBuildAndKernel() throws Exception {
        set("ro.boot.hwrevision", "B2", "ro.build.version.incremental", "1234", "ro.boot.cpuid", "5c00", "ro.boot.device", "pm60");
        ShadowBuild.setManufacturer("Handheld");
        ShadowBuild.setModel("PM60");
        // The expected kernel version is the third space-separated word of /proc/version on the
        // machine running the test.
        assertEquals(Files.readString(Path.of("/proc/version")).split(" ")[2], device.getKernelVersion());
        // The hardware revision, build number and device name come from the properties set above,
        // and the Android version from Build.VERSION.RELEASE. Manufacturer and model come from the
        // Build values; the model number matches the model here, and the processor text is fixed.
        assertEquals("B2 " + Build.VERSION.RELEASE + " 1234 Handheld PM60 PM60 AM3703 800MHz pm60", String.join(" ", device.getHardwareRevision(),
                device.getAndroidVersion(), device.getBuildNumber(), device.getManufacturer(), device.getModelName(),
                device.getModelNumber(), device.getProcessorInfo(), device.getDeviceName()));
    }

    @Test
    public void d3_manufacturingDataIsReadFromMdb() throws Exception {
        // These values come from the manufacturing data Host.start() provides.
        assertEquals("SN12345678 PM60-1234 20130307", device.getSerialNumber() + " " + device.getPartNumber() + " " + device.getManufactureDate());
        String version = "01.02 (Mar 07 2013)";
        assertEquals(version, device.getXloaderImageVersion());
        assertEquals(version, device.getBootloaderImageVersion());
        assertEquals(version, device.getRecoveryImageVersion());
        assertEquals(version, device.getAndroidImageVersion());
        // Unlike the four other image versions, the kernel version carries an extra field.
        assertEquals("01.02 03 (Dec 25 2013)", device.getKernelImageVersion());
        assertEquals(1, device.getMajorNumber());
    }

    @Test
    public void d4_componentTypesFollowPropertiesOrFallBack() throws Exception {
        // With none of the device properties set, camera and keyboard report 0 and GPS reports 2.
        assertEquals("0 0 2", device.getCameraType() + " " + device.getKeyboardType() + " " + device.getGpsType());
        set("ro.boot.device.camera", "mt9t111", "ro.boot.device", "xm5", "keyboard.base_is_numlock", "true", "ro.boot.device.nand",
                "mt29f8g16", "ro.boot.device.scanner", "n5600", "ro.boot.device.gps", "ublox7", "ro.boot.device.wwan", "ph8");
        // The scanner property n5600 yields type 13, the type d8 names N5600.
        assertEquals("2 49 19722 13 3 2", device.getCameraType() + " " + device.getKeyboardType() + " " + device.getNandType()
                + " " + device.getScannerType() + " " + device.getGpsType() + " " + device.getPhoneType());
    }

    @Test
    public void d5_radiosReportAddresses() throws Exception {
        // While Bluetooth is off, the MAC address reads "Inactive".
        assertEquals("Inactive", device.getBluetoothMacAddress());
        // This call is made before any Wi-Fi connection info exists, and only needs to return
        // without throwing.
        device.getWifiIpAddress();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("66:77:88:99:aa:bb");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("00:11:22:33:44:55 66:77:88:99:aa:bb 192.0.2.7 not supported", String.join(" ", device.getBluetoothMacAddress(),
                device.getWifiMacAddress(), device.getWifiIpAddress(), device.getTouchFirmwareVersion()));
    }

    static Intent battery(int status, int plugged) {
        // Only the status and plugged extras are set; the receiver gets nothing else.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void d6_batteryStatusFollowsBroadcastsAndPowerHardware() throws Exception {
        // Before any battery broadcast the status is "Unkown", spelled as the service returns it.
        String statuses = device.getMainBatteryStatus();
        for (Intent intent : new Intent[] {battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC),
                battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB),
                battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0), battery(BatteryManager.BATTERY_STATUS_FULL, 1)}) {
            app().sendBroadcast(intent);
            // The broadcast reaches the service's receiver only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            statuses += ", " + device.getMainBatteryStatus();
        }
        assertEquals("Unkown, Charging (AC), Charging (USB), Discharging, Full", statuses);
        // These values come from the DevicePowerManager that Host registers; its booleans come out
        // as "enabled" or "disabled".
        assertEquals("Good BT0042 enabled disabled 15 5", String.join(" ", device.getBackupBatteryStatus(), device.getBatterySerialNumber(),
                device.getChargingMainBatteryFromUsbFlag(), device.getChargingBackupBatteryFromMainBatteryFlag(),
                device.getLowBatteryWarningLevel(), device.getCriticalBatteryWarningLevel()));
    }

    @Test
    public void d7_expansionGpioGpsAndPenAreNotSupported() throws Exception {
        assertEquals("not supported not supported not supported not supported not supported", String.join(" ", device.getExpansion5vPower(),
                device.getExpansion3p3vPower(), device.getExpansionGpio(), device.getGpsPower(), device.getStyluspenMode()));
    }

    @Test
    public void d8_scannerClassAndNamesByType() throws Exception {
        // Type 16 is the laser class 1 and type 13 the imager class 2. The unknown type 99 gives
        // class 0, "Unknown" and "None".
        assertEquals("1 N4313 Laser, 2 N5600 Imager, 0 Unknown None", String.join(", ",
                device.getScannerClass(16) + " " + device.getScannerName(16) + " " + device.getScannerClassName(16),
                device.getScannerClass(13) + " " + device.getScannerName(13) + " " + device.getScannerClassName(13),
                device.getScannerClass(99) + " " + device.getScannerName(99) + " " + device.getScannerClassName(99)));
    }

    @Test
    public void d10_scannerServiceSwitchesExpansionPowerThroughDeviceService() throws Exception {
        List<Boolean> switched = new ArrayList<>();
        // Registered after setup, this replaces the "DeviceService" entry, so ScannerService
        // reaches the overriding subclass.
        ShadowServiceManager.addBinderService("DeviceService", IDeviceService.class, new DeviceService(app()) {
            public void setExpansion3p3vPower(boolean enabled) { switched.add(enabled); }
        });
        Robolectric.buildService(ScannerService.class).create().destroy();
        // Creating and then destroying the service records exactly one call, switching power on.
        assertEquals("[true]", switched.toString());
    }
}
