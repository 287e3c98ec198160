/*
 * Owns the Bluetooth adapter, LE scanner and one shared BleGattCallback, and tracks at most one
 * active connection. Scans fill a DeviceList through ScanHandler. connect and disconnect keep GATT
 * objects cached by device address, and the platform level decides when those objects are closed
 * and dropped from the cache. getState reconciles the transition this class requested with the
 * state the callback reports, while read and write pass straight through to the callback. The
 * constructor sets ready only when manager, adapter and scanner are all available.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashMap;

import jp.co.dorsazo.kewbt.BleDevice;

public class BleManager {
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private Context context;
    private DeviceList devices = new DeviceList();
    private ScanHandler scanCallback;
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt = null;
    private BluetoothDevice device = null;
    /**
     * GATT objects keyed by device address; connect reuses a cached object instead of calling
     * connectGatt again.
     */
    private HashMap<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
    private boolean ready = false;
    /**
     * Transition this class requested; getState reconciles it with the callback's state.
     */
    private int state = BluetoothGatt.STATE_DISCONNECTED;

    public BleManager(Context ctx) {
        manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != manager) {
            adapter = manager.getAdapter();
            if (null != adapter) {
                scanner = adapter.getBluetoothLeScanner();
                if (null != scanner) {
                    context = ctx;
                    scanCallback = new ScanHandler(devices, context);
                    gattCallback = new BleGattCallback();
                    ready = true;
                }
            }
        }
    }

    public boolean clearDevices() {
        if (ready) {
            devices.clear();
            return true;
        } else {
            return false;
        }
    }

    public boolean connect(BluetoothDevice dev) {
        boolean connectOk = true;

        // Only one connection at a time, so a second connect before disconnect fails.
        if (null != gatt) {
            return false;
        }
        if(!gatts.containsKey(dev.getAddress())) {
            // Every connection shares one callback, so its state and receive buffer belong to
            // whichever device is connected.
            gatt = dev.connectGatt(context, false, gattCallback);
            gatts.put(dev.getAddress(), gatt);
        }
        state = BluetoothGatt.STATE_CONNECTING;
        gatt = gatts.get(dev.getAddress());
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // At this level a cached object whose link the callback already reports as up is not
            // asked to connect again.
            if(BluetoothGatt.STATE_CONNECTED != gattCallback.getState()) {
                connectOk = gatt.connect();
            }
        } else {
            connectOk = gatt.connect();
        }
        if(!connectOk) {
            // At or below that level a failed connect closes and drops the cache entry, so the
            // next attempt builds a fresh object through connectGatt.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                gatt.close();
                gatts.remove(dev.getAddress());
            }
            // Clearing gatt lets a later connect try again.
            gatt = null;
            return connectOk;
        } else {
            device = dev;
        }

        return connectOk;
    }

    public boolean connectByAddress(String address) {
        BluetoothDevice dev;

        do {
            dev = adapter.getRemoteDevice(address);
            if (null == dev) {
                break;
            }
            return connect(dev);
        } while (false);

        return false;
    }

    public boolean disconnect(String address) {
        if (null == gatt) {
            return false;
        } else {
            // Only the address used in the successful connect can be disconnected.
            if (!device.getAddress().equals(address)) {
                return false;
            }
        }

        state = BluetoothGatt.STATE_DISCONNECTING;
        gatt.disconnect();
        // Above VANILLA_ICE_CREAM the cache entry is dropped here rather than on a failed connect;
        // BleGattCallback closes the object once the link is down.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            gatts.remove(address);
        }
        // Because gatt is cleared before the callback confirms the link is down, getState reports
        // disconnected at once rather than disconnecting.
        gatt = null;
        device = null;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            // Stores the names of scanned devices so ScanHandler can restore them for devices that
            // advertise no name.
            saveDevices();
        }
        return true;
    }

    public BleDevice getDevice(int index) {
        return devices.get(index);
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public int getState() {
        int cbState;

        // With no active connection the result is disconnected, whatever the callback last saw.
        if (null == gatt) {
            return BluetoothGatt.STATE_DISCONNECTED;
        }
        cbState = gattCallback.getState();
        // Keep reporting a pending transition until the callback confirms it
        if (BluetoothGatt.STATE_CONNECTING == state) {
            if (BluetoothGatt.STATE_CONNECTED != cbState) {
                return state;
            }
        } else if (BluetoothGatt.STATE_DISCONNECTING == state) {
            if (BluetoothGatt.STATE_DISCONNECTED != cbState) {
                return state;
            }
        }
        // The callback's state is adopted once it confirms the pending transition, or when none is
        // pending. For example, after connect the field holds connecting; while discovery runs the
        // callback reports disconnected, so connecting is returned. Once a layout is chosen the
        // callback reports connected, and that value is stored.
        state = cbState;

        return state;
    }

    public boolean isReady() {
        return ready;
    }

    public int read(byte buffer[]) {
        return gattCallback.read(buffer);
    }

    public void saveDevices() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();

        for(int i=0; i<devices.size(); i++) {
            // Keys are device addresses and values are display names, the format restoreName reads
            // back.
            edit.putString(devices.get(i).getDevice().getAddress(), devices.get(i).getName());
        }
        edit.apply();
    }

    public boolean startScan() {
        if (ready) {
            scanner.startScan(scanCallback);
            return true;
        } else {
            return false;
        }
    }

    public boolean stopScan() {
        if (ready) {
            scanner.stopScan(scanCallback);
            return true;
        } else {
            return false;
        }
    }

    public int write(byte buffer[]) {
        return gattCallback.write(buffer);
    }
}
