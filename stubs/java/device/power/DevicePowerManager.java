/*
 * Stand-in for the terminal's power hardware service, registered as "DevicePowerManager": it answers the values
 * handed to its constructor, where the device reads its battery hardware.
 */
package device.power;

public class DevicePowerManager extends IDevicePowerManager.Stub {
    private final String mBackupBatteryStatus;
    private final String mBatterySerialNo;
    private final boolean mUsbChargeEnabled;
    private final boolean mBbChargeEnabled;
    private final int[] mWarningLevels;

    /** @param warningLevels the low (type 0) and the critical (type 1) battery warning level */
    public DevicePowerManager(String backupBatteryStatus, String batterySerialNo, boolean usbChargeEnabled,
            boolean bbChargeEnabled, int[] warningLevels) {
        mBackupBatteryStatus = backupBatteryStatus;
        mBatterySerialNo = batterySerialNo;
        mUsbChargeEnabled = usbChargeEnabled;
        mBbChargeEnabled = bbChargeEnabled;
        mWarningLevels = warningLevels;
    }

    public String getBackupBatteryStatus() {
        return mBackupBatteryStatus;
    }

    public String getBatterySerialNo() {
        return mBatterySerialNo;
    }

    public boolean isUsbChargeEnabled() {
        return mUsbChargeEnabled;
    }

    public boolean isBbChargeEnabled() {
        return mBbChargeEnabled;
    }

    public int getBatteryWarningLevel(int type) {
        return mWarningLevels[type];
    }
}
