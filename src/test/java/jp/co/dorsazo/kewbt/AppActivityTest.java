/*
 * Starts AppActivity under Robolectric and checks three things. A Bluetooth-off start first
 * requests permissions, then the enable request, and RESULT_OK brings BLE up. An old public
 * documents folder is moved into the app's own folder behind a progress dialog. NativeInterface's
 * small services work. start() and adapter() are shared with the other test classes.
 */
package jp.co.dorsazo.kewbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Start, documents folder and readiness, small services. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * setup() drives the activity through create, start and resume, so onCreate's permission and
	 * Bluetooth logic has already run when this returns.
	 */
	static AppActivity start() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * The application's adapter, whose shadow lets tests switch Bluetooth on and off.
	 */
	static BluetoothAdapter adapter() {
		Context app = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Test
	public void startWithBluetoothOffAsksToEnableItAndItsOkCreatesTheManagerAgain() throws Exception {
		// With the adapter off and BLE scanning not always available, BLE.isEnable() reports
		// false, so askForBluetooth will act.
		shadowOf(adapter()).setEnabled(false);
		shadowOf(adapter()).setBleScanAlwaysAvailable(false);
		AppActivity activity = start();
		assertFalse(BLE.isEnable());
		ShadowActivity shadow = shadowOf(activity);
		// The permission request from onCreate must include BLUETOOTH_CONNECT, which
		// askForBluetooth needs from API 31 on.
		String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));
		// That request shows up as a started activity with code 2; taking it off the queue leaves
		// the enable request as the next one.
		assertEquals(2, shadow.getNextStartedActivityForResult().requestCode);
		// Grants the permissions, then delivers an all-zero result array, which means
		// PERMISSION_GRANTED for each, to trigger askForBluetooth.
		shadowOf(activity.getApplication()).grantPermissions(asked);
		activity.onRequestPermissionsResult(2, asked, new int[asked.length]);
		ShadowActivity.IntentForResult request = null;
		// The enable request comes from BluetoothEnableThread, so it is polled for up to 100 × 20
		// ms = 2 s.
		for (int i = 0; i < 100 && request == null; i++) {
			Thread.sleep(20);
			request = shadow.getNextStartedActivityForResult();
		}
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);

		// The adapter is turned on first, so BLE.init, which runs on RESULT_OK with code 1, sees
		// Bluetooth as enabled.
		shadowOf(adapter()).setEnabled(true);
		shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(BLE.isEnable());
	}

	@Test
	public void documentsAreTheAppsOwnAndTheOldPublicFolderMovesThereOnce() throws Exception {
		// Seeds the old public folder with KEW-BT/sub/a.csv holding the two bytes 1 and 2.
		File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "KEW-BT/sub");
		old.mkdirs();
		Files.write(new File(old, "a.csv").toPath(), new byte[] {1, 2});
		AppActivity activity = start();
		// The migration notice dialog is already showing when setup() returns, and its message
		// starts with R.string.migrationNotice.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.migrationNotice)));

		File docs = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		// Polls for up to 2 s and checks on every round that the dialog stays up while
		// NativeInterface is not ready.
		for (int i = 0; i < 100 && !NativeInterface.isReady(); i++) {
			assertTrue(dialog.isShowing());
			Thread.sleep(20);
		}
		assertFalse(dialog.isShowing());
		assertEquals(docs.getAbsolutePath(), NativeInterface.getDocumentDirectory());
		// The file keeps its relative path and bytes under the app's folder and is gone from the
		// old one.
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(docs, "KEW-BT/sub/a.csv").toPath()));
		assertFalse(new File(old, "a.csv").exists());

		// A second start has nothing to move, so it reports the same folder and is ready at once.
		start();
		assertEquals(docs.getAbsolutePath(), NativeInterface.getDocumentDirectory());
		assertTrue(NativeInterface.isReady());
	}

	@Test
	public void smallServices() throws Exception {
		AppActivity activity = start();
		assertEquals("1.0", NativeInterface.getVersionNo());
		// Shift_JIS bytes come back as the same UTF-8 string.
		assertEquals("計測", NativeInterface.sjis2utf8("計測".getBytes("Shift_JIS")));
		// Portrait maps to PORTRAIT, landscape to SENSOR_LANDSCAPE, current to LOCKED, and
		// unlocking to UNSPECIFIED.
		NativeInterface.lockRotation(NativeInterface.LOCKROTATION_PORTRAIT);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		NativeInterface.lockRotation(NativeInterface.LOCKROTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		NativeInterface.lockRotation(NativeInterface.LOCKROTATION_CURRENT);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
		NativeInterface.unlockRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
