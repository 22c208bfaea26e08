/*
 * Answers a binder interface with device facts and a few device actions by pulling from several
 * sources: system properties, Build fields, /proc and debugfs text files, the settings provider,
 * and binder services (power, window, a device power manager and a hidden service). Each binder
 * service is looked up on first use and cached. Battery state is the one value gathered ahead of
 * time: a receiver registered in the constructor stores a formatted label that
 * getMainBatteryStatus later returns. Several getters return fixed codes or "not supported", and
 * the matching setters do nothing.
 */
package device.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.IWindowManager;

import device.hidden.HiddenService;
import device.hidden.IHiddenService;
import device.power.IDevicePowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System private API for talking with the device service.
 */
public class DeviceService extends IDeviceService.Stub {
    public static final String TAG = DeviceService.class.getSimpleName();

    private final Context mContext;
    /**
     * Holds the most recent label built by getBatteryStatus; it keeps its initial text until the
     * first battery broadcast arrives.
     */
    String mBatteryStatus = "Unkown";

    /**
     * Binder proxies filled lazily by the get...Manager and getHiddenService helpers; a null field
     * means the lookup has not yet produced a proxy.
     */
    IPowerManager mPowerManager;
    IDevicePowerManager mDevicePowerManager;
    IWindowManager mWindowManager;
    IHiddenService mHiddenService;
    private TelephonyManager mTelephonyManager;
    private WifiManager mWifiManager;

    //minimum backlight
    private static final int MINIMUM_BACKLIGHT = 0;

    /**
     * Each debugfs path is built as prefix + first subdirectory found under the prefix + suffix;
     * see getCompletedPath.
     */
    private static final String WifiDebugfsPath = "/sys/kernel/debug/ieee80211/";
    private static final String WifiDriverStatePath = "/wl12xx/driver_state";

    private static final String BTDebugfsPath = "/sys/kernel/debug/bluetooth/";
    private static final String BTDriverVersionPath = "/btwilink_version/driver_ver";

    /**
     * Registering here means the battery label starts updating as soon as the service is
     * constructed; ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right after
     * registration.
     */
    public DeviceService(Context context) {
        mContext = context;

        mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * When the service is not registered yet, asInterface(null) returns null and the field stays
     * null, so the lookup is retried on the next call instead of caching a failure.
     */
    private IPowerManager getPowerManager() {
        if (mPowerManager == null) {
            IBinder b = ServiceManager.getService(Context.POWER_SERVICE);
            mPowerManager = IPowerManager.Stub.asInterface(b);
        }
        return mPowerManager;
    }

    private IDevicePowerManager getDevicePowerManager() {
        if (mDevicePowerManager == null) {
            IBinder b = ServiceManager.getService("DevicePowerManager");
            mDevicePowerManager = IDevicePowerManager.Stub.asInterface(b);
        }
        return mDevicePowerManager;
    }

    private IWindowManager getWindowManager() {
        if (mWindowManager == null) {
            IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
            mWindowManager = IWindowManager.Stub.asInterface(b);
        }
        return mWindowManager;
    }

    private IHiddenService getHiddenService() {
        if (mHiddenService == null) {
            IBinder b = ServiceManager.getService(HiddenService.TAG);
            mHiddenService = IHiddenService.Stub.asInterface(b);
        }
        return mHiddenService;
    }

    /**
     * Runs on each battery broadcast and replaces mBatteryStatus wholesale; other intents are
     * ignored even though the filter only admits this action.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mBatteryStatus = getBatteryStatus(intent);
            }
        }
    };

    /**
     * Builds a human-readable label from the status and plugged extras, for example status
     * CHARGING with plugged AC gives "Charging (AC)"; a status outside the four handled values
     * keeps the initial text.
     */
    static String getBatteryStatus(Intent intent) {
        String statusString = "Unkown";

        // EXTRA_PLUGGED defaults to 0 when absent, which the charging branch treats as "no power
        // source known" and adds no suffix.
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            statusString = "Charging";
            // Any nonzero plugged value other than AC is labelled "(USB)", so only AC is told
            // apart from every other source.
            if (status > 0) {
                statusString += " " + ((status == BatteryManager.BATTERY_PLUGGED_AC) ? "(AC)" : "(USB)");
            }
        } else if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            statusString = "Discharging";
        } else if (chargingStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            statusString = "Not charging";
        } else if (chargingStatus == BatteryManager.BATTERY_STATUS_FULL) {
            statusString = "Full";
        }

