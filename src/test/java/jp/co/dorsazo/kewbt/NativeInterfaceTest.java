/*
 * Tests NativeInterface's location reporting and map launch, BOM-prefixed file writing with
 * media-scanner sync and timestamps, and opening or sharing files through the file provider.
 * install() fakes another app that handles an intent, so the tests can compare what happens with
 * and without a handler. Fine location is granted and the media provider is registered before the
 * activity starts.
 */
package jp.co.dorsazo.kewbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Location and map, writing and syncing files, opening and sharing files. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
	AppActivity activity;
	File docs;

	@Before
	public void start() {
		// Granted before start so enableLocation can register with the location manager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Uses the same provider that DrawViewTest uses for media content Uris.
		Robolectric.setupContentProvider(DrawViewTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		activity = AppActivityTest.start();
		// Files live under KEW-BT in the app's documents folder.
		docs = new File(NativeInterface.getDocumentDirectory(), "KEW-BT");
		docs.mkdirs();
	}

	/** Another app that takes the action for a MIME type or a Uri scheme. */
	void install(String app, String action, String typeOrScheme) throws Exception {
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		ComponentName component = new ComponentName(app, app + ".Main");
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A "/" means a MIME type such as text/csv; otherwise the string is a Uri scheme such as
		// geo.
		if (typeOrScheme.contains("/")) {
			filter.addDataType(typeOrScheme);
		} else {
			filter.addDataScheme(typeOrScheme);
		}
		packages.addIntentFilterForActivity(component, filter);
	}

	void report(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Updates are delivered on the main looper, so it must be idled before the coordinates
		// change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationFollowsReportsWhileEnabledAndOpensTheMap() throws Exception {
		NativeInterface.enableLocation();
		report(12.5, -3.25);
		// Formatted as latitude, then a comma, then longitude.
		assertEquals("12.5,-3.25", NativeInterface.getCurrentLocation());
		NativeInterface.disableLocation();
		// After disableLocation the report is ignored and the last fix stays.
		report(1, 2);
		assertEquals("12.5,-3.25", NativeInterface.getCurrentLocation());

		// With no app for geo: Uris, openMapApp answers false.
		assertFalse(NativeInterface.openMapApp("12.5,-3.25"));
		install("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
		// The map intent carries geo:lat,lon?q=lat,lon.
		assertTrue(NativeInterface.openMapApp("12.5,-3.25"));
		assertEquals(Uri.parse("geo:12.5,-3.25?q=12.5,-3.25"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void filesAreWrittenWithABomAndSynced() throws Exception {
		String path = new File(docs, "data.csv").getPath();
		NativeInterface.writeToFile("V,電圧\n", path);
		// The file holds the UTF-8 BOM EF BB BF followed by the UTF-8 text, and the write is
		// followed by a media scan.
		byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		byte[] text = "V,電圧\n".getBytes("UTF-8");
		byte[] expected = Arrays.copyOf(bom, 3 + text.length);
		System.arraycopy(text, 0, expected, 3, text.length);
		assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

		// Calendar months count from 0, so month 2 is March and the result reads 2024/03/05
		// 06:07:08 in local time.
		new File(path).setLastModified(new GregorianCalendar(2024, 2, 5, 6, 7, 8).getTimeInMillis());
		assertEquals("2024/03/05 06:07:08", NativeInterface.getTimestamp(path));

		// Resets the scan record so this sync's scan can be seen on its own.
		ShadowMediaScannerConnection.reset();
		NativeInterface.syncFile(path);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// When the file is gone, syncFile deletes the media row whose selection argument is the
		// path, instead of scanning.
		new File(path).delete();
		NativeInterface.syncFile(path);
		// The first and only delete statement recorded.
		ShadowContentResolver.DeleteStatement delete = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
		assertEquals(MediaStore.Files.getContentUri("external"), delete.getUri());
		assertArrayEquals(new String[] {path}, delete.getSelectionArgs());
	}

	@Test
	public void filesOpenOrShareThroughTheFileProviderOrToastWithoutAnApp() throws Exception {
		File file = new File(docs, "data.csv");
		Files.write(file.toPath(), new byte[] {'1'});
		// With no handlers, canExcel is false and both calls show the given fallback text as a
		// toast.
		assertFalse(NativeInterface.canExcel());
		NativeInterface.openExcel(file.getPath(), "Open", "No viewer");
		assertEquals("No viewer", ShadowToast.getTextOfLatestToast());
		NativeInterface.openOtherApps(file.getPath(), "Share", "No app");
		assertEquals("No app", ShadowToast.getTextOfLatestToast());

		// The viewer handles the Excel and CSV types, and the mailer handles text/plain sends.
		install("viewer", Intent.ACTION_VIEW, "application/vnd.ms-excel");
		install("viewer", Intent.ACTION_VIEW, "text/csv");
		install("mailer", Intent.ACTION_SEND, "text/plain");
		assertTrue(NativeInterface.canExcel());
		NativeInterface.openExcel(file.getPath(), "Open", "No viewer");
		Intent view = shadowOf(activity).getNextStartedActivity();
		// Files go out as fileprovider content Uris with a read grant, and the content reads back
		// as "1".
		assertEquals("jp.co.dorsazo.kewbt.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver proves the Uri resolves to the file.
		assertEquals("1", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

		NativeInterface.openOtherApps(file.getPath(), "Share", "No app");
		// Sharing wraps an ACTION_SEND in a chooser whose EXTRA_STREAM is the same content Uri.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(activity).clearNextStartedActivities();
		// A missing file starts nothing.
		NativeInterface.openExcel(new File(docs, "missing.csv").getPath(), "Open", "No viewer");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
