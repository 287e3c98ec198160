/*
 * Turns a file: or content: Uri into a filesystem path. A file: Uri gives its path directly. A
 * content: Uri is queried for the media _data column. Any other scheme, a null cursor or an empty
 * cursor falls through to null.
 */
package jp.co.dorsazo.kewbt;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriPathResolver {
	/**
	 * The file behind a file: Uri, or the _data column of a MediaStore content: Uri; null when
	 * neither gives one.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equals(uri.getScheme())) {
			// The projection holds only the DATA column, so index 0 in the cursor is that column.
			Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				try {
					// Only the first row is read; an empty result leaves the method returning
					// null.
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				} finally {
					// Runs after the return value has been read, so the cursor is closed on every
					// path that opened it.
					cursor.close();
				}
			}
		}
		// Reached for other schemes, a null cursor or no rows. In the tests, a row id outside the
		// provider's range ends here.
		return null;
	}
}
