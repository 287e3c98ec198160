/*
 * On creation it initialises NativeInterface and DrawView before anything else, so both are ready
 * by the time permission or Bluetooth results come back. On a fresh start it requests the missing
 * permissions. Once they are answered, or when none are missing, it may start
 * BluetoothEnableThread. Activity results with code 1 re-run BLE.init only on RESULT_OK, and every
 * other code goes to DrawView. DrawView also sees every onResume.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.dorsazo.kewbt.BLE;
import jp.co.dorsazo.kewbt.BluetoothEnableThread;
import jp.co.dorsazo.kewbt.DrawView;
import jp.co.dorsazo.kewbt.NativeInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: sets up the Java side that the native game calls, asks for Bluetooth and the
 * runtime permissions, and hands activity results on.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Public, so BluetoothEnableThread can start its enable request under this code; the tests
	 * expect the request to come back as 1.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * The tests see the permission request as a started activity with code 2 and skip it by that
	 * number.
	 */
	private static final int REQUEST_PERMISSIONS = 2;
	private static final String[] PERMISSIONS = {
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both inits run on every creation, recreation included, before the permission check.
		NativeInterface.init(this);
		DrawView.init(this);
		ArrayList<String> missing = new ArrayList<String>();
		// Only a fresh start checks permissions. After recreation, missing stays empty and
		// askForBluetooth runs at once.
		if (savedInstanceState == null) {
			for (String permission : PERMISSIONS) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		// With every permission already granted, Bluetooth is asked for straight away instead of
		// waiting for a callback.
		if (!missing.isEmpty()) {
			// Bluetooth is asked for once this is answered.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		} else {
			askForBluetooth();
		}
	}

	/**
	 * Asks to switch Bluetooth on when it is off; from Android 12 on that needs BLUETOOTH_CONNECT.
	 */
	private void askForBluetooth() {
		// Starts the thread only when BLE.isEnable() is false and either the platform is below API
		// 31 or BLUETOOTH_CONNECT has been granted.
		if (!BLE.isEnable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
			new BluetoothEnableThread(this).start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Called whatever the grant results hold; askForBluetooth checks BLUETOOTH_CONNECT again
		// itself, so a denial simply skips the request.
		askForBluetooth();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 1 is handled here; everything else, such as 1001 for the gallery and 1002 for
		// the camera, goes to DrawView.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				// A cancelled enable request leaves BLE as it was; only RESULT_OK re-initialises
				// it.
				BLE.init(this);
			}
		} else {
			DrawView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after the superclass has resumed.
		DrawView.onResume();
	}
}
