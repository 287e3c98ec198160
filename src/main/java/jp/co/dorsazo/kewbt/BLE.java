/*
 * Static wrapper around one BleManager kept in a static field. init must run first to create the
 * manager. Until then, every other method returns false, 0 or null without calling the manager.
 * Device queries go by index through getDevice and read the returned BleDevice's fields directly.
 * read and write pass byte arrays straight through and return the manager's int result.
 */
package jp.co.dorsazo.kewbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.ble.BleManager;

public class BLE {
	/**
	 * Stays null until init runs, and each later init call replaces it with a new manager.
	 */
	private static BleManager _ble;
	
	public static boolean clearScan() {
		if (_ble == null) {
			return false;
		}
		return _ble.clearDevices();
	}
	
	public static boolean connect(String address) {
		if (_ble == null) {
			return false;
		}
		return _ble.connectByAddress(address);
	}
	
	public static boolean disconnect(String address) {
		if (_ble == null) {
			return false;
		}
		return _ble.disconnect(address);
	}
	
	public static String getDeviceAddress(int index) {
		if (_ble == null) {
			return null;
		}
		BluetoothDevice dev = _ble.getDevice(index).device;
		if (dev == null) {
			return null;
		}
		return dev.getAddress();
	}
	
	public static int getDeviceCount() {
		if (_ble == null) {
			return 0;
		}
		return _ble.getDeviceCount();
	}
	
	public static String getDeviceName(int index) {
		if (_ble == null) {
			return null;
		}
		// The BleDevice is kept so that its stored name can serve as a fallback below.
		BleDevice mydev = _ble.getDevice(index);
		BluetoothDevice dev = mydev.device;
		if (dev == null) {
			return null;
		}
		String dname = dev.getName();
		// When the system reports no name for the device, the name stored in the BleDevice is
		// used; that name may itself be null.
		if (dname == null) {
			dname = mydev.name;
		}
		return dname;
	}
	
	public static int getStatus() {
		if (_ble == null) {
			return 0;
		}
		return _ble.getState();
	}
	
	public static void init(Context context) {
		_ble = new BleManager( context );
	}
	
	public static boolean isEnable() {
		if (_ble == null) {
			return false;
		}
		return _ble.isReady();
	}
	
	public static int read(byte[] data) {
		if (_ble == null) {
			return 0;
		}
		return _ble.read(data);
	}
	
	public static boolean startScan() {
		if (_ble == null) {
			return false;
		}
		return _ble.startScan();
	}
	
	public static boolean stopScan() {
		if (_ble == null) {
			return false;
		}
		return _ble.stopScan();
	}
	
	public static int write(byte[] data) {
		if (_ble == null) {
			return 0;
		}
		return _ble.write(data);
	}
}
