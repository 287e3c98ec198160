/*
 * Static services that share one stored Context. init sets up the location helper and the BLE
 * manager and picks the documents folder. On Android 11 and later, it moves an older public KEW-BT
 * folder into app-specific storage on a background thread. isReady reports false until that folder
 * is set, then requires the storage permissions below Android 13, then defers to BLE. The other
 * methods open files and maps through Intents and FileProvider, lock screen rotation, convert
 * Shift_JIS text, and write CSV files while keeping MediaStore in step.
 */
package jp.co.dorsazo.kewbt;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeInterface {
	/**
	 * Set in init; the Intent, permission, rotation and MediaStore calls all go through it, so
	 * init must run first.
	 */
	static Context _context;
	/**
	 * Volatile because the migration thread writes it while isReady may read it on another thread;
	 * null means the folder is not settled yet.
	 */
	static volatile String _pathDocuments;
	/**
	 * Non-null only while a migration runs; isReady dismisses and clears it once the folder is
	 * set.
	 */
	static ProgressDialog _pdlg;
	/**
	 * Null before init; enableLocation and disableLocation check for that, while
	 * getCurrentLocation needs init to have run.
	 */
	static LocationHelper _locmgr;
	
	/**
	 * Values for lockType in lockRotation; any other value gets the same locked-current result as
	 * LOCKROTATION_CURRENT.
	 */
	static final int LOCKROTATION_CURRENT = 0;
	static final int LOCKROTATION_PORTRAIT = 1;
	static final int LOCKROTATION_LANDSCAPE = 2;
	
	/**
	 * True when some installed activity resolves an ACTION_VIEW Intent carrying the Excel MIME
	 * type.
	 */
	public static boolean canExcel() {
		Intent intentExt = new Intent();
		intentExt.setAction(android.content.Intent.ACTION_VIEW);
		intentExt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String myMimeType = "application/vnd.ms-excel";
		intentExt.setType(myMimeType);
	    PackageManager pm = _context.getPackageManager();
        if (intentExt.resolveActivity(pm) != null) {
			return true;
        } 
        return false;
	}
	
	/**
	 * Moves rather than copies. Each file is renamed into dst and so leaves src. Each subdirectory
	 * is recreated under dst and handled recursively, while the emptied source directories remain.
	 * renameTo failures are ignored, and a src that can't be listed leaves only the new dst.
	 */
	private static void copyDir(File src, File dst) {
		// mkdir creates only the last path element, so dst's parent must already exist; an
		// existing dst is reused.
		dst.mkdir();
		File[] children = src.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// For example, dst /d/KEW-BT with child a.csv gives /d/KEW-BT/a.csv.
			File item = new File(dst.getAbsoluteFile() + File.separator + child.getName());
			if (child.isFile()) {
			   //ファイルなら
			   child.renameTo(item);
			} else if (child.isDirectory()) {
			   //ディレクトリなら
				copyDir(child, item);
			}
		}
	}
	
	public static void disableLocation() {
		if (_locmgr != null) {
			_locmgr.disable();
		}
	}
	
	public static void enableLocation() {
		if (_locmgr != null) {
			_locmgr.enable();
		}
	}
	
	/**
	 * Joins latitude and longitude with a comma, the lat,lng form that openMapApp places into a
	 * geo: URI.
	 */
	public static String getCurrentLocation() {
		return _locmgr.getLatitude() + "," + _locmgr.getLongitude();
	}
	
	/**
	 * Returns null until init has set the folder, and during a migration until the background move
	 * finishes.
	 */
	static String getDocumentDirectory() {
		return _pathDocuments;
	}
	
	public static String getLocationName(String outCityName) {
		return "";
	}
	
	/**
	 * Formats in the default time zone; a missing file has lastModified 0 and therefore yields the
	 * epoch start.
	 */
	static String getTimestamp(String path) {
		File file = new File(path);
		Date date = new Date(file.lastModified());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");	 
		return sdf.format(date);
	}
	
	/**
	 * Returns versionName of this app's own package, or an empty string if the lookup throws.
	 */
	public static String getVersionNo() {
		PackageInfo info = null;
		try {
			PackageManager pm = _context.getPackageManager();
			info = pm.getPackageInfo(_context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return info.versionName;
	}
	
	/**
	 * Must be called before the other methods; it also initializes BLE with the same Context.
	 */
	public static void init(Context context) {
		_context = context;
		_locmgr = new LocationHelper( context );
		BLE.init(context);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Android 11 or later
			// App-specific external storage, which this app can write without storage permissions
			// on these versions.
			File datadoc = _context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			final File kewPath = new File( datadoc.getAbsolutePath() + "/KEW-BT/" );
			final File dataPath = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/KEW-BT/" );
			// Migrates only when the new KEW-BT folder is absent and the old public one exists.
			// copyDir creates kewPath, so later calls take the else branch.
			if (!kewPath.exists() && dataPath.exists() && dataPath.isDirectory()) {
				// The dialog stays up until isReady sees _pathDocuments set; its message is a
				// localized notice followed by the destination path.
				_pdlg = new ProgressDialog(context);
				_pdlg.setMessage(context.getString(R.string.migrationNotice) + "\"/Android/data/jp.co.dorsazo.kewbt/files/Documents/KEW-BT/\"");
				_pdlg.show();
				// _pathDocuments is written only after copyDir returns, and that write is what
				// tells isReady the move is complete.
				new Thread(new Runnable() {
					@Override
					public void run() {
						copyDir(dataPath, kewPath);
						_pathDocuments = datadoc.getAbsolutePath();
					}
				}).start();
			} else {
				_pathDocuments = datadoc.getAbsolutePath();
			}
		} else { // Android 10 or earlier
			// Before Android 11 the shared public Documents folder is used directly.
			_pathDocuments = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
		}
	}
	
	/**
	 * Returns false while a migration is pending, then dismisses its dialog once. Below Android 13
	 * it also requires both storage permissions, and finally it returns BLE.isEnable.
	 */
	static boolean isReady() {
		if (_pdlg != null) {
			if (_pathDocuments == null) {
				return false;
			}
			// _pdlg is cleared after dismissal so that later calls go straight to the permission
			// checks.
			_pdlg.dismiss();
			_pdlg = null;
		}
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) { // Android 13 or later
        	// do nothing
        } else {
			// Any permission that is not granted makes the app report not ready.
			if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
        }
		return BLE.isEnable();
	}
	
	/**
	 * PORTRAIT fixes portrait, LANDSCAPE allows either landscape side through the sensor, and
	 * CURRENT or any unknown value freezes the current orientation. _context must be an Activity,
	 * or the cast throws ClassCastException.
	 */
	static void lockRotation(int lockType) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		switch (lockType) {
		case LOCKROTATION_PORTRAIT:	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		case LOCKROTATION_LANDSCAPE: orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; break;
		case LOCKROTATION_CURRENT: break;
		}
		((Activity)_context).setRequestedOrientation(orientation);
	}
	
    /**
     * Returns silently when path is missing. Otherwise it shares the file through this app's
     * FileProvider authority, the package name plus .fileprovider, as text/csv. When no viewer
     * resolves, it shows msgimp as a toast.
     */
    public static void openExcel( String path, String title, String msgimp) {
    	Intent intentExt = new Intent();
        //アクション指定(閲覧用)
        intentExt.setAction(android.content.Intent.ACTION_VIEW);
 
        // 開くデータの格納場所を指定
        File file = new File(path);
        if (!file.exists()) {
        	return;
        }
        // The file must lie under a path this provider is configured to share, or getUriForFile
        // throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", file);

        String myMimeType = "text/csv";
        intentExt.setDataAndType(fileUri, myMimeType);
 
        // The grant lets the receiving app read the content Uri without its own storage access.
        intentExt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    PackageManager pm = _context.getPackageManager();
        if (intentExt.resolveActivity(pm) != null) {
	        _context.startActivity(intentExt);
        } else {
        	Toast.makeText(_context, msgimp, Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * Builds geo:LOC?q=LOC, for example 1.5,2.5 gives geo:1.5,2.5?q=1.5,2.5, and restricts the
     * Intent to the Google Maps package. It returns false when nothing in that package resolves
     * the Intent.
     */
    public static boolean openMapApp(String location) {
	    Uri gmmIntentUri = Uri.parse("geo:" + location + "?q=" + location);
	    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
	    mapIntent.setPackage("com.google.android.apps.maps");
	    PackageManager pm = _context.getPackageManager();
	    if (mapIntent.resolveActivity(pm) != null) {
	    	_context.startActivity(mapIntent);
	    	return true;
	    }
	    return false;
    }
    
    /**
     * Sends the file through a chooser titled with title. setType after setDataAndType clears the
     * data Uri, so the file travels only as the EXTRA_STREAM extra, typed text/plain.
     */
    public static void openOtherApps(String path, String title, String msgimp) {
    	Intent intentExt = new Intent();
        //アクション指定(共有用)
        intentExt.setAction(android.content.Intent.ACTION_SEND);
 
        // 開くデータの格納場所を指定
        File file = new File(path);
        if (!file.exists()) {
        	return;
        }
        Uri fileUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", file);

        String myMimeType = "text/plain";
        intentExt.setDataAndType(fileUri, myMimeType);
        intentExt.putExtra(Intent.EXTRA_STREAM, fileUri);
        intentExt.setType("text/plain");
 
        intentExt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 
	    PackageManager pm = _context.getPackageManager();
        // The chooser starts only when some app accepts the share Intent; otherwise msgimp is
        // shown as a toast.
        if (intentExt.resolveActivity(pm) != null) {
        	_context.startActivity(Intent.createChooser(intentExt, title));
        } else {
			Toast.makeText(_context, msgimp, Toast.LENGTH_SHORT).show();
        }
    }
    
 	/**
 	 * Decodes the bytes as Shift_JIS; the round trip through UTF-8 bytes gives back the same
 	 * String. Malformed bytes become replacement characters, and only a thrown exception yields
 	 * the empty string.
 	 */
 	public static String sjis2utf8(byte[] sjisdata) {
		try {
			byte[] dest = new String(sjisdata, "SJIS").getBytes("UTF8");
			return new String(dest, "UTF8");
		} catch (Exception e) {
			return "";
		}
 	}
 	
 	/**
 	 * An existing file is rescanned, and a missing one has its MediaStore row deleted. Directories
 	 * are skipped, and nothing happens before init.
 	 */
 	public static void syncFile(String filename) {
 		if (_context == null) {
 			return;
 		}
 		File file = new File( filename );
 		if (file.isDirectory()) {
 			return;
 		}
 		if (file.exists()) {
 			MediaScannerConnection.scanFile(_context, new String[]{filename}, null, null);
 		} else {
 			// The row is matched exactly on the _data column, so filename must be the same
 			// absolute path MediaStore recorded.
 			_context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[] {filename});
 		}
 	}
 	
	/**
	 * Returns orientation control to the system, undoing lockRotation.
	 */
	static void unlockRotation() {
		((Activity)_context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Writes buffer as UTF-8 after three fixed leading bytes, replacing any existing file. The
	 * media scanner is then asked to index the file as text/csv.
	 */
	static void writeToFile(String buffer, String filename) {
		File file = new File(filename);
		// The old MediaStore row is removed first, FileOutputStream then truncates the file, and
		// the scan at the end registers it again.
		if (file.exists()) {
			_context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[] {filename});
		}
  		BufferedWriter writer = null;
  		OutputStreamWriter osw = null;
  		FileOutputStream fos = null;
  		try {
  			fos = new FileOutputStream(file);
  			// These bytes go to the raw stream before the writer exists, so they come ahead of the
  			// encoded text.
  			fos.write(0xEF);
			fos.write(0xBB);
			fos.write(0xBF);
  			osw = new OutputStreamWriter(fos, "UTF-8");
  			writer = new BufferedWriter(osw);
  			writer.write(buffer);
  			writer.flush();
  			osw.flush();
  			fos.flush();
  			osw.close();
  			fos.close();
  		}catch(Exception e){
  		}finally{
  			try{
  				//2つのwriterを閉じる
  				writer.close();
  			}catch(Exception e){}
  			try{
  				osw.close();
  			}catch(Exception e){}
  			try{
  				fos.close();
  			}catch(Exception e){}
  		}
  		// The scan runs even when writing failed, with the MIME type given explicitly.
  		MediaScannerConnection.scanFile(_context,new String[]{filename},new String[]{"text/csv"},null);
	}
}
