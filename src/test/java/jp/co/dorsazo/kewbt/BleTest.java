/*
 * Drives the static BLE entry points against Robolectric's shadow adapter, devices and GATT
 * objects. An instrument is a shadow device whose connection interceptor records the new gatt and
 * offers services. report() feeds scan results to every registered scan callback. notifyBytes()
 * pushes data through the callback that BLE registered. The tests cover pre-init answers, the scan
 * list filter, service set-up and status, one outstanding write at a time, the size cap on the
 * receive buffer, and closing gatt objects.
 */
package jp.co.dorsazo.kewbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import app.ble.BleGattCallback;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** Scan, connect and data, through BLE as the native game calls it. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902); after set-up
	 * the tests expect ENABLE_NOTIFICATION_VALUE written here.
	 */
	static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
	BluetoothAdapter adapter;
	/**
	 * Replaced by the interceptor on every connection, so it always holds the gatt of the latest
	 * connect.
	 */
	BluetoothGatt gatt;

	@Before
	public void start() {
		adapter = AppActivityTest.adapter();
		AppActivityTest.start();
	}

	/**
	 * Every test characteristic can be written and notified, so one helper serves for TX, RX and
	 * notify roles.
	 */
	static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// Without this descriptor, set-up would have nowhere to write the notification enable
		// value that the tests check.
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), 0));
		service.addCharacteristic(ch);
		return ch;
	}

	static BluetoothGattService service(String uuid) {
		return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/** An instrument at the address that offers the services and lets the first characteristic notify. */
	BluetoothDevice instrument(String address, String name, BluetoothGattCharacteristic notify, BluetoothGattService... services) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Runs when BLE connects. A null notify, as in the scan-only tests, passes null to
		// allowCharacteristicNotification.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			for (BluetoothGattService s : services) {
				shadowOf(g).addDiscoverableService(s);
			}
			shadowOf(g).allowCharacteristicNotification(notify);
		});
		return device;
	}

	/**
	 * Fakes a scan hit with RSSI -50 and timestamp 0 for each callback currently registered, so it
	 * reaches BLE only while a scan is running.
	 */
	static void report(BluetoothAdapter adapter, BluetoothDevice device) {
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
		}
	}

	void notifyBytes(BluetoothGattCharacteristic ch, byte[] value) {
		ch.setValue(value);
		// Delivers the bytes through the callback BLE registered, as a real notification would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
	}

	@Test
	public void everyCallAnswersNothingBeforeInit() throws Exception {
		// Clears the static _ble to simulate the state before init; every call must then answer
		// false, 0 or null without throwing.
		Field ble = BLE.class.getDeclaredField("_ble");
		ble.setAccessible(true);
		ble.set(null, null);
		assertFalse(BLE.startScan() || BLE.stopScan() || BLE.clearScan() || BLE.connect("00:11:22:33:44:55")
				|| BLE.disconnect("00:11:22:33:44:55") || BLE.isEnable());
		// The four int results sum to 0.
		assertEquals(0, BLE.getDeviceCount() + BLE.getStatus() + BLE.read(new byte[4]) + BLE.write(new byte[4]));
		assertNull(BLE.getDeviceName(0));
		assertNull(BLE.getDeviceAddress(0));
	}

	@Test
	public void scanListsInstrumentsOnceByNameFilter() {
		assertTrue(BLE.startScan());
		// The repeated address 01 is listed once; Headphones and the nameless 03 are left out, so
		// the count below is 2, in first-report order.
		report(adapter, instrument("00:11:22:33:44:01", "KEW 8", null));
		report(adapter, instrument("00:11:22:33:44:01", "KEW 8", null));
		report(adapter, instrument("00:11:22:33:44:02", "Headphones", null));
		report(adapter, instrument("00:11:22:33:44:03", null, null));
		report(adapter, instrument("00:11:22:33:44:04", "ZEAL-1", null));
		assertEquals(2, BLE.getDeviceCount());
		assertEquals("KEW 8", BLE.getDeviceName(0));
		assertEquals("00:11:22:33:44:01", BLE.getDeviceAddress(0));
		assertEquals("ZEAL-1", BLE.getDeviceName(1));
		// clearScan empties the list but keeps scanning; only stopScan unregisters the scan
		// callback.
		assertTrue(BLE.clearScan());
		assertEquals(0, BLE.getDeviceCount());
		assertTrue(BLE.stopScan());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void connectSetsUpServiceAThenDisconnectSavesNamesForNamelessReports() {
		BluetoothGattService uart = service(BleGattCallback.uartServiceUuid);
		characteristic(uart, BleGattCallback.uartTxUuid);
		BluetoothGattService a = service(BleGattCallback.serviceAUuid);
		BluetoothGattCharacteristic notify = characteristic(a, BleGattCallback.notifyCharAUuid);
		BluetoothGattCharacteristic write = characteristic(a, BleGattCallback.writeCharAUuid);
		// Offers UART and service A, with notification allowed on A's notify characteristic.
		BluetoothDevice device = instrument("00:11:22:33:44:05", "KEW 6", notify, uart, a);
		BLE.startScan();
		report(adapter, device);

		assertTrue(BLE.connect(device.getAddress()));
		// A second connect to an address that is already connected is refused.
		assertFalse(BLE.connect(device.getAddress()));
		assertEquals(BluetoothGatt.STATE_CONNECTED, BLE.getStatus());
		// Service A is set up: its notify characteristic has notifications enabled through the
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(UUID.fromString(CCCD)).getValue());
		// With service A, bytes go to A's write characteristic and the call returns their count,
		// 3.
		assertEquals(3, BLE.write(new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, write.getValue());

		// Disconnecting an address that was never connected answers false and leaves the
		// connection up.
		assertFalse(BLE.disconnect("00:11:22:33:44:99"));
		assertTrue(BLE.disconnect(device.getAddress()));
		assertEquals(BluetoothGatt.STATE_DISCONNECTED, BLE.getStatus());
		// With no connection, write accepts nothing.
		assertEquals(0, BLE.write(new byte[] {1}));

		BLE.clearScan();
		// After the connection the device's name is remembered: a nameless report of 05 is listed
		// as KEW 6, while the never-connected nameless 06 is still skipped.
		shadowOf(device).setName(null);
		report(adapter, device);
		report(adapter, instrument("00:11:22:33:44:06", null, null));
		assertEquals(1, BLE.getDeviceCount());
		assertEquals("KEW 6", BLE.getDeviceName(0));
	}

	@Test
	public void statusStaysConnectingUntilAServiceIsSetUpAndServiceBWritesToUart() {
		BluetoothGattService b = service(BleGattCallback.serviceBUuid);
		BluetoothGattCharacteristic notify = characteristic(b, BleGattCallback.charBUuid);
		BluetoothGattService uart = service(BleGattCallback.uartServiceUuid);
		BluetoothGattCharacteristic rx = characteristic(uart, BleGattCallback.uartRxUuid);
		BluetoothGattCharacteristic tx = characteristic(uart, BleGattCallback.uartTxUuid);
		BluetoothDevice device = instrument("00:11:22:33:44:07", "KEW 7", rx, uart, b);
		// Replaces instrument()'s interceptor so no notification is allowed; service set-up cannot
		// finish, which keeps the status at CONNECTING.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).addDiscoverableService(uart);
			shadowOf(g).addDiscoverableService(b);
		});

		assertTrue(BLE.connect(device.getAddress()));
		// Still CONNECTING, so write answers 0.
		assertEquals(BluetoothGatt.STATE_CONNECTING, BLE.getStatus());
		assertEquals(0, BLE.write(new byte[] {1}));
		// Allowing notifications and discovering services again lets set-up complete through
		// service B.
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).allowCharacteristicNotification(rx);
		gatt.discoverServices();
		assertEquals(BluetoothGatt.STATE_CONNECTED, BLE.getStatus());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(UUID.fromString(CCCD)).getValue());
		// With service B, writes go to the UART TX characteristic, returning 2 for two bytes.
		assertEquals(2, BLE.write(new byte[] {4, 5}));
		assertArrayEquals(new byte[] {4, 5}, tx.getValue());
	}

	@Test
	public void dataGoesOutOneWriteAtATimeAndComesBackInOrder() {
		BluetoothGattService uart = service(BleGattCallback.uartServiceUuid);
		BluetoothGattCharacteristic rx = characteristic(uart, BleGattCallback.uartRxUuid);
		characteristic(uart, BleGattCallback.uartTxUuid);
		BluetoothDevice device = instrument("00:11:22:33:44:08", "KEW 8", rx, uart);
		BLE.connect(device.getAddress());
		ShadowBluetoothGatt host = shadowOf(gatt);
		BluetoothGattCallback app = host.getGattCallback();

		// A blank host callback means the write completion never reaches BLE, leaving the first
		// write outstanding.
		host.setGattCallback(new BluetoothGattCallback() { });
		assertEquals(2, BLE.write(new byte[] {9, 8}));
		// A second write is refused while the first is unconfirmed.
		assertEquals(0, BLE.write(new byte[] {7}));
		// Completing the write on BLE's own callback frees the slot, so the next write goes out.
		app.onCharacteristicWrite(gatt, null, BluetoothGatt.GATT_SUCCESS);
		assertEquals(1, BLE.write(new byte[] {7}));
		host.setGattCallback(app);
		// Reconnecting resets the state before the failure case is tested.
		BLE.disconnect(device.getAddress());
		BLE.connect(device.getAddress());
		// When the platform rejects the write, write returns 0, and the slot stays usable for the
		// next attempt.
		host.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		assertEquals(0, BLE.write(new byte[] {7}));
		host.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
		assertEquals(1, BLE.write(new byte[] {7}));
		assertArrayEquals(new byte[] {7}, host.getLatestWrittenBytes());

		// 3000 ones arrive; reading 2000 leaves 1000 ones queued.
		byte[] block = new byte[3000];
		Arrays.fill(block, (byte) 1);
		notifyBytes(rx, block);
		byte[] buffer = new byte[2000];
		// The two 3000-byte blocks of twos meet a receive buffer that holds 4096 bytes: 1000 ones
		// plus 3096 twos are kept and the remaining 2904 are dropped.
		assertEquals(2000, BLE.read(buffer));
		Arrays.fill(block, (byte) 2);
		notifyBytes(rx, block);
		notifyBytes(rx, block);
		// Order is kept, so ones fill indexes 0 to 999 and twos start at 1000.
		assertEquals(2000, BLE.read(buffer));
		assertEquals(1, buffer[999]);
		assertEquals(2, buffer[1000]);
		byte[] rest = new byte[5000];
		// 4096 − 2000 = 2096 bytes are left, all twos, even though the array has room for 5000.
		assertEquals(4096 - 2000, BLE.read(rest));
		assertEquals(2, rest[4096 - 2001]);
		// An empty buffer reads 0.
		assertEquals(0, BLE.read(rest));
	}

	@Test
	public void aGattObjectThatIsDroppedFromTheCacheIsClosed() {
		BluetoothGattService uart = service(BleGattCallback.uartServiceUuid);
		BluetoothGattCharacteristic rx = characteristic(uart, BleGattCallback.uartRxUuid);
		characteristic(uart, BleGattCallback.uartTxUuid);
		BluetoothDevice refusing = adapter.getRemoteDevice("00:11:22:33:44:09");
		// Clearing the callback makes the connection attempt fail; BLE answers false and must
		// close the gatt it created.
		shadowOf(refusing).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).setGattCallback(null);
		});
		assertFalse(BLE.connect(refusing.getAddress()));
		// The failed attempt's gatt is closed rather than left open.
		assertTrue(shadowOf(gatt).isClosed());

		BluetoothDevice device = instrument("00:11:22:33:44:0A", "KEW 8", rx, uart);
		// Pretends to run on a platform newer than API 35 to take that code path; the finally
		// block restores the real value for the other tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM + 1);
		try {
			BLE.connect(device.getAddress());
			BluetoothGatt first = gatt;
			BLE.disconnect(device.getAddress());
			// Disconnect closes the first gatt, and a later connect reaches CONNECTED on a fresh
			// one.
			assertTrue(shadowOf(first).isClosed());
			assertTrue(BLE.connect(device.getAddress()));
			assertEquals(BluetoothGatt.STATE_CONNECTED, BLE.getStatus());
		} finally {
			// Restored even when an assertion fails, so later tests see the normal SDK level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}
}
