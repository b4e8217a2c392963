/*
 * Turns touches on one button into remote pointer commands. Its touch listener hands every event
 * to a GestureDetector: a tap sends a click through the shared static RemoteMouse unless left lock
 * is set, and scrolls are straightened, scaled by speed and sent as moves, with a different code
 * when left lock is set. A fling clears mouseFlag, so later scrolls send nothing until the next
 * down sets it again. Three image buttons send one key press each through KeyboardActivity's
 * static keyboard, and every send is skipped while its remote object is null.
 */
package com.obderix.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.obderix.Main;
import com.obderix.R;
import com.selnelor.multiscreen.protocol.remote.RemoteMouse;

import java.net.DatagramSocket;

public class MouseActivity extends BaseActivity {

	private static final String TAG = "MouseActivity";
	/**
	 * Static and shared, so it may still be null here; each send checks it first.
	 */
	public static RemoteMouse mouse = null;
	private DatagramSocket socket;
	private GestureDetector mGestureDetector;
	private float currX = 0, currY = 0;

	private Button mouseBtn;

	private ImageButton leftLockBtn;
	private ImageButton mourse_back, mourse_menu, mourse_home;

	private boolean mouseFlag = true;
	private boolean leftLocked = false;

	/**
	 * Reference screen size that the button scaling below divides by.
	 */
	private int orgHeight = 480;
	private int orgWidth = 800;

	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "On Create");
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android only accepts window features before content is added, so this must stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mouse);

		int win_height = Main.win_height;
		int win_width = Main.win_width;

		mourse_back = (ImageButton) findViewById(R.id.mourse_back);
		// An eighth of the window height, e.g. 960 gives 120, used for both sides.
		int width = win_height / 8, height = width;

		
		mourse_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (KeyboardActivity.keyboard != null) {
					// remote back key
					KeyboardActivity.keyboard
					.remoteSendDownAndUpKeyCode(158);
				}
			}
		});

		mourse_menu = (ImageButton) findViewById(R.id.mourse_menu);
		mourse_menu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (KeyboardActivity.keyboard != null) {
					// remote menu key
					KeyboardActivity.keyboard
					.remoteSendDownAndUpKeyCode(139);
				}
			}
		});

		mourse_home = (ImageButton) findViewById(R.id.mourse_home);
		mourse_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (KeyboardActivity.keyboard != null) {
					// remote home key
					KeyboardActivity.keyboard
					.remoteSendDownAndUpKeyCode(102);
				}
			}
		});

		System.out.println("22 ### width: " + width + " height: " + height);
		
		mouseBtn = (Button) findViewById(R.id.mouse_btn);
		
		
		// Multiplying before the integer division keeps precision: a 960-pixel-high window gives
		// 960 * 274 / 480 = 548.
		int  btn_h = win_height * 274/orgHeight;
		int  btn_w = win_width * 571/orgWidth;

		// The detector is created only after this listener is set, but touches arrive after
		// onCreate returns, so it exists by then.
		mouseBtn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		mGestureDetector = new GestureDetector(this,
				new OnGestureListener() {
			private long lastTime = 0;
			private float lastSlope = 0.0f;

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Resets the reference point that the next scroll's slope and distance are
				// measured from.
				MouseActivity.this.currY = 0;
				MouseActivity.this.currX = 0;
				if (!leftLocked) {
					if (mouse != null) {
						mouse.sendMouseClickEvent(769);
					}

					Log.i(TAG, "event.action = " + event.getAction());

				}

				Log.i(TAG, "event.action = " + event.getAction());
				return true;
			}

			@Override
			public void onShowPress(MotionEvent event) {

			}

			@Override
			public boolean onScroll(MotionEvent oldEvent,
					MotionEvent newEvent, float x, float y) {
				// x and y are the scroll distances since the last scroll event
				float currSlope = (y - currY) / (x - currX + 0.000000001f);
				// Seeds the slope on the first usable scroll so the straightening check compares
				// like with like.
				if (lastSlope == 0) {
					lastSlope = currSlope;
				}

				// keep the movement on a straight line while the direction barely changes
				if (lastSlope * currSlope > 0) {
					if (Math.abs(currSlope - lastSlope) < 0.2) {
						if (currSlope < 1) {
							y = currY + (x - currX) * lastSlope;
						} else {
							x = currX + (y - currY) / lastSlope;
						}
					}
				}

				long currTime = System.currentTimeMillis();
				// Time since the down or the last sent move, so speed is in pixels per
				// millisecond.
				long costTime = currTime - lastTime;
				double distance = Math.sqrt((x - currX) * (x - currX)
						+ (y - currY) * (y - currY));
				// Moves under 2 pixels return here, leaving lastTime and lastSlope unchanged.
				if (distance < 2) {
					return true;
				}

				double speed = distance / costTime;
				Log.i(TAG, "speed = " + speed + ", costTime = " + costTime);

				lastTime = System.currentTimeMillis();
				float dt = 6;
				// Android reports scroll distance as old minus new position, so it is negated to
				// make the pointer follow the finger.
				float x2 = -x;
				float y2 = -y;
				if (mouseFlag) {
					// faster gestures move the pointer further
					if (speed < 1) {
						dt = 3;
					} else if (speed < 2) {
						dt = 4;
					} else if (speed < 3) {
						dt = 5;
					} else {
						dt = 6;
					}

					if (leftLocked) {
						if (mouse != null) {
							mouse.sendMouseMoveEvent(
									773,
									x2 * dt, y2 * dt);
						}
					} else {
						if (mouse != null) {
							mouse.sendMouseMoveEvent(
									256, x2 * dt,
									y2 * dt);
						}
					}
				}

				lastSlope = currSlope;
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {

			}

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2,
					float dx, float dy) {
				mouseFlag = false;

				return true;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				lastTime = System.currentTimeMillis();
				mouseFlag = true;
				return true;
			}
		});
	}

	protected String getActivityTitle() {
		return getResources().getString(R.string.tab_mouse);
	}
}
