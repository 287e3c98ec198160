package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class Permissions {
	/**
	 * Returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is granted.
	 */
	public static int check(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
