/*
 * Starts the activity once and prints the version, documents folder, BLE state and readiness.
 * Nothing is asserted, so the test fails only if start-up throws.
 */
package jp.co.dorsazo.kewbt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would, under Robolectric through the stand-ins in stubs/, and prints
 * what came up: mvn -B -q test -Dtest=AppStart (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		// Uses the same full lifecycle start as AppActivityTest.
		AppActivityTest.start();
		System.out.println("AppActivity started, version " + NativeInterface.getVersionNo());
		System.out.println("documents folder: " + NativeInterface.getDocumentDirectory());
		System.out.println("Bluetooth LE ready: " + BLE.isEnable() + ", app ready: " + NativeInterface.isReady());
	}
}
