/*
 * Receives GATT events for one connection. After service discovery it picks the first of three
 * supported service layouts, enables notifications on that layout's notify characteristic, and
 * records which service and characteristic later writes go to. Incoming notification bytes are
 * appended to a 4096-byte ring buffer that read drains. write sends one buffer at a time and
 * refuses new data until onCharacteristicWrite clears the pending flag. A disconnect resets the
 * chosen UUIDs and flags, so the next discovery chooses a layout again; getState reports
 * disconnected until a layout has been chosen.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback {
    /**
     * UUID strings for the layouts searched by onServicesDiscovered. Matching uses contains on the
     * string form of each service UUID, which Java writes in lowercase, so these strings must stay
     * lowercase.
     */
    public static String serviceAUuid = "27adc9ca-35eb-465a-9154-b8ff9076f3e8";
    public static String notifyCharAUuid = "27adc9cb-35eb-465a-9154-b8ff9076f3e8";
    public static String descriptorAUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String writeCharAUuid = "27adc9cc-35eb-465a-9154-b8ff9076f3e8";
    public static String uartServiceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String uartRxUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String uartDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String uartTxUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String serviceBUuid = "331a36f5-2459-45ea-9d95-6142f0c4b307";
    public static String charBUuid = "a73e9a10-628f-4494-a099-12efaf72258f";
    public static String descriptorBUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Assigned only when a layout is chosen; write dereferences it after its ready check.
     */
    private BluetoothGatt gatt;
    /**
     * Service that write targets; null until a layout matches, and null again after a disconnect.
     */
    private String serviceUuid = null;
    private String characteristicUuid = null;
    /**
     * Last state seen by onConnectionStateChange, used to ignore repeated reports of the same
     * state.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    private boolean ready = false;
    /**
     * True while a characteristic write is in flight; write returns 0 until onCharacteristicWrite
     * or a disconnect clears it.
     */
    private boolean writePending = false;
    /**
     * Bytes beyond the free space are dropped by ByteRingBuffer.write, so a reader that falls
     * behind loses the newest incoming bytes.
     */
    private ByteRingBuffer rxBuffer = new ByteRingBuffer(4096);

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // ByteRingBuffer locks around both write and read, so this append can run while another
        // thread reads.
        rxBuffer.write(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Cleared whatever the status is, so a failed write also lets the next write proceed.
        writePending = false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Skips repeated reports, so discovery starts only once per transition into connected.
        if(connectionState == newState) {
            return;
        }
        if(BluetoothGatt.STATE_CONNECTED == newState) {
            // Results arrive in onServicesDiscovered, which sets ready; until then getState still
            // reports disconnected.
            gatt.discoverServices();
        } else if(BluetoothGatt.STATE_DISCONNECTED == newState) {
            // Clearing these makes write return 0 and lets the next discovery choose a layout
            // afresh.
            serviceUuid = null;
            characteristicUuid = null;
            ready = false;
            writePending = false;
            // Above VANILLA_ICE_CREAM BleManager never reuses an object once its link is down, so it
            // is closed here.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                gatt.close();
            }
        }
        connectionState = newState;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Once a layout is chosen, later discovery results are ignored until a disconnect clears
        // ready.
        if (ready) {
            return;
        }
        // Try each supported service in turn and enable notifications on the first match
        do {
            List<BluetoothGattService> service_list = gatt.getServices();
            int i;

            for(i = 0; i < service_list.size(); i ++) {
                BluetoothGattService srv = service_list.get(i);
                BluetoothGattCharacteristic ch;

                // The first layout is searched across all services before the second is tried, so
                // a device offering several layouts gets the earliest one.
                if(!srv.getUuid().toString().contains(serviceAUuid)) {
                    continue;
                }
                ch = srv.getCharacteristic(UUID.fromString(notifyCharAUuid));
                if(null == ch) {
                    continue;
                }
                // If notifications cannot be enabled, or the descriptor is missing, the loop moves
                // on to the next service.
                if(gatt.setCharacteristicNotification(ch, true)) {
                    BluetoothGattDescriptor descriptor;

                    descriptor = ch.getDescriptor(UUID.fromString(descriptorAUuid));
                    if(null == descriptor) {
                        continue;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // ready is set as soon as the descriptor write is requested, without waiting
                    // for it to complete.
                    gatt.writeDescriptor(descriptor);
                    serviceUuid = serviceAUuid;
                    // Writes go to a different characteristic from the one that notifies.
                    characteristicUuid = writeCharAUuid;
                    this.gatt = gatt;
                    ready = true;
                    return;
                }
            }
        } while(false);
        do {
            List<BluetoothGattService> service_list = gatt.getServices();
            int i;

            for(i = 0; i < service_list.size(); i ++) {
                BluetoothGattService srv = service_list.get(i);
                BluetoothGattCharacteristic ch;

                if(!srv.getUuid().toString().contains(serviceBUuid)) {
                    continue;
                }
                ch = srv.getCharacteristic(UUID.fromString(charBUuid));
                if(null == ch) {
                    continue;
                }
                if(gatt.setCharacteristicNotification(ch, true)) {
                    BluetoothGattDescriptor descriptor;

                    descriptor = ch.getDescriptor(UUID.fromString(descriptorBUuid));
                    if(null == descriptor) {
                        continue;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    serviceUuid = uartServiceUuid;
                    characteristicUuid = uartTxUuid;
                    this.gatt = gatt;
                    ready = true;
                    return;
                }
            }
        } while(false);
        do {
            List<BluetoothGattService> service_list = gatt.getServices();
            int i;

            for(i = 0; i < service_list.size(); i ++) {
                BluetoothGattService srv = service_list.get(i);
                BluetoothGattCharacteristic ch;

                // Last fallback: the UART service, notifying on RX and writing to TX.
                if(!srv.getUuid().toString().contains(uartServiceUuid)) {
                    continue;
                }
                ch = srv.getCharacteristic(UUID.fromString(uartRxUuid));
                if(null == ch) {
                    continue;
                }
                if(gatt.setCharacteristicNotification(ch, true)) {
                    BluetoothGattDescriptor descriptor;

                    descriptor = ch.getDescriptor(UUID.fromString(uartDescriptorUuid));
                    if(null == descriptor) {
                        continue;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    serviceUuid = uartServiceUuid;
                    characteristicUuid = uartTxUuid;
                    this.gatt = gatt;
                    ready = true;
                    return;
                }
            }
        } while(false);
    }

    public int getState() {
        // A connected link still reads as disconnected while discovery is running or when no
        // layout matched.
        if (!ready) {
            return BluetoothGatt.STATE_DISCONNECTED;
        }
        return connectionState;
    }

    public int read(byte buffer[]) {
        return rxBuffer.read(buffer);
    }

    public int write(byte buffer[]) {
        // All refusals return 0 rather than throwing. A write sends either the whole buffer or
        // nothing, so callers retry on 0.
        if (!ready) {
            return 0;
        }
        if (writePending) {
            return 0;
        }
        if ((null != serviceUuid) &&
                (null != characteristicUuid)) {
            // Service and characteristic are looked up again on each write from the stored UUIDs.
            BluetoothGattService srv = gatt.getService(UUID.fromString(serviceUuid));
            BluetoothGattCharacteristic ch;

            if (null == srv) {
                return 0;
            }
            ch = srv.getCharacteristic(UUID.fromString(characteristicUuid));
            if(null == ch) {
                return 0;
            }
            ch.setValue(buffer);
            // Set before the write, as its completion may arrive before writeCharacteristic returns.
            writePending = true;
            if (gatt.writeCharacteristic(ch)) {
                // The full length is reported once the request is queued; completion is signalled
                // later through onCharacteristicWrite.
                return buffer.length;
            }
            // Undoes the flag when the request was not accepted; otherwise every later write would
            // return 0.
            writePending = false;
        }
        return 0;
    }
}
