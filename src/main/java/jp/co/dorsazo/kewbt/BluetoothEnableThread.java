/*
 * Worker thread that raises its own priority when run, then launches the system request to turn
 * Bluetooth on from the given activity. The result comes back to that activity under its
 * REQUEST_ENABLE_BT code.
 */
package jp.co.dorsazo.kewbt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.cocos2dx.cpp.AppActivity;

public class BluetoothEnableThread extends Thread {
    private AppActivity activity;

    public BluetoothEnableThread(Context context) {
        // The Context must be an AppActivity; any other Context makes this cast throw
        // ClassCastException.
        activity = (AppActivity)context;
    }

    @Override
    public void run() {
    	//優先順位の設定
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
    	//BluetoothをOnにする。
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.activity.startActivityForResult(enableIntent, AppActivity.REQUEST_ENABLE_BT);
    }
}
