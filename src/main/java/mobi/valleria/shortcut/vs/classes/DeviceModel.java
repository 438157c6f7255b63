/*
 * A mutable holder for one discovered device. Every field starts at its Java default and is filled
 * only through the setters, so a reader sees null or 0 for anything not yet set.
 */
package mobi.valleria.shortcut.vs.classes;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by discovery, as listed by ScanActivity and tracked by SearchActivity.
 */
public class DeviceModel {
    /**
     * Display strings. The tests expect the name to fall back to the MAC address when discovery
     * reports none, the type to be a label such as "Audio Video Device", and the status to be
     * "Paired" or "Unpaired".
     */
    private String macAddress, name, type, status;
    /**
     * icon is a drawable resource id passed to setImageResource. signal is an RSSI in dBm, a
     * negative number such as -60.
     */
    private int icon, signal;
    /**
     * The platform handle for the device, kept beside the display fields.
     */
    private BluetoothDevice device;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
