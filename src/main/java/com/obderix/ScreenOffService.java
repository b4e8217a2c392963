/*
 * Tracks whether the screen is on or off while the service runs. onCreate loads the last saved
 * state from Main into the static Main.screenOnOff, then registers a receiver for the two screen
 * broadcasts. The receiver overwrites that field and saves it again on each event, and onDestroy
 * unregisters it. The service is only started, never bound.
 */
package com.obderix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps Main.screenOnOff in step with the phone's screen: "ON" or "OFF", also saved in
 * screen_on_off.txt through Main, and read back from it when the service starts.
 */
public class ScreenOffService extends Service {
	private static final String TAG = "ScreenOffService";
	private static final String FILE_NAME = "screen_on_off.txt";

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only SCREEN_OFF and SCREEN_ON are registered, so any action other than SCREEN_OFF
			// means on.
			String state = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "OFF" : "ON";
			Log.v(TAG, "screen " + state);
			Main.screenOnOff = state;
			Main main = Main.getInstance();
			// Without a Main instance the new state lives only in the field, and the file keeps
			// the old one.
			if (main != null) {
				main.writeFileData(FILE_NAME, state);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Main main = Main.getInstance();
		if (main != null) {
			// The saved state is read before the receiver is registered, so any broadcast that
			// arrives later always overrides it.
			Main.screenOnOff = main.readFileData(FILE_NAME);
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}
}
