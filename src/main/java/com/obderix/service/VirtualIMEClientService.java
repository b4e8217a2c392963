/*
 * Runs the virtual input side. onCreate attaches a listener to the VirtualIMEClient singleton, and
 * each onStart connects its socket on a background thread to the client's own host and port. The
 * listener acknowledges flagged actions and broadcasts android.intent.action.FINISH on an
 * end-input action. On a call-input action that passes hasInputArguments, it launches
 * ContentInputActivity with the input type, IME options, text and cursor as extras. onDestroy
 * sends the same finish broadcast and closes the socket.
 */
package com.obderix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obderix.activity.ContentInputActivity;
import com.selnelor.multiscreen.vime.model.Action;
import com.selnelor.multiscreen.vime.model.MessageListener;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

public class VirtualIMEClientService extends Service {
	private final static String TAG = "VirtualIMEClientService";

	VirtualIMEClient virtualIMEClient = null;
	private boolean connect = false;

	private final int HANDER_MSG_END_INPUT = 20483;
	private final int HANDER_MSG_CALL_INPUT = 20482;
	private int HANDLER_MSG_SHOW_TIP = 256;

	private String VIME_STATUS_FILE_NAME = "VIMEStatus";
	private String VIME_STATUS_KEY = "status";

	/**
	 * Tips posted through showUserTip are only logged here, never shown; other message codes fall
	 * through to default handling.
	 */
	Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (HANDLER_MSG_SHOW_TIP == msg.what) {
				Log.e(TAG, "Handler show message");
			} else {
				super.handleMessage(msg);
			}
		}
	};

	MessageListener messageListener = new MessageListener() {

		public synchronized void dealMessage(Action curMessage) {
			Log.e(TAG, "==========MessageListener.dealMessage===========");
			if (curMessage.getResponseFlag() == "yes") {
				Log.e(TAG, "==========yes==========");
				if (virtualIMEClient != null) {
					virtualIMEClient.responseMessage();
				}
			}

			// Same broadcast action as onDestroy sends, so any receiver registered for it reacts
			// the same way to end-input and to service shutdown.
			if (curMessage.getId() == HANDER_MSG_END_INPUT) {
				Intent intent = new Intent("android.intent.action.FINISH");
				sendBroadcast(intent);
			} else if (curMessage.getId() == HANDER_MSG_CALL_INPUT) {
				Log.e(TAG, "==========HANDER_MSG_CALL_INPUT==========");
				// Checked first so that the casts below cannot throw a ClassCastException or an
				// IndexOutOfBoundsException.
				if (!hasInputArguments(curMessage)) {
					Log.e(TAG, "==========Wrong Message!==========");
					return;
				}
				Intent callIntent = new Intent(VirtualIMEClientService.this,
						ContentInputActivity.class);
				// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP
				// reuses the activity if it is already on top instead of stacking a second copy.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putInt("inputType",
						(Integer) curMessage.getArgument(0).getVaule());
				bundle.putInt("imeOptions",
						(Integer) curMessage.getArgument(1).getVaule());
				// A null text passes the check and is stored as a null string extra.
				bundle.putString("text", (String) curMessage.getArgument(2)
						.getVaule());
				bundle.putInt("cursor",
						(Integer) curMessage.getArgument(3).getVaule());
				Log.e(TAG,
						"inputType="
								+ curMessage.getArgument(0).getVaule());
				Log.e(TAG,
						"imeOptions="
								+ curMessage.getArgument(1).getVaule());
				callIntent.putExtras(bundle);

				startActivity(callIntent);

			} else {
				Log.e(TAG, "==========Wrong Message!==========");
			}
		}

		public void showUserTip(String tipMsg) {
			Message message = new Message();

			message.what = HANDLER_MSG_SHOW_TIP;
			message.obj = tipMsg;

			mHander.sendMessage(message);
			Log.e(TAG, "Handler send message");
		}
	};

	/**
	 * Fails for a null or short list, a null argument, or a wrong value type; for example (1, 6,
	 * null, 0) passes, while (1, 6, "a", "0") fails on the cursor.
	 */
	private static boolean hasInputArguments(Action action) {
		if (action.getArgumentList() == null || action.getArgumentList().size() < 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (action.getArgument(i) == null) {
				return false;
			}
		}
		Object text = action.getArgument(2).getVaule();
		return action.getArgument(0).getVaule() instanceof Integer
				&& action.getArgument(1).getVaule() instanceof Integer
				&& (text == null || text instanceof String)
				&& action.getArgument(3).getVaule() instanceof Integer;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "==========VirtualIMEClientService.onCreate===========");
		virtualIMEClient = VirtualIMEClient.getInstance();
		virtualIMEClient.setMessageListener(messageListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "==========VirtualIMEClientService.onBind===========");
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		Thread startSocketThread = new Thread() {
			@Override
			public void run() {
				if (virtualIMEClient != null) {
					connect = virtualIMEClient.startSocketConnect(virtualIMEClient.getVIMEHostIP(), virtualIMEClient.getVIMEHostPort());
				}
				// The result covers this start only; a failed attempt is logged and never retried.
				Log.v(TAG, "==========connect=" + connect);
				if (connect) {
					Log.e(TAG, "connect success!");
				} else {

					Log.e(TAG, "connect failler!");
				}

			}
		};

		startSocketThread.start();
	}

	@Override
	public void onDestroy() {
		// The broadcast is sent first, then the socket is closed and the reference nulled, so a
		// start thread that has not yet run sees null and skips connecting.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.FINISH");
		sendBroadcast(intent);
		super.onDestroy();
		if (virtualIMEClient != null) {
			virtualIMEClient.disableSocketConnect();
		}

		virtualIMEClient = null;
	}
}
