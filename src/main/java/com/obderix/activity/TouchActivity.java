/*
 * Shows a remote screen's frames in an image view and forwards taps, two-finger gestures and
 * BACK/MENU/HOME keys back to it. Frames arrive over TCP on port 8991: each connection is read to
 * its end, the bytes are stored in the shared image field, and myHandler decodes, scales and shows
 * them on the UI thread. In REFRESHING mode a background loop repeats this, while in ONESHOT mode
 * each tap fetches a single frame. The volatile stop flag and the identity of mThread end the
 * loop. Touches on the view are mapped to 1280x720 coordinates and sent through the static
 * RemoteTouch.
 */
package com.obderix.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.R;
import com.selnelor.multiscreen.protocol.message.TouchRequest;
import com.selnelor.multiscreen.protocol.remote.RemoteKeyboard;
import com.selnelor.multiscreen.protocol.remote.RemoteTouch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class TouchActivity extends BaseActivity {
	private static final String TAG = "TouchActivity";

	/**
	 * Never assigned in this class; while it is null, or touch_open is false, touch events are
	 * still mapped but nothing is sent.
	 */
	public static RemoteTouch touch = null;
	public static String host = null;
	/**
	 * Identifies the one refresh loop allowed to run: starting a loop overwrites it, and the
	 * loop's while test makes any older thread exit on its next pass. Volatile so that the loop
	 * threads see the new value.
	 */
	private static volatile Thread mThread = null;
	/**
	 * ONESHOT fetches one frame per tap of touch_refresh; REFRESHING keeps the background loop
	 * running, and onResume and onPause branch on it.
	 */
	public enum RefreshMode {
		ONESHOT,
		REFRESHING
	}
	public static RefreshMode refreshmode;

	public static boolean touch_open = true;
	private ImageButton touch_back, touch_menu, touch_home;
	private ImageButton touch_refresh, touch_refresh1;
	private DatagramSocket socket;

	private int MWidth = 740;
	private int MHeight = 425;
	private RemoteKeyboard mKeyboard = null;

	int port = 8991;
	private final int MAXDATASIZE = 1448;
	OutputStream os;
	private Handler mHandler = new myHandler();
	byte buf[] = new byte[MAXDATASIZE];
	byte[] image = null;

	/**
	 * One request object reused for every touch event; each handler sets the finger count and the
	 * per-finger entries before sending, always from the UI thread's touch callbacks.
	 */
	TouchRequest info = new TouchRequest();
	/**
	 * Move throttle shared by both touch handlers; it toggles between 0 and 1 so that only every
	 * second ACTION_MOVE is sent.
	 */
	private int count = 0;
	/**
	 * False while getRefreshData runs, so a tap on touch_refresh during a fetch starts a thread
	 * that does nothing.
	 */
	private volatile boolean refreshclickflag = true;

	private ImageView iv;
	private boolean touchrefresh = false;
	/**
	 * Set to end the auto-refresh loop; the loop checks it only between frames, so a frame already
	 * being read still completes.
	 */
	private volatile boolean stop = false;

	/**
	 * Fills the custom R.layout.toast view with the text and shows it as a long toast instead of
	 * the default toast look.
	 */
	private void DisplayToast(String strInfo) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
		              null);
		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(strInfo);
		Toast toastStart = new Toast(this);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(layout);
		toastStart.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// host is static and read before super.onCreate, so both the refresh loop and
		// getRefreshData use the device IP chosen in settings; a null IP disables both fetch
		// paths.
		host = SettingActivity.getInstance().getDeviceIP();
		Log.e(TAG, "host: " + host);
		super.onCreate(savedInstanceState);

		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.touch);
		touch_back = (ImageButton) this.findViewById(R.id.touch_back);
		touch_menu = (ImageButton) this.findViewById(R.id.touch_menu);
		touch_home = (ImageButton) this.findViewById(R.id.touch_home);
		touch_refresh = (ImageButton) this.findViewById(R.id.touch_refresh);
		touch_refresh1 = (ImageButton) this.findViewById(R.id.touch_refresh1);
		iv = (ImageView) this.findViewById(R.id.touchimageview);


		// Each creation starts in REFRESHING, so the onResume that follows onCreate launches the
		// loop.
		refreshmode = RefreshMode.REFRESHING;

		touch_open = true;

		// 按键码为Linux输入键码(BACK/MENU/HOME)
		touch_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press sends a key down and up; with no keyboard connection the press is
				// silently dropped.
				if (KeyboardActivity.keyboard != null)
					KeyboardActivity.keyboard.remoteSendDownAndUpKeyCode(158);
			}
		});

		touch_menu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (KeyboardActivity.keyboard != null)
					KeyboardActivity.keyboard.remoteSendDownAndUpKeyCode(139);

			}
		});

		touch_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (KeyboardActivity.keyboard != null)
					KeyboardActivity.keyboard.remoteSendDownAndUpKeyCode(102);

			}
		});

		DisplayToast(getString(R.string.auto_refresh));
		//手动刷新获取数据
		touch_refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					public void run() {
						// Setting stop asks a running auto loop to end after its current frame
						// before this single fetch starts.
						if (refreshclickflag == true) {
							stop = true;
							getRefreshData();
						}
					}
				}.start();
			}
		});
		//自动刷新获取数据
		touch_refresh.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Only the button swap and the toast depend on the mode; the loop is started even
				// when already REFRESHING, and the new mThread makes the old loop exit.
				if (refreshmode == RefreshMode.ONESHOT) {
					touch_refresh.setVisibility(View.GONE);
					touch_refresh1.setVisibility(View.VISIBLE);
					DisplayToast(getString(R.string.auto_refresh));
					touch_refresh1.setBackgroundResource(R.drawable.refresh_select);
				}
				stop = false;
				//自动刷新 创建线程创建socket连接获取数据
				mThread = new Thread(runnable);
				mThread.start();
				refreshmode = RefreshMode.REFRESHING;
				return true;
			}
		});



		// Back to manual mode: the running loop sees stop and exits after its current frame.
		touch_refresh1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				touch_refresh.setVisibility(View.VISIBLE);
				touch_refresh1.setVisibility(View.GONE);
				DisplayToast(getString(R.string.manual_refresh));
				stop = true;
				refreshmode = RefreshMode.ONESHOT;
			}
		});

		iv.setOnTouchListener(listener);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// onPause only set stop, so a fresh loop is needed to resume auto refresh; in ONESHOT one
		// frame is fetched to refill the view.
		if (refreshmode == RefreshMode.REFRESHING) {
			touch_refresh.setVisibility(View.GONE);
			touch_refresh1.setVisibility(View.VISIBLE);
			touch_refresh1.setBackgroundResource(R.drawable.refresh_select);
			Log.v("onResume", "auto refresh, new Thread");
			stop = false;
			mThread = new Thread(runnable);
			mThread.start();
		} else {
			touch_refresh.setVisibility(View.VISIBLE);
			touch_refresh1.setVisibility(View.GONE);
			Log.v("onResume", "manual refresh, get refresh data");
			new Thread() {
				public void run() {
					getRefreshData();
				}
			}.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//暂停时停止刷新
		if (refreshmode == RefreshMode.REFRESHING) {
			stop = true;
		}
	}


	private Runnable runnable = new Runnable() {
		//自动刷新，没有主机地址时退出
		public void run() {
			// Each pass opens a fresh connection of its own. On an I/O error the loop retries right
			// away until `stop` is set, or until a newer loop has started and takes over.
			while (!stop && mThread == Thread.currentThread()) {
				Socket sock = null;
				try {
					if(host != null) {
						// Each connection is read to EOF (-1) and the whole stream is taken as one
						// frame; the 4096-byte buffer only batches the reads.
						sock = new Socket(host, port);
						DataInputStream is = new DataInputStream(sock.getInputStream());
						BufferedInputStream br = new BufferedInputStream(is);
						byte[] buffer = new byte[4096];
						int totalLen = 0;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						Log.v("getRefreshData", "before br.read(buffer) function");
						while (true) {
							int len = br.read(buffer);
							if (len == -1) {
								break;
							}
							out.write(buffer, 0, len);
							totalLen += len;
						}
						Log.v("runnable", "totalLen: " + totalLen);
						br.close();
						is.close();
						sock.close();
						// image is replaced only after a full read, so the handler never decodes a
						// partial frame, though it may decode a newer frame than the one this
						// message announced.
						image = out.toByteArray();

						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						mHandler.sendMessage(msg);

						try {
							// The 100 ms pause caps the loop at about ten frames per second, not
							// counting connect and transfer time.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// Without a host the loop ends at once instead of spinning.
						break;
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					closeSocket(sock);
				}
			}
		}
	};
	//手动刷新，获取一帧画面
	private void getRefreshData() {

		Socket sock = null;
		try {
			// Cleared here and restored in finally, so every exit path, exceptions included,
			// allows the next tap.
			refreshclickflag = false;
			if(host != null) {
				sock = new Socket(host, port);
				DataInputStream is = new DataInputStream(sock.getInputStream());
				BufferedInputStream br = new BufferedInputStream(is);
				byte[] buffer = new byte[4096];
				int totalLen = 0;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Log.v("getRefreshData", "before br.read(buffer) function");
				while (true) {
					int len = br.read(buffer);
					if (len == -1) {
						break;
					}
					out.write(buffer, 0, len);
					totalLen += len;
				}
				Log.v("getRefreshData", "totalLen: " + totalLen);
				br.close();
				is.close();
				sock.close();
				image = out.toByteArray();

				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket(sock);
		} finally {
			refreshclickflag = true;
		}
	}

	// Closing the socket also closes its streams.
	private static void closeSocket(Socket sock) {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, the UI
	 * thread, so the workers only post what == 1 and every view change happens here.
	 */
	class myHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Decodes whatever image holds when the message is handled; a null result from
				// undecodable bytes is only logged and the old frame stays on screen.
				Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
				if (bmp != null) {
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					int newWidth = iv.getWidth();
					int newHeight = iv.getHeight();
					// Width and height are scaled independently to fill the view, so the aspect
					// ratio is not kept: a 1280x720 frame in a 740x425 view gets scales of about
					// 0.578 and 0.590.
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width,
							height, matrix, true);
					iv.setImageBitmap(resizedBitmap);
				} else {
					Log.e("jdoe", "get bitmap null");
				}
				break;

			default:
				break;
			}
		}
	}



	// 触摸画面适配展示TV屏，映射纵坐标
	protected int mapingTouchPanelPointHeight(float y) {
		// The cast applies to y before the multiply, so the fraction is dropped and integer
		// division follows: y=212.7 in a 425-pixel-high view gives 212*720/425 = 359. A view
		// height of 0 would throw ArithmeticException.
		return ((int) y * 720 / iv.getHeight());
	}

	protected int mapingTouchPanelPointWidth(float x) {
		// Same mapping onto 1280 columns: x=370 in a 740-wide view gives 370*1280/740 = 640.
		return ((int) x * 1280 / iv.getWidth());
	}

	//多点触控处理
	protected void handleTwoPointTouch(MotionEvent event) {
		int x1 = mapingTouchPanelPointWidth(event.getX(0));
		int y1 = mapingTouchPanelPointHeight(event.getY(0));
		int x2 = mapingTouchPanelPointWidth(event.getX(1));
		int y2 = mapingTouchPanelPointHeight(event.getY(1));
		info.setFingerNum(2);
		// getAction is not masked, so the pointer index is part of the value: ACTION_POINTER_DOWN
		// and ACTION_POINTER_UP match only pointer index 0, and the _2_ constants only index 1.
		// The last setFingerInfo argument is 1 for a finger in contact and 0 for the one lifting.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE :
			// With moves m1 to m4 only m2 and m4 are sent; since count is shared with
			// handleOnePointTouch, a change in finger count can shift this by one event.
			if (count == 1) {
				count = 0;
				info.setFingerInfo(0, x1, y1, 1);
				info.setFingerInfo(1, x2, y2, 1);
				if(touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			} else {
				count++;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			info.setFingerInfo(0, x1, y1, 1);
			info.setFingerInfo(1, x2, y2, 1);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		// Pointer index 0 goes up.
		case MotionEvent.ACTION_POINTER_UP:
			info.setFingerInfo(0, x1, y1, 0);
			info.setFingerInfo(1, x2, y2, 1);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			info.setFingerInfo(0, x1, y1, 1);
			info.setFingerInfo(1, x2, y2, 0);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			info.setFingerInfo(0, x1, y1, 1);
			info.setFingerInfo(1, x2, y2, 1);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		default:
			break;
		}
	}
	//单点触控
	protected void handleOnePointTouch(MotionEvent event) {
		int x1 = mapingTouchPanelPointWidth(event.getX());
		int y1 = mapingTouchPanelPointHeight(event.getY());
		info.setFingerNum(1);
		// ACTION_DOWN and each sent move report state 1; ACTION_UP reports state 0 at the release
		// position; ACTION_CANCEL and other actions send nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE :
			if (count == 1) {
				count = 0;
				info.setFingerInfo(0, x1, y1, 1);
				if (touch_open == true && touch != null)
					touch.sendMultiTouchEvent(info);
			} else {
				count++;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			info.setFingerInfo(0, x1, y1, 1);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		case MotionEvent.ACTION_UP:
			info.setFingerInfo(0, x1, y1, 0);
			if (touch_open == true && touch != null)
				touch.sendMultiTouchEvent(info);
			break;
		default:
			break;
		}
	}

	OnTouchListener listener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// This local count is the pointer count and shadows the throttle field. Events with
			// three or more pointers are ignored, and returning true keeps the gesture's later
			// events coming to this listener.
			int count = event.getPointerCount();
			Log.e(TAG, "touch point count:" + count);
			if (count == 2) {
				handleTwoPointTouch(event);
			} else if (count == 1) {
				handleOnePointTouch(event);
			}
			return true;
		}

	};

	@Override
	protected String getActivityTitle() {
		return getResources().getString(R.string.tab_touch);
	}

}
