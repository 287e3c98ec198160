/*
 * Static bridge between native code and Android media. init stores the activity. The gallery
 * picker or camera is launched with fixed request codes. onActivityResult turns the returned image
 * into a file path and queues the native sendImageData call on the GL thread. showCameraUI must
 * run before a camera result arrives, because it creates the MediaStore entry that the result
 * reads back. Other helpers convert image files to and from Base64 text and copy an image into the
 * public Pictures folder under a timestamped name.
 */
package jp.co.dorsazo.kewbt;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DrawView {
	  /**
	   * Set by init; the launch, result, path lookup and media-scan code all read it, so init must
	   * come first.
	   */
	  static Cocos2dxActivity _context;
	  /**
	   * onActivityResult compares the returned requestCode with these two values to tell gallery
	   * results from camera results.
	   */
	  private static final int REQUEST_IMAGE = 1001;
	  private static final int REQUEST_CAMERA = 1002;
		/**
		 * Written by showCameraUI and read when the camera result arrives; it must stay static so
		 * it still holds the Uri between those two calls.
		 */
		private static Uri cameraUri;
		/**
		 * Implemented in native code; the gallery and camera results call it through the GL thread queue.
		 */
		public static native void sendImageData(String filepath);

		/**
		 * Decodes single-line Base64 and writes the bytes to path, creating the file or truncating
		 * an existing one. Every failure, including malformed Base64, is only printed, and the
		 * method returns normally.
		 */
		public static void decodeByBase64(String base64Data, String path) {
			Log.i("DrawView", "decodeByBase64() " + path);
			try{
				byte[] decode = Base64.decode(base64Data, Base64.NO_WRAP);
				File file = new File(path);
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(decode);
				fos.flush();
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Decodes the file to a full Bitmap first, so any format BitmapFactory reads is accepted,
		 * then re-encodes it as JPEG at quality 50 and returns single-line Base64.
		 */
		public static String encodeToJpegBase64(String path) {
			Log.i("DrawView", "encodeToBase64() " + path);
			Bitmap image = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			byte[] b = baos.toByteArray();
			return Base64.encodeToString(b, Base64.NO_WRAP);
		}

		/**
		 * Works like the JPEG variant but produces PNG; PNG is lossless, so Bitmap.compress
		 * ignores the quality value 30.
		 */
		public static String encodeToPngBase64(String path) {
			Log.i("DrawView", "encodeToBase64() " + path);
			Bitmap image = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 30, baos);
			byte[] b = baos.toByteArray();
			return Base64.encodeToString(b, Base64.NO_WRAP);
		}

		/**
		 * Copies the file at path into the public Pictures directory as kew plus a yyyyMMddHHmmss
		 * stamp, keeping the source extension. Two saves within the same second get the same name,
		 * and the later copy overwrites the earlier one.
		 */
		public static void imageSave( String path ) {
			String datestr = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis()));
			String filename = "kew" + datestr;
			// For example, with /a/b.c/img the last dot lies before the last separator, so the
			// test below fails and .jpg is used instead of .c/img.
			int ext = path.lastIndexOf(".");
			// Keeps the source extension including the dot; with no dot in the file name, or a dot
			// only at index 0, .jpg is used.
			if (ext > 0 && ext > path.lastIndexOf(File.separator)) {
				filename += path.substring(ext);
			} else {
				filename += ".jpg";
			}
			File storagedir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File imagefile = new File(storagedir, filename);
			File sourcefile = new File(path);
			FileInputStream inStream = null;
			FileOutputStream outStream = null;

			try {
				inStream = new FileInputStream(sourcefile);
				outStream = new FileOutputStream(imagefile);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();
				// transferTo may move fewer bytes than requested, so the loop adds each return to
				// offset until it reaches the source size; size only caps each call.
				long offset = 0;
				long size = inChannel.size();
				while (offset < inChannel.size()) {
					offset += inChannel.transferTo(offset, size, outChannel);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Hands the new copy to the media scanner, which runs asynchronously, so that gallery
			// apps can list it.
			if (imagefile.exists()) {
				MediaScannerConnection.scanFile(_context, new String[]{imagefile.getAbsolutePath()}, null, null);
			}
		}

		/**
		 * Must run before showImageUI, showCameraUI, onActivityResult and imageSave, which all use
		 * the stored activity.
		 */
		public static void init(Cocos2dxActivity context) {
			Log.i("DrawView", "init()");
			_context = context;
		}

		public static void log(String text) {
			Log.i("C++", text);
		}

	    public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
	      
	      Log.i("DrawView", "onActivityResult()");
	      
	      // Cancelled or failed results are ignored for both request codes.
	      if (resultCode == Cocos2dxActivity.RESULT_OK) {
	          switch (requestCode) {
	          case REQUEST_IMAGE:
	        	  // For a gallery pick the image Uri comes from the result Intent; the path is
	        	  // held in a final local because the Runnable reads it later on the GL thread.
	        	  final Uri uri = data.getData();
	        	  final String path = UriPathResolver.getPath(_context, uri);
	        	  Log.i("DrawView", "onActivityResult()　path：" + path);
	        	  
	        	  _context.getGLSurfaceView().queueEvent(new Runnable() {
	        		  @Override
	        		  public void run() {
	        			  sendImageData( path );
	        		  }
	        	  });
	            break;
	          case REQUEST_CAMERA:
	        	  // For the camera, the path comes from the Uri that showCameraUI created, because
	        	  // the camera wrote its photo to that EXTRA_OUTPUT target.
	        	  final String path2 = UriPathResolver.getPath(_context, cameraUri);
	        	  _context.getGLSurfaceView().queueEvent(new Runnable() {
	        		  @Override
	        		  public void run() {
	        			  sendImageData( path2 );
	        		  }
	        	  });
	            break;

	          default:
	            break;
	          }
	      }
	    }

	    public static void onResume() { }
	    /**
	     * Inserts an image row titled with the current millisecond count into external MediaStore.
	     * Its Uri is passed as EXTRA_OUTPUT so the camera writes the photo there. The Uri is kept
	     * in cameraUri for the REQUEST_CAMERA result.
	     */
	    public static void showCameraUI() {
	      Log.i("DrawView", "showCameraUI()");

	  	  String img = System.currentTimeMillis() + ".jpg";
	      ContentValues values = new ContentValues();
	      values.put(MediaStore.Images.Media.TITLE, img);
	      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	      cameraUri = _context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    	      
	      Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	      intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

	      Log.i("DrawView", "setting intentCamera");  
	      _context.startActivityForResult(intentCamera, REQUEST_CAMERA);
	    }

	    public static void showImageUI() {
	      Log.i("DrawView", "showImageUI()");
	      
	      Log.i("DrawView", "intentGallery");  
	      Log.i("DrawView", "Build.VERSION.SDK_INT >= 19");
	      Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	      intentGallery.setType("image/*");
	      Log.i("DrawView", "setting intentGallery");  
	      _context.startActivityForResult(intentGallery, REQUEST_IMAGE);
	    }
}
