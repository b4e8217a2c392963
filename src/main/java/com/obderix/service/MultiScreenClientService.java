/*
 * Runs as a started service around the MultiScreenClient singleton. onCreate attaches a listener
 * to it, and each onStart connects its socket on a background thread; if that works and the saved
 * status is true, it turns the virtual IME on. The listener acknowledges flagged actions and
 * starts VirtualIMEClientService when an enable action carries an integer 0. enableVIME and
 * disableVIME drive the client and store the outcome in a private shared-preferences boolean,
 * which the next onStart reads back. onDestroy stops the IME service and shuts the client down.
 */
package com.obderix.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selnelor.multiscreen.vime.model.Action;
import com.selnelor.multiscreen.vime.model.MessageListener;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;

public class MultiScreenClientService extends Service {
	private final static String TAG = "MultiScreenClientService";

	/**
	 * Set in onCreate and not cleared in onDestroy, so getMultiScreenService returns null only
	 * before the first onCreate and otherwise returns the last created instance.
	 */
	static MultiScreenClientService screenService = null;

	private MultiScreenClient multiScreenClient = null;
	/**
	 * Written by the connect thread in onStart and by enableVIME/disableVIME, so it holds
	 * whichever of those results came last.
	 */
	private boolean connect = false;

	private final int HANDER_MSG_RESPONSE_ENABLE = 4354;
	private int HANDLER_MSG_SHOW_TIP = 256;

	private String VIME_STATUS_FILE_NAME = "VIMEStatus";
	private String VIME_STATUS_KEY = "status";

	/**
	 * Bound to the thread that builds the service, so showUserTip may be called from any thread
	 * and the Toast still appears on this handler's thread.
	 */
	Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (HANDLER_MSG_SHOW_TIP == msg.what) {
				Toast.makeText(MultiScreenClientService.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	MessageListener messageListener = new MessageListener() {

		public synchronized void dealMessage(Action curMessage) {
			Log.v(TAG, "==========MessageListener.dealMessage===========");
			if (curMessage.getResponseFlag() == "yes") {
				Log.v(TAG, "==========yes==========");
				if (multiScreenClient != null) {
					multiScreenClient.responseMessage();
				}
			}

			// Only this id is acted on; any other id is logged and dropped, after any
			// acknowledgement above has already been sent.
			if (curMessage.getId() == HANDER_MSG_RESPONSE_ENABLE) {
				Log.v(TAG, "==========HANDER_MSG_RESPONSE_ENABLE==========");
				int argumnetSize = curMessage.getArgumentList().size();
				Log.v(TAG, "argmentSize=" + argumnetSize);
				// An empty list or null first entry is only logged; the IME service starts only
				// for an Integer value of 0, so a value of 1 or a String ends in the refusal
				// branch.
				if (argumnetSize < 1 || curMessage.getArgument(0) == null) {
					Log.v(TAG, "the first argumnent is null");
				} else if (curMessage.getArgument(0).getVaule() instanceof Integer
						&& ((Integer) curMessage.getArgument(0).getVaule()).intValue() == 0) {
					Intent serviceIntent = new Intent(MultiScreenClientService.this, VirtualIMEClientService.class);
					startService(serviceIntent);
					Log.v(TAG, "start VirtualIMEClientService ");
				} else {
					Log.v(TAG, "can not start VirtualIMEClientService ");
				}
			} else {
				Log.v(TAG, "==========Wrong Message!==========");
			}
		}

		public void showUserTip(String tipMsg) {
			Message message = new Message();

			message.what = HANDLER_MSG_SHOW_TIP;
			message.obj = tipMsg;

			mHander.sendMessage(message);
		}
	};

	@Override
	public void onCreate() {
		Log.v(TAG, "==========MultiScreenClientService.onCreate===========");
		multiScreenClient = MultiScreenClient.getInstance();
		// onCreate always runs before the first onStart, so the listener is in place before the
		// connect thread opens the socket.
		multiScreenClient.setMessageListener(messageListener);
		Log.v(TAG, "multiScreenClient.hostIP = " + multiScreenClient.hostIP);
		Log.v(TAG, "multiScreenClient.hostPort = " + multiScreenClient.hostPort);

		screenService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "==========MultiScreenClientService.onBind===========");
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		// Connecting runs off the main thread, so onStart returns at once and its log line can
		// print before the connection result is known.
		Thread startSocketThread = new Thread() {
			@Override
			public void run() {
				if (multiScreenClient != null) {
					connect = multiScreenClient.startSocketConnect(
							multiScreenClient.getMultiScreenHostIP(),
							multiScreenClient.getMultiScreenHostPort());
				}

				if (!connect) {
					Log.d(TAG, "==========reture the input ip interface========");
				} else {
					try {
						if (multiScreenClient != null) {
							// The preference defaults to false when never written, so a fresh
							// install connects without enabling the IME.
							if (readVIMEStatusPreference()) {
								multiScreenClient.enableVirtualIME();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG,
								"======exception reture the input ip interface====");
					}
				}

			}
		};

		startSocketThread.start();

		Log.v(TAG, "==========MultiScreenClientService.onStart===========");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The IME service is stopped along with this one, then the client is told to disable the
		// IME and drop its socket; nulling the field sends later enableVIME/disableVIME calls down
		// their null branch.
		Intent serviceIntent = new Intent(MultiScreenClientService.this,
				VirtualIMEClientService.class);
		stopService(serviceIntent);
		if (multiScreenClient != null) {
			multiScreenClient.disableVirtualIME();
			multiScreenClient.disableSocketConnect();
		}

		Log.e(TAG, "==========MultiScreenClientService.onDestroy===========");

		multiScreenClient = null;
	}

	public static MultiScreenClientService getMultiScreenService() {
		return screenService;
	}

	/**
	 * Returns true only when the client reports success; the preference is written on every path,
	 * false for a null client or failure, so onStart re-enables only after a success.
	 */
	public boolean enableVIME() {
		if (multiScreenClient == null) {
			writeVIMEStatusPreference(false);

			return false;
		} else {
			connect = multiScreenClient.enableVirtualIME();
			if (!connect) {
				writeVIMEStatusPreference(false);

				return false;
			} else {
				writeVIMEStatusPreference(true);

				return true;
			}
		}
	}

	public boolean disableVIME() {
		if (multiScreenClient == null) {
			// A null client or failed disable stores true and only a success stores false, so
			// onStart keeps re-enabling the IME until a disable goes through.
			writeVIMEStatusPreference(true);

			return false;
		} else {
			connect = multiScreenClient.disableVirtualIME();
			if (!connect) {
				writeVIMEStatusPreference(true);

				return false;
			} else {
				writeVIMEStatusPreference(false);

				return true;
			}
		}
	}

	public boolean readVIMEStatusPreference() {
		SharedPreferences prefrence = this.getSharedPreferences(VIME_STATUS_FILE_NAME, MODE_PRIVATE);

		return prefrence.getBoolean(VIME_STATUS_KEY, false);
	}

	public void writeVIMEStatusPreference(boolean curStatus) {
		SharedPreferences.Editor prefrenceEdit = this.getSharedPreferences(VIME_STATUS_FILE_NAME, MODE_PRIVATE).edit();

		prefrenceEdit.putBoolean(VIME_STATUS_KEY, curStatus);

		// commit writes synchronously, so the stored value is in place before enableVIME or
		// disableVIME returns.
		prefrenceEdit.commit();
	}
}
