/*
 * Pairs a BluetoothDevice with a separately stored name. Both fields are package-private, and BLE
 * reads them directly, falling back to this name when the device reports none.
 */
package jp.co.dorsazo.kewbt;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    String       name;
    BluetoothDevice device;

    // コンストラクタ
    public BleDevice(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
    }

    // getter
	public BluetoothDevice getDevice() {
		return device;
	}
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
