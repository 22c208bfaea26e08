// Stand-in: the terminal's power hardware service.
package device.power;

interface IDevicePowerManager {
    String getBackupBatteryStatus();
    String getBatterySerialNo();
    boolean isUsbChargeEnabled();
    boolean isBbChargeEnabled();
    int getBatteryWarningLevel(int type);
}
