/*
 * Holds discovered devices, filled from scan callbacks and read by index through BleManager; every
 * access locks the instance.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import jp.co.dorsazo.kewbt.BleDevice;

public class DeviceList {
    private ArrayList<BleDevice> devices = new ArrayList<BleDevice>();

    /**
     * A supplied name takes priority over the name the device reports.
     */
    public boolean addDevice(BluetoothDevice device, String strName) {
        BleDevice dev;

        if (strName != "") {
            dev = new BleDevice(strName, device);
        } else {
            dev = new BleDevice(device.getName(), device);
        }
        synchronized (this) {
            // Duplicates are not rejected here; ScanHandler calls contains before adding.
            return devices.add(dev);
        }
    }

    public void clear() {
        synchronized (this) {
            devices.clear();
        }
    }

    public boolean contains(BluetoothDevice dev) {
        int i;

        synchronized (this) {
            for (i = 0; i < devices.size(); i++) {
                // Two entries count as the same device when their addresses match.
                if (devices.get(i).getDevice().getAddress().equals(dev.getAddress())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Throws for an index outside 0..size()-1, as ArrayList does.
     */
    public BleDevice get(int i) {
        synchronized (this) {
            return devices.get(i);
        }
    }

    public int size() {
        synchronized (this) {
            return devices.size();
        }
    }
}
