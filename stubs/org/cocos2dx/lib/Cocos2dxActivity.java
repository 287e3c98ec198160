/*
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this project. Like the engine,
 * it loads the game's native library named by the activity's android.app.lib_name meta-data; its
 * GL view renders nothing, and queueEvent runs the event at once instead of on a GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private GLSurfaceView glSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			System.loadLibrary(info.metaData.getString("android.app.lib_name"));
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		glSurfaceView = new GLSurfaceView(this) {
			@Override
			public void queueEvent(Runnable event) {
				event.run();
			}
		};
		setContentView(glSurfaceView);
	}

	public GLSurfaceView getGLSurfaceView() {
		return glSurfaceView;
	}
}
