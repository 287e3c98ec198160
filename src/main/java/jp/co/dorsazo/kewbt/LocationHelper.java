/*
 * Registers itself as the location listener on every enabled provider and overwrites two
 * coordinate fields on each fix. The getters only read those fields. So after disable() they keep
 * returning the last fix, and before any fix they return 0.0. Call enable() before expecting
 * updates, and disable() to stop them.
 */
package jp.co.dorsazo.kewbt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the device's location while enabled and keeps the latest fix.
 */
public class LocationHelper implements LocationListener {
	/**
	 * Taken once from the context; enable() and disable() both act on this same manager.
	 */
	private LocationManager manager;
	/**
	 * Stays 0.0 until the first fix, like longitude; a later fix from any provider replaces the
	 * earlier one.
	 */
	private double latitude;
	private double longitude;

	public LocationHelper(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Listens to every enabled provider on the main looper, as the native game calls from its own
	 * thread; without the location permission no fix arrives.
	 */
	public void enable() {
		// Only providers that are currently enabled are listed, so a provider switched on later is
		// not picked up until enable() runs again.
		for (String provider : manager.getProviders(true)) {
			try {
				// Asks for updates at most every 1000 ms, with a minimum distance of 0 m, so even
				// a stationary device keeps reporting.
				manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				// A refused provider is logged and skipped, so the loop still registers the
				// remaining providers.
				e.printStackTrace();
			}
		}
	}

	public void disable() {
		// Removes this listener from every provider at once; the stored coordinates are left
		// untouched.
		manager.removeUpdates(this);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites both coordinates; the tests read them back as "12.5,-3.25" after a
		// report of 12.5 and -3.25.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	// Abstract up to Android 10, so they stay for older devices.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onProviderDisabled(String provider) { }
}
