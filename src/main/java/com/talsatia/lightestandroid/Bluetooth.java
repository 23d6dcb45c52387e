/*
 * Stores Bluetooth preferences through StoreKeyValue: the names and addresses of the device and
 * the heart-rate sensor, connection and scan flags, an update string and a per-device PIN. Each
 * getter returns its default when nothing was stored. The name and address getters are static, so
 * they can be read without an instance.
 */
package com.talsatia.lightestandroid;

import android.app.Activity;

class Bluetooth extends StoreKeyValue {
    Bluetooth(Activity parent) {
        super(parent);
    }

    /**
     * Public, so other code can refer to the stored device-name key.
     */
    public static final String DeviceName = "com.talsatia.bluetooth.devicename";
    private static final String HeartRateName = "com.talsatia.bluetooth.hrname";
    private static final String DeviceAddress = "com.talsatia.bluetooth.deviceaddress";
    private static final String HeartRateAddress = "com.talsatia.bluetooth.hrsaddress";
    private static final String AutoConnection = "com.talsatia.bluetooth.auto_connection";
    private static final String Background = "com.talsatia.bluetooth.background";
    private static final String ScanForHrs = "com.talsatia.bluetooth.hrs_scan";
    /**
     * A prefix only; the current device address is appended to form each PIN key.
     */
    private static final String Pin = "com.talsatia.bluetooth.pin";
    private static final String Advance = "com.talsatia.bluetooth.adv";

    private static final String UpdateString = "com.talsatia.bluetooth.updatestring";

    /**
     * Returned by getUpdateString when none was stored.
     */
    static final String DefaultString = "empty";

    private static final String DefaultPin = "0000";
    static final String DefaultDeviceAddress = "00:00:00:00:00:00";
    /**
     * Both name getters return null until a name is saved.
     */
    private static final String DefaultDeviceName = null;
    static final String DefaultHeartRateAddress = "00:00:00:00:00:00";
    private static final String DefaultHeartRateName = null;
    private static final boolean DefaultHrsScan = false;
    private static final boolean DefaultAutoConnection = true;
    private static final boolean DefaultBackground = false;

    void setDeviceName(String value) {
        setStringValue(DeviceName, value);
    }

    void setHeartRateName(String value) {
        setStringValue(HeartRateName, value);
    }

    void setDeviceAddress(String value) {
        setStringValue(DeviceAddress, value);
    }

    void setHeartRateAddress(String value) {
        setStringValue(HeartRateAddress, value);
    }

    /**
     * Static read; it returns the default name, null, when nothing is stored.
     */
    static String getDeviceName() {
        return getStringValue(DeviceName, DefaultDeviceName);
    }

    static String getHeartRateName() {
        return getStringValue(HeartRateName, DefaultHeartRateName);
    }

    static String getDeviceAddress() {
        return getStringValue(DeviceAddress, DefaultDeviceAddress);
    }

    static String getHeartRateAddress() {
        return getStringValue(HeartRateAddress, DefaultHeartRateAddress);
    }

    void setAutoConnectionEnabled(boolean value) {
        setBooleanValue(AutoConnection, value);
    }

    void setBackgroundStopped(boolean value) {
        setBooleanValue(Background, value);
    }

    boolean isAutoConnectionEnabled() {
        return getBooleanValue(AutoConnection, DefaultAutoConnection);
    }

    /**
     * Reads the flag written by setBackgroundStopped; false when unset.
     */
    boolean killBackgroundActivity() {
        return getBooleanValue(Background, DefaultBackground);
    }

    String getUpdateString() {
        return getStringValue(UpdateString, DefaultString);
    }

    void setUpdateString(String value) {
        setStringValue(UpdateString, value);
    }

    void setHrsScan(boolean value) {
        setBooleanValue(ScanForHrs, value);
    }

    boolean isInHrsScan() {
        return getBooleanValue(ScanForHrs, DefaultHrsScan);
    }

    /**
     * Filed under the address stored now, so each device keeps its own PIN and the device address
     * must be set before the PIN.
     */
    void setPin(String value) {
        setStringValue(Pin + getDeviceAddress(), value);
    }

    /**
     * Returns 0000 when no PIN is saved for the current address.
     */
    String getPin() {
        return getStringValue(Pin + getDeviceAddress(), DefaultPin);
    }

    void setAdvance(boolean value) {
        setBooleanValue(Advance, value);
    }

    boolean getAdvance() {
        return getBooleanValue(Advance, false);
    }
}
