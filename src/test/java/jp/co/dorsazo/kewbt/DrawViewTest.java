/*
 * Tests DrawView's gallery, camera, Base64 and save-to-Pictures paths through AppActivity. A small
 * content provider registered under the MediaStore authority answers inserts and _data queries
 * with files in Pictures. DrawView reports chosen paths to the game under the log tag "C++", and
 * lastGameLog() reads the latest one. Activity results are fed back through the shadow activity
 * with the request codes DrawView used.
 */
package jp.co.dorsazo.kewbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Gallery, camera, Base64, saving into Pictures. */
@RunWith(RobolectricTestRunner.class)
public class DrawViewTest {
	/** Plays Android's media store: each inserted image gets a row whose _data is a file in Pictures. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Row n's _data is data.get(n - 1); rows are only ever appended.
		 */
		final List<String> data = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			// The row's file is Pictures/TITLE; with no TITLE, values.getAsString gives null and
			// File puts the file directly in Pictures.
			data.add(new File(pictures, values.getAsString(MediaStore.Images.Media.TITLE)).getPath());
			// The id is the new list size, so the first insert gets id 1.
			return ContentUris.withAppendedId(uri, data.size());
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// An id outside 1 to size gives an empty cursor, which UriPathResolver turns into
			// null.
			int row = (int) ContentUris.parseId(uri);
			if (row >= 1 && row <= data.size()) {
				cursor.addRow(new Object[] {data.get(row - 1)});
			}
			return cursor;
		}
	}

	static File pictures;
	AppActivity activity;
	MediaStoreProvider media;

	@Before
	public void start() {
		pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// Registered under MediaStore.AUTHORITY, so DrawView's MediaStore URIs and queries reach
		// this provider.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		activity = AppActivityTest.start();
	}

	/**
	 * Pops started activities until one is not the code-2 permission request from AppActivity's
	 * start-up.
	 */
	ShadowActivity.IntentForResult started() {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started.requestCode == 2);
		return started;
	}

	/**
	 * Null when nothing has been logged, which is how a cancelled pick is told apart.
	 */
	String lastGameLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("C++");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	/**
	 * Writes an 8 × 8 red PNG into the app's documents folder, under the given name even when it
	 * has no extension.
	 */
	File image(String name) throws Exception {
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void galleryPickReachesTheGameOnlyWhenOk() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "a.jpg");
		// The first insert in this test, so this is row 1 with _data Pictures/a.jpg.
		Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		DrawView.showImageUI();
		ShadowActivity.IntentForResult picker = started();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// 1001 is the gallery request code; AppActivity passes it on to DrawView because it is not
		// 1.
		assertEquals(1001, picker.requestCode);

		// A cancelled pick reaches the game with nothing.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals(null, lastGameLog());
		// A content Uri is resolved through the provider's _data column.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(new File(pictures, "a.jpg").getPath(), lastGameLog());
		File file = image("b.png");
		// A file Uri gives its own path without a query.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(file.getPath(), lastGameLog());
	}

	@Test
	public void cameraWritesIntoANewMediaEntryWhosePathReachesTheGame() {
		DrawView.showCameraUI();
		ShadowActivity.IntentForResult camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1002, camera.requestCode);
		// The camera writes into a new media row, id 1 because it is the first insert.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(1, ContentUris.parseId(output));

		// Data is null: the path comes from the Uri created before the camera started, not from
		// the result.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(media.data.get(0), lastGameLog());
		assertTrue(lastGameLog().endsWith(".jpg"));
	}

	@Test
	public void imagesGoToBase64AndBack() throws Exception {
		String path = image("c.png").getPath();
		// JPEG output starts with the FF D8 start-of-image marker.
		byte[] jpeg = Base64.decode(DrawView.encodeToJpegBase64(path), Base64.NO_WRAP);
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		String png = DrawView.encodeToPngBase64(path);
		// PNG output starts with the 0x89 'P' 'N' 'G' signature.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Base64.decode(png, Base64.NO_WRAP), 4));

		File copy = new File(pictures, "d.png");
		// Decoding writes exactly the encoded bytes to the given path.
		DrawView.decodeByBase64(png, copy.getPath());
		assertArrayEquals(Base64.decode(png, Base64.NO_WRAP), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void saveCopiesIntoPicturesKeepingTheExtensionAndScansIt() throws Exception {
		File source = image("e.png");
		DrawView.imageSave(source.getPath());
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		// Named kew, then 14 digits, then the source's extension.
		assertTrue(saved[0].getName().matches("kew\\d{14}\\.png"));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved[0].toPath()));
		// The saved copy is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		saved[0].delete();

		// A source named without an extension.
		File plain = image("logo");
		// The path contains the dotted package name, so this checks that the extension comes from
		// the file name alone.
		assertTrue(plain.getPath().contains("jp.co.dorsazo.kewbt"));
		DrawView.imageSave(plain.getPath());
		// No extension in the name gives .jpg.
		assertTrue(pictures.listFiles()[0].getName().matches("kew\\d{14}\\.jpg"));
		pictures.listFiles()[0].delete();

		// A missing source leaves Pictures empty.
		DrawView.imageSave(new File(pictures.getParentFile(), "missing.png").getPath());
		assertEquals(0, pictures.listFiles().length);
	}
}
