/*
 * Receives scan results and adds each device not already in the shared DeviceList, identifying
 * devices by address. A device that advertises a name is kept only if that name contains one of
 * two fixed substrings. A device with no name is kept only above TIRAMISU, and only when a name
 * for its address is restored from the values stored by BleManager.saveDevices.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.List;

import jp.co.dorsazo.kewbt.BleDevice;

public class ScanHandler extends ScanCallback {
    /**
     * 1 after batch results, -1 after a scan failure, 0 before either.
     */
    private int scanStatus = 0;
    private DeviceList deviceList;
    private Context context;

    public ScanHandler(DeviceList list, Context ctx) {
        deviceList = list;
        context = ctx;
    }

    public BleDevice restoreName(BleDevice device) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Looks up the name stored under the device address, with the empty default when none was
        // stored.
        device.setName(pref.getString(device.getDevice().getAddress(), ""));
        return device;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);

        scanStatus = 1;
    }

    @Override
    public void onScanFailed(int err) {
        super.onScanFailed(err);

        scanStatus = -1;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
        super.onScanResult(callbackType, scanResult);
        BluetoothDevice dev = scanResult.getDevice();

        do {
            if (null == dev) {
                break;
            }
            /* Device already registered */
            if (deviceList.contains(dev)) {
                break;
            }
            // A device with no name stops processing here whether or not a stored name was found,
            // so the name filter below never applies to it.
            if (null == dev.getName()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    BleDevice device = restoreName(new BleDevice("", dev));
                    if (device.getName() != "") {
                        deviceList.addDevice(dev, device.getName());
                    }
                }
                break;
            }
            /* 未定義デバイス */
            if (!dev.getName().contains("KEW") && !dev.getName().contains("ZEAL")) {
                break;
            }
            deviceList.addDevice(dev, "");
        } while (false);
    }
}