        return statusString;
    }

    /**
     * The permission check runs against the caller before the identity is cleared; after clearing,
     * the power manager sees this process's identity, and finally restores the caller's identity
     * even when reboot throws.
     */
    public void reboot(boolean confirm, String reason, boolean wait) {
        synchronized (this) {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.REBOOT, null);
            long cleared = Binder.clearCallingIdentity();
            try {
                getPowerManager().reboot(confirm, reason, wait);
            } catch (RemoteException e) {
                Log.e(TAG, "Couldn't reboot " + e);
            } finally {
                Binder.restoreCallingIdentity(cleared);
            }
        }
    }

    public void lockNow(boolean go2sleep) throws RemoteException {
        synchronized (this) {
            long cleared = clearCallingIdentity();
            try {
                if (go2sleep) {
                    getPowerManager().goToSleep(SystemClock.uptimeMillis(), 1, 0);
                }

                // Looks up the window manager directly on each call rather than through the cached
                // getWindowManager field; a null proxy skips the lock without error.
                IWindowManager wm = IWindowManager.Stub.asInterface(
                        ServiceManager.getService(Context.WINDOW_SERVICE));
                if (wm != null) {
                    wm.lockNow(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Couldn't lockNow " + e);
            } finally {
                restoreCallingIdentity(cleared);
            }
        }
    }

    /**
     * Swaps the current manual brightness with the value stored under
     * "screen_previous_brightness", so two calls return to the start; in automatic mode nothing is
     * written.
     */
    public void toggleBrightness() throws RemoteException {
        synchronized (this) {
            long cleared = clearCallingIdentity();
            try {
                ContentResolver resolver = mContext.getContentResolver();
                boolean automaticAvailable = mContext.getResources().getBoolean(com.android.internal.R.bool.config_automatic_brightness_available);
                // When the resource says automatic brightness is unavailable, the stored mode is
                // not read and the device is treated as manual.
                int brightnessMode = automaticAvailable ? Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

                if (brightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    int oldBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
                    int lastNonZeroBrightness = Settings.System.getInt(resolver, "screen_previous_brightness");
                    // Example: brightness 150 and previous 0 writes brightness 0 and previous 150;
                    // the next call reads 0 and 150, writes brightness 150 and previous 0. Since
                    // MINIMUM_BACKLIGHT is 0, both branches end up writing lastNonZeroBrightness
                    // as the new brightness.
                    if (lastNonZeroBrightness == MINIMUM_BACKLIGHT) {
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, MINIMUM_BACKLIGHT);
                        Settings.System.putInt(resolver, "screen_previous_brightness", oldBrightness);
                    } else {
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, lastNonZeroBrightness);
                        Settings.System.putInt(resolver, "screen_previous_brightness", oldBrightness);
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                // Reached when either brightness key is missing; both reads come before any write,
                // so nothing is changed in that case.
                Log.e(TAG, "Couldn't found settings " + e);
            } finally {
                restoreCallingIdentity(cleared);
            }
        }
    }

    private TelephonyManager getTelephonyManager() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager;
    }

    private WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    private WifiInfo getWifiInfo() {
        return getWifiManager().getConnectionInfo();
    }

    public String getHardwareRevision() throws RemoteException {
        return SystemProperties.get("ro.boot.hwrevision", "Unknown");
    }

    public String getAndroidVersion() throws RemoteException {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads only the first line of /proc/version and returns the release token after "Linux
     * version"; "Unknown" means the file could not be read, "Unavailable" means the line did not
     * match.
     */
    public String getKernelVersion() throws RemoteException {
        String s = "Unknown";
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            String procVersionStr;
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Group 1 is the first whitespace-free token after the two leading words, for example
            // "3.0.8" in "Linux version 3.0.8 (u@h) (gcc ...) #1 ...". The other groups are
            // captured but not used.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);
            if (!m.matches()) {
                s = "Unavailable";
            } else if (m.groupCount() < 4) {
                s = "Unavailable";
            } else {
                s = m.group(1);
            }
        } catch (IOException e) {}
        return s;
    }

    public String getBuildNumber() throws RemoteException {
        return SystemProperties.get("ro.build.version.incremental", "Unknown");
    }

    public String getManufacturer() throws RemoteException {
        return Build.MANUFACTURER;
    }

    public String getModelName() throws RemoteException {
        return Build.MODEL;
    }

    /**
     * Maps four known cpuid property values to fixed processor descriptions; any other value, or a
     * missing property, gives "Unknown".
     */
    public String getProcessorInfo() throws RemoteException {
        String processor = SystemProperties.get("ro.boot.cpuid", "Unknown");
        return (processor.equals("1e00")) ? "AM3715 1GHz"
                : processor.equals("1c00") ? "AM3715 800MHz"
                : processor.equals("5e00") ? "AM3703 1GHz"
                : processor.equals("5c00") ? "AM3703 800MHz"
                : "Unknown";
    }

    /**
     * Reads a fixed-length string from the hidden service at a fixed offset; a RemoteException is
     * swallowed and yields null. getPartNumber and getManufactureDate follow the same pattern with
     * other offsets and lengths.
     */
    public String getSerialNumber() throws RemoteException {
        String s = null;
        try {
            s = getHiddenService().readStringMDB(3692, 10);
        } catch (RemoteException e) {}
        return s;
    }

    public String getPartNumber() throws RemoteException {
        String s = null;
        try {
            s = getHiddenService().readStringMDB(3736, 20);
        } catch (RemoteException e) {}
        return s;
    }

    public String getModelNumber() throws RemoteException {
        return Build.MODEL;
    }

    public String getManufactureDate() throws RemoteException {
        String s = null;
        try {
            s = getHiddenService().readStringMDB(3584, 8);
        } catch (RemoteException e) {}
        return s;
    }

    /**
     * Formats a packed version record as "AA.BB CC (MMM dd yyyy)", where the "CC " part is dropped
     * when the byte at index 4 is zero. Layout: bytes 0-3 are characters, 4-5 an optional
     * two-character tag, 6-7 a little-endian year, 8 the month, 9 the day, so raw needs at least
     * 10 bytes. Example: '0','1','0','2','r','c',0x34,0x12,13,7 gives "01.02 rc (XXX 07 4660)".
     * The 24-byte buffer is enough because at most 22 bytes are written.
     */
    static String convertVersionFormat(byte[] raw) {
        String month[] = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        byte[] converted = new byte[24];
        int i = 0, j = 0;
        int a, b, c;

        // Raw bytes are copied unchanged, so a zero or non-ASCII byte in the first four positions
        // ends up in the string as is.
        converted[i++] = raw[j++];
        converted[i++] = raw[j++];
        converted[i++] = '.';
        converted[i++] = raw[j++];
        converted[i++] = raw[j++];
        converted[i++] = ' ';
        // When the tag is absent, j still has to skip its two bytes so the year is read from index
        // 6 in both cases.
        if (raw[j] != 0) {
            converted[i++] = raw[j++];
            converted[i++] = raw[j++];
            converted[i++] = ' ';
        } else {
            j += 2;
        }

        converted[i++] = '(';

        // Add year yyyy
        a = raw[j++] & 0xff;
        // The year is the low byte plus the high byte shifted by 8; years above 9999 print five
        // digits, and only the first four are copied later.
        a += (raw[j++] & 0xff) << 8;
        byte[] year = String.format("%04d", a).getBytes();

        // Add month MMM
        b = raw[j++];
        // Month bytes outside 1..12, including values that turn negative as signed bytes, become
        // "XXX", which keeps month[] from being indexed out of range.
        converted[i++] = (1 <= b && b <= 12) ? month[b].getBytes()[0] : (byte) 'X';
        converted[i++] = (1 <= b && b <= 12) ? month[b].getBytes()[1] : (byte) 'X';
        converted[i++] = (1 <= b && b <= 12) ? month[b].getBytes()[2] : (byte) 'X';

        converted[i++] = ' ';

        // Add date dd
        c = raw[j++];
        // The day is a signed byte, so values above 127 print negative (200 gives "-56"), and only
        // the first two characters are kept ("-5").
        byte[] data = String.format("%02d", c).getBytes();
        converted[i++] = data[0];
        converted[i++] = data[1];

        converted[i++] = ' ';

        converted[i++] = year[0];
        converted[i++] = year[1];
        converted[i++] = year[2];
        converted[i++] = year[3];

        converted[i++] = ')';

        // Only the i bytes actually written are turned into the string, so the unused tail of the
        // buffer never appears.
        return new String(converted, 0, i);
    }

    /**
     * Each image-version getter reads a 32-byte record at its own fixed offset and formats it with
     * convertVersionFormat; a RemoteException yields null.
     */
    public String getXloaderImageVersion() throws RemoteException {
            String s = null;
            try {
                s = convertVersionFormat(getHiddenService().readBytesMDB(4, 32));
            } catch (RemoteException e) {}
            return s;
    }

    public String getBootloaderImageVersion() throws RemoteException {
            String s = null;
            try {
                s = convertVersionFormat(getHiddenService().readBytesMDB(36, 32));
            } catch (RemoteException e) {}
            return s;
    }

    public String getKernelImageVersion() throws RemoteException {
            String s = null;
            try {
                s = convertVersionFormat(getHiddenService().readBytesMDB(100, 32));
            } catch (RemoteException e) {}
            return s;
    }

    public String getRecoveryImageVersion() throws RemoteException {
            String s = null;
            try {
                s = convertVersionFormat(getHiddenService().readBytesMDB(68, 32));
            } catch (RemoteException e) {}
            return s;
    }

    public String getAndroidImageVersion() throws RemoteException {
            String s = null;
            try {
                s = convertVersionFormat(getHiddenService().readBytesMDB(284, 32));
            } catch (RemoteException e) {}
            return s;
    }

    /**
     * Reads the first two characters at the same offset as getAndroidImageVersion, so the major
     * number is the first two characters of that record, for example "01" gives 1. Only
     * RemoteException is caught, so a non-numeric value makes parseInt throw NumberFormatException
     * to the caller.
     */
    public int getMajorNumber() throws RemoteException {
            int i = 0;
            try {
                i = Integer.parseInt(getHiddenService().readStringMDB(284, 2));
            } catch (RemoteException e) {}
            return i;
    }

    public String getDeviceName() throws RemoteException {
        return SystemProperties.get("ro.boot.device", "Unknown");
    }

    /**
     * Translates the camera property into a small code from 1 to 4 in the order listed; an unknown
     * or missing property gives 0.
     */
    public int getCameraType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device.camera", "Unknown");
        return s.equals("ov3640") ? 1
                : s.equals("mt9t111") ? 2
                : s.equals("s5k4ecgx") ? 3
                : s.equals("mt9e013") ? 4
                : 0;
    }

    public int getDisplayType() throws RemoteException {
        return 103;
    }

    /**
     * The code depends on both the device name and whether the numlock property is exactly "true".
     * For example "mutant" with "true" gives 43, and "mutant" with anything else gives 44; an
     * unlisted device gives 0 whatever the numlock value.
     */
    public int getKeyboardType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device", "Unknown");
        String is_num = SystemProperties.get("keyboard.base_is_numlock", "Unknown");

        return (s.equals("pm60")) ? (is_num.equals("true") ? 41 : 42)
                : (s.equals("mutant")) ? (is_num.equals("true") ? 43 : 44)
                : (s.equals("xm5")) ? (is_num.equals("true") ? 49 : 50)
                : 0;
    }

    public int getNandType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device.nand", "Unknown");
        return s.equals("mt29f4g16") ? 19785
                : s.equals("mt29f8g16") ? 19722
                : 0;
    }

    /**
     * Maps the scanner property to the same codes that getScannerClass and getScannerName accept
     * (16, 12, 13); an unmatched value gives 0, which those methods treat as none or unknown.
     */
    public int getScannerType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device.scanner", "Unknown");
        return s.equals("n4313") ? 16
                : s.equals("n5603") ? 12
                : s.equals("n5600") ? 13
                : 0;
    }

    public int getTouchType() throws RemoteException {
        return 1;
    }

    public int getBluetoothType() throws RemoteException {
        return 5;
    }

    /**
     * Unlike the other property lookups, an unmatched or missing value falls back to 2, the same
     * code as "ph8", not to 0.
     */
    public int getGpsType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device.gps", "Unknown");
        return s.equals("ublox7") ? 3
                : s.equals("ph8") ? 2
                : s.equals("hc25") ? 1
                : s.equals("oem615") ? 4
                : 2;

    }

    public int getPhoneType() throws RemoteException {
        String s = SystemProperties.get("ro.boot.device.wwan", "Unknown");
        return s.equals("hc25") ? 1
                : s.equals("ph8") ? 2
                : 0;
    }

    public int getWifiType() throws RemoteException {
        return 7;
    }

    public int getSensorAccelerometerType() throws RemoteException {
        return 1;
    }

    public int getSensorLightType() throws RemoteException {
        return 1;
    }

    public int getSensorProximityType() throws RemoteException {
        return 1;
    }

    public int getSensorCpuTemperatureType() throws RemoteException {
        return 0;
    }

    public int getSensorGyroscopeType() throws RemoteException {
        return 0;
    }

    public int getSensorMagneticFieldType() throws RemoteException {
        return 0;
    }

    public int getSensorPressureType() throws RemoteException {
        return 0;
    }

    public int getBluetoothStatus() throws RemoteException {
        return 0;
    }

    public int getGpsStatus() throws RemoteException {
        return 0;
    }

    public int getPhoneStatus() throws RemoteException {
        return 0;
    }

    public int getWifiStatus() throws RemoteException {
        return 0;
    }

    public String getTouchFirmwareVersion() throws RemoteException {
        return "not supported";
    }

    /**
     * The driver version comes from the "version = " line of a file under the first subdirectory
     * of the Bluetooth debugfs directory; null when the directory, file or line is missing.
     */
    public String getBluetoothDriverVersion() throws RemoteException {
        return getDebugfsVersionInfo("version = ", getCompletedPath(BTDebugfsPath, BTDriverVersionPath));
    }

    /**
     * Returns "Inactive" unless an adapter exists and is enabled; the address is read only in the
     * enabled case.
     */
    public String getBluetoothMacAddress() throws RemoteException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String s = "Inactive";
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            s = BluetoothAdapter.getDefaultAdapter().getAddress();
        }
        return s;
    }

    public String getWifiDriverVersion() throws RemoteException {
        return getDebugfsVersionInfo("version = ", getCompletedPath(WifiDebugfsPath, WifiDriverStatePath));
    }

    /**
     * Reads the same driver_state file as getWifiDriverVersion but picks the line holding the
     * firmware tag instead.
     */
    public String getWifiFirmwareVersion() throws RemoteException {
        return getDebugfsVersionInfo("chip.fw_ver_str = ", getCompletedPath(WifiDebugfsPath, WifiDriverStatePath));
    }

    /**
     * Both Wi-Fi getters read a fresh WifiInfo on each call; the IP address is the packed int from
     * WifiInfo turned into dotted form by Formatter.
     */
    public String getWifiMacAddress() throws RemoteException {
        return getWifiInfo().getMacAddress();
    }

    public String getWifiIpAddress() throws RemoteException {
        return Formatter.formatIpAddress(getWifiInfo().getIpAddress());
    }

    /**
     * Returns the label cached by the battery receiver rather than querying the battery now.
     */
    public String getMainBatteryStatus() throws RemoteException {
        return mBatteryStatus;
    }

    /**
     * The device power manager getters share one pattern: call through the cached proxy, swallow
     * RemoteException and return null; boolean flags are turned into "enabled" or "disabled".
     */
    public String getBackupBatteryStatus() throws RemoteException {
        String s = null;
        try {
            s = getDevicePowerManager().getBackupBatteryStatus();
        } catch (RemoteException e) {}
        return s;
    }

    public String getBatterySerialNumber() throws RemoteException {
        String s = null;
        try {
            s = getDevicePowerManager().getBatterySerialNo();
        } catch (RemoteException e) {}
        return s;
    }

    public String getChargingMainBatteryFromUsbFlag() throws RemoteException {
        String s = null;
        try {
            s = getDevicePowerManager().isUsbChargeEnabled() ? "enabled" : "disabled";
        } catch (RemoteException e) {}
        return s;
    }

    public String getChargingBackupBatteryFromMainBatteryFlag() throws RemoteException {
        String s = null;
        try {
            s = getDevicePowerManager().isBbChargeEnabled() ? "enabled" : "disabled";
        } catch (RemoteException e) {}
        return s;
    }

    /**
     * Level 0 is passed for the low warning and 1 for the critical warning, and the int result is
     * returned as decimal text.
     */
    public String getLowBatteryWarningLevel() throws RemoteException {
        String s = null;
        try {
            s = String.valueOf(getDevicePowerManager().getBatteryWarningLevel(0));
        } catch (RemoteException e) {}
        return s;
    }

    public String getCriticalBatteryWarningLevel() throws RemoteException {
        String s = null;
        try {
            s = String.valueOf(getDevicePowerManager().getBatteryWarningLevel(1));
        } catch (RemoteException e) {}
        return s;
    }

    public String getExpansion5vPower() throws RemoteException {
        return "not supported";
    }

    public void setExpansion5vPower(boolean enabled)  throws RemoteException {
        return;
    }

    public String getExpansion3p3vPower()  throws RemoteException {
        return "not supported";
    }

    public void setExpansion3p3vPower(boolean enabled)  throws RemoteException {
        return;
    }

    public String getExpansionGpio()  throws RemoteException {
        return "not supported";
    }

    public void setExpansionGpio(boolean enabled)  throws RemoteException {
        return;
    }

    public String getGpsPower()  throws RemoteException {
        return "not supported";
    }

    public void setGpsPower(boolean enabled)  throws RemoteException {
        return;
    }

    public String getStyluspenMode()  throws RemoteException {
        return "not supported";
    }

    public void setStyluspenMode(boolean enabled)  throws RemoteException {
        return;
    }

    /**
     * Groups scanner codes into class 2 or 1; any code not listed, including 0, gives 0.
     * getScannerClassName turns these into names.
     */
    public int getScannerClass(int scanner)  throws RemoteException {
        switch (scanner) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 21:
                return 2;
            case 14:
            case 16:
            case 20:
            case 22:
            case 23:
            case 25:
                return 1;
            default:
                return 0;
        }
    }

    public String getScannerName(int scanner)  throws RemoteException {
        switch (scanner) {
            case 5:
                return "IT4000";
            case 6:
                return "IT4100";
            case 7:
                return "IT4300";
            case 8:
                return "IT5100";
            case 9:
                return "IT5300";
            case 12:
                return "N5603";
            case 13:
                return "N5600";
            case 14:
                return "IS4813";
            case 16:
                return "N4313";
            case 20:
                return "SE955";
            case 21:
                return "SE4500";
            case 22:
                return "SE655";
            case 23:
                return "SE965";
            case 25:
                return "UE966";
            default:
                return "Unknown";
        }
    }

    /**
     * getScannerClass only returns 0, 1 or 2, so the default branch and the catch both end in
     * "Unknown" only in theory.
     */
    public String getScannerClassName(int scanner)  throws RemoteException {
        try {
            switch (getScannerClass(scanner)) {
            case 0:
                return "None";
            case 1:
                return "Laser";
            case 2:
                return "Imager";
            default:
                return "Unknown";
            }
        } catch (RemoteException e) {}
        return "Unknown";
    }

    /**
     * Reads and writes the hard-keyboard and navigation-bar flags through the cached window
     * manager; a RemoteException makes getters report false and setters do nothing.
     */
    public boolean getOnlyHardKeyboardEnabled()  throws RemoteException {
        boolean b = false;
        try {
            b = getWindowManager().isHardKeyboardEnabled();
        } catch (RemoteException e) {}
        return b;
    }

    public void setOnlyHardKeyboardEnabled(boolean b)  throws RemoteException {
        try {
            getWindowManager().setHardKeyboardEnabled(b);
        } catch (RemoteException e) {}
    }

    public boolean getNavigationBarHide()  throws RemoteException {
        boolean b = false;
        try {
            b = getWindowManager().isNavigationBarHide();
        } catch (RemoteException e) {}
        return b;
    }

    public void setNavigationBarHide(boolean b) throws RemoteException {
        try {
            getWindowManager().setNavigationBarHide(b);
        } catch (RemoteException e) {}
    }

    /**
     * Consumes lines until one contains tags, then returns the text starting two characters after
     * its first '=', skipping "= ". Example: "version = 1.2" gives "1.2". End of stream gives
     * null, and so does an IOException.
     */
    private String getVer(BufferedReader reader, String tags) throws RemoteException {
        String s = null;
        try {
            while (true) {
                s = reader.readLine();
                if (s == null) {
                    return null;
                }
                if (s.contains(tags)) {
                    break;
                }
            }
            // The first '=' in the line is used even if it comes before the tag; with the "x = "
            // tags used here, a matching line always holds at least one '='.
            s = s.substring(s.indexOf('=') + 2);
        } catch (IOException e) {
             s = null;
        }
        return s;
    }

    /**
     * A null path, a failure to open or close the file, or an exception thrown while scanning all
     * give null; only non-I/O exceptions from getVer are printed.
     */
    private String getDebugfsVersionInfo(String tags, String debugfsPath) throws RemoteException {
        String s = null;
        if (debugfsPath == null) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(debugfsPath), 256);
            try {
                s = getVer(reader, tags);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                reader.close();
            }
        } catch (IOException io) {
             s = null;
        }
        return s;
    }

    /**
     * Fills the single variable path part from the filesystem, for example prefix "/p/" with
     * subdirectory "d" and suffix "/f" gives "/p/d/f"; null when no subdirectory is found.
     */
    private String getCompletedPath(String prefix, String suffix) {
        String dir_name = getDirName(prefix);
        if (dir_name == null) {
            return null;
        }
        return prefix + dir_name + suffix;
    }

    /**
     * Returns the first subdirectory name that listFiles reports; listFiles gives no ordering
     * guarantee, so with several subdirectories the choice depends on the filesystem.
     */
    private String getDirName(String path) {
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            return null;
        }

        File list[] = f.listFiles();
        // Plain files in the directory are skipped, and a directory with no subdirectories yields
        // null.
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                return list[i].getName();
            }
        }
        return null;
    }
}
