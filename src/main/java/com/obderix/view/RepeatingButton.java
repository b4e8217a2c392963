/*
 * A press posts a Runnable that calls the listener and then reposts itself after mInterval. It
 * keeps going until ACTION_UP, ACTION_CANCEL or another button's press removes it. The static
 * instance links presses across buttons, so a new press first stops the old one.
 */
package com.obderix.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * A Button that, while held, calls its RepeatListener at a fixed interval. One button repeats at a
 * time; getInstance() gives the last one pressed, and removeRepeater() stops its repeating.
 */
public class RepeatingButton extends Button {

	public interface RepeatListener {
		/**
		 * @param duration milliseconds since the button went down
		 * @param repeatcount how many repeats came before this one
		 */
		void onRepeat(View v, long duration, int repeatcount);
	}

	private static RepeatingButton instance = null;

	private RepeatListener mListener = null;
	private long mInterval = 500;
	private long mStartTime = 0;
	private int mRepeatCount = 0;

	/**
	 * With the default 500 ms interval the listener first gets a duration of about 500 and count
	 * 0, then about 1000 and count 1, and so on; the Runnable reposts itself even when there is no
	 * listener.
	 */
	private final Runnable mRepeater = new Runnable() {
		public void run() {
			if (mListener != null) {
				mListener.onRepeat(RepeatingButton.this, SystemClock.elapsedRealtime() - mStartTime,
						mRepeatCount++);
			}
			postDelayed(this, mInterval);
		}
	};

	public RepeatingButton(Context context) {
		super(context);
	}

	public RepeatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static RepeatingButton getInstance() {
		return instance;
	}

	/**
	 * A new interval takes effect at the next repost, including during a press already in
	 * progress.
	 */
	public void setRepeatListener(RepeatListener listener, long interval) {
		mListener = listener;
		mInterval = interval;
	}

	/**
	 * Stops the repeating of the last button pressed, if any.
	 */
	public static void removeRepeater() {
		if (instance != null) {
			instance.removeCallbacks(instance.mRepeater);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stopping the previous button before taking its place keeps at most one repeater
			// posted.
			removeRepeater();
			instance = this;
			mStartTime = SystemClock.elapsedRealtime();
			mRepeatCount = 0;
			postDelayed(mRepeater, mInterval);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeRepeater();
			break;
		default:
			break;
		}
		// Events still reach Button, so clicks and the pressed state work as usual.
		return super.onTouchEvent(event);
	}
}
