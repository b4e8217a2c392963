/*
 * Remote control keypad: each button tap sends one key code to the remote side as a press and
 * release through the static RemoteKeyboard. Nothing is sent while that keyboard is null. Six
 * buttons, up, down, left, right and the two volume keys, are RepeatingButtons that also call
 * onRepeat while held, sending the same code on each repeat. The class extends BaseActivity, so
 * the keep-alive teardown and the double-back exit on the hardware key apply here too.
 */
package com.obderix.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obderix.R;
import com.obderix.view.RepeatingButton;
import com.selnelor.multiscreen.protocol.remote.RemoteKeyboard;

/**
 * RepeatListener is implemented so the six repeating buttons can call back into onRepeat.
 */
public class IrActivity extends BaseActivity implements RepeatingButton.RepeatListener{
	
	private static final String TAG = "RemoteActivity";
	
	private Button num_7;
	private Button num_4;
	private Button output;
	private Button num_1;
	private Button info;
	private Button num_8;
	private Button num_5;
	private Button num_2;
	private Button num_0;
	private Button poweroff;
	private Button num_9;
	private Button num_6;
	private Button num_3;
	private Button del;
	private RepeatingButton volsub;
	private RepeatingButton voladd;
	private RepeatingButton up;
	private Button enter;
	private RepeatingButton down;
	private Button home;
	private Button menu;
	private Button play;
	private RepeatingButton left;
	private RepeatingButton right;
	private Button last;
	private Button next;
	private Button back;
	/**
	 * Static and shared; every send below checks it for null, so taps made while it is unset are
	 * dropped.
	 */
	public static RemoteKeyboard remote;
	/**
	 * Root layout; it gets the keyboard background after all buttons are bound.
	 */
	private LinearLayout ll;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "on Create");
		super.onCreate(savedInstanceState);

		// super.onCreate already applied the same flags and feature; requestWindowFeature still
		// comes before setContentView, as Android requires.
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ir);
		// Needs the layout set first, since it looks up every button by id.
		initView();
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setBackgroundResource(R.drawable.keyboard_background);
	}

	/**
	 * Binds each button, clears its background colour, sets its key drawable and registers the
	 * shared click listener; each lookup expects the id to be in the ir layout.
	 */
	private void initView() {
		
		num_7 = (Button) findViewById(R.id.num_7);
		num_7.setBackgroundColor(0);
		num_7.setBackgroundResource(R.drawable.remote_7_key_style);
		num_7.setOnClickListener(btnListener);
		num_4 = (Button) findViewById(R.id.num_4);
		num_4.setBackgroundColor(0);
		num_4.setBackgroundResource(R.drawable.remote_4_key_style);
		num_4.setOnClickListener(btnListener);
		output = (Button) findViewById(R.id.output);
		output.setBackgroundColor(0);
		output.setBackgroundResource(R.drawable.remote_output_key_style);
		output.setOnClickListener(btnListener);
		num_1 = (Button) findViewById(R.id.num_1);
		num_1.setBackgroundColor(0);
		num_1.setBackgroundResource(R.drawable.remote_1_key_style);
		num_1.setOnClickListener(btnListener);
		info = (Button) findViewById(R.id.info);
		info.setBackgroundColor(0);
		info.setBackgroundResource(R.drawable.remote_info_key_style);
		info.setOnClickListener(btnListener);
		num_8 = (Button) findViewById(R.id.num_8);
		num_8.setBackgroundColor(0);
		num_8.setBackgroundResource(R.drawable.remote_8_key_style);
		num_8.setOnClickListener(btnListener);
		num_5 = (Button) findViewById(R.id.num_5);
		num_5.setBackgroundColor(0);
		num_5.setBackgroundResource(R.drawable.remote_5_key_style);
		num_5.setOnClickListener(btnListener);
		num_2 = (Button) findViewById(R.id.num_2);
		num_2.setBackgroundColor(0);
		num_2.setBackgroundResource(R.drawable.remote_2_key_style);
		num_2.setOnClickListener(btnListener);
		// Unlike the other buttons, num_0 gets only the drawable, without the colour reset.
		num_0 = (Button) findViewById(R.id.num_0);
		num_0.setBackgroundResource(R.drawable.remote_0_key_style);
		num_0.setOnClickListener(btnListener);
		poweroff =  (Button) findViewById(R.id.poweroff);
		poweroff.setBackgroundColor(0);
		poweroff.setBackgroundResource(R.drawable.remote_power_key_style);
		poweroff.setOnClickListener(btnListener);
		num_9 = (Button) findViewById(R.id.num_9);
		num_9.setBackgroundColor(0);
		num_9.setBackgroundResource(R.drawable.remote_9_key_style);
		num_9.setOnClickListener(btnListener);
		num_6 = (Button) findViewById(R.id.num_6);
		num_6.setBackgroundColor(0);
		num_6.setBackgroundResource(R.drawable.remote_6_key_style);
		num_6.setOnClickListener(btnListener);
		num_3 = (Button) findViewById(R.id.num_3);
		num_3.setBackgroundColor(0);
		num_3.setBackgroundResource(R.drawable.remote_3_key_style);
		num_3.setOnClickListener(btnListener);
		del = (Button) findViewById(R.id.del);
		del.setBackgroundColor(0);
		del.setBackgroundResource(R.drawable.remote_del_key_style);
		del.setOnClickListener(btnListener);
		// The six RepeatingButtons also get this activity as repeat listener, with 100 as the
		// second argument, so holding them reaches onRepeat as well as onClick.
		volsub = (RepeatingButton) findViewById(R.id.vol_sub);
		volsub.setBackgroundColor(0);
		volsub.setBackgroundResource(R.drawable.remote_vol_sub_key_style);
		volsub.setOnClickListener(btnListener);
		volsub.setRepeatListener(this, 100);
		voladd = (RepeatingButton) findViewById(R.id.vol_add);
		voladd.setBackgroundColor(0);
		voladd.setBackgroundResource(R.drawable.remote_vol_add_key_style);
		voladd.setOnClickListener(btnListener);
		voladd.setRepeatListener(this, 100);
		up = (RepeatingButton) findViewById(R.id.up);
		up.setBackgroundColor(0);
		up.setBackgroundResource(R.drawable.remote_up_key_style);
		up.setOnClickListener(btnListener);
		up.setRepeatListener(this, 100);
		left = (RepeatingButton) findViewById(R.id.left);
		left.setBackgroundColor(0);
		left.setBackgroundResource(R.drawable.remote_left_key_style);
		left.setOnClickListener(btnListener);
		left.setRepeatListener(this, 100);
		right = (RepeatingButton) findViewById(R.id.right);
		right.setBackgroundColor(0);
		right.setBackgroundResource(R.drawable.remote_right_key_style);
		right.setOnClickListener(btnListener);
		right.setRepeatListener(this, 100);
		down = (RepeatingButton) findViewById(R.id.down);
		down.setBackgroundColor(0);
		down.setBackgroundResource(R.drawable.remote_down_key_style);
		down.setOnClickListener(btnListener);
		down.setRepeatListener(this, 100);
		// enter is a plain Button, so holding it sends a single press.
		enter = (Button) findViewById(R.id.enter);
		enter.setBackgroundColor(0);
		enter.setBackgroundResource(R.drawable.remote_enter_key_style);
		enter.setOnClickListener(btnListener);
		home = (Button) findViewById(R.id.home);
		home.setBackgroundColor(0);
		home.setBackgroundResource(R.drawable.remote_home_key_style);
		home.setOnClickListener(btnListener);
		menu= (Button) findViewById(R.id.menu);
		menu.setBackgroundColor(0);
		menu.setBackgroundResource(R.drawable.remote_menu_key_style);
		menu.setOnClickListener(btnListener);
		play = (Button) findViewById(R.id.play);
		play.setBackgroundColor(0);
		play.setBackgroundResource(R.drawable.remote_play_pause_key_style);
		play.setOnClickListener(btnListener);
		last = (Button) findViewById(R.id.last);
		last.setBackgroundColor(0);
		last.setBackgroundResource(R.drawable.remote_last_key_style);
		last.setOnClickListener(btnListener);
		next = (Button) findViewById(R.id.next);
		next.setBackgroundColor(0);
		next.setBackgroundResource(R.drawable.remote_next_key_style);
		next.setOnClickListener(btnListener);
		back = (Button) findViewById(R.id.back);
		back.setBackgroundColor(0);
		back.setBackgroundResource(R.drawable.remote_back_key_style);
		back.setOnClickListener(btnListener);
	}

	// Key values below are the codes the remote side expects, not Android KeyEvent codes
	View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap sends down and up in one call, and the view id picks the code.
			switch (v.getId()){
			// Digit codes run one above the digit: num_1 sends 2, up to num_9, which sends 10, and
			// num_0 sends 11.
			case R.id.num_7:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(8);
				}
				break;
			case R.id.num_4:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(5);
				}
				break;
			case R.id.output:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(479);
				}
				break;
			case R.id.num_1:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(2);
				}
				break;
			case R.id.info:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(162);
				}
				break;
			case R.id.num_8:
				if(remote != null){
					remote.remoteSendDownAndUpKeyCode(9);
				}
				break;
			case R.id.num_5:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(6);
				}
				break;
			case R.id.num_2:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(3);
				}
				break;
			case R.id.num_0:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(11);
				}
				break;
			case R.id.poweroff:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(116);
				}
				break;
			case R.id.num_9:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(10);
				}
				break;
			case R.id.num_6:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(7);
				}
				break;
			case R.id.num_3:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(4);
				}
				break;
			case R.id.del:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(14);
				}
				break;
			// These six codes match those in onRepeat, so a held key repeats the same code a tap
			// sends.
			case R.id.vol_sub:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(114);
				}
				break;
			case R.id.vol_add:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(115);
				}
				break;
			// Arrow codes are up 103, left 105, right 106 and down 108, while enter sends 28.
			case R.id.up:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(103);
				}
				break;
			case R.id.left:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(105);
				}
				break;
			case R.id.enter:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(28);
				}
				break;
			case R.id.right:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(106);
				}
				break;
			case R.id.down:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(108);
				}
				break;
			case R.id.home:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(102);

				}
			
				break;
			case R.id.menu:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(139);
				}
				break;
			// play, last and next send 164, 104 and 109; none of them repeats when held.
			case R.id.play:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(164);
				}
				break;
			case R.id.last:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(104);
				}
				break;
			case R.id.next:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(109);
				}
				break;
			// This on-screen back only sends 158 to the remote side. BaseActivity's double-back
			// exit reacts only to the hardware back key in onKeyDown.
			case R.id.back:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(158);
				}
				break;
			// Ids without a case send nothing.
			default:break;
			}
		}
	};
	
	/**
	 * Sends only a down or only an up for key_value, chosen by event_type, unlike the
	 * press-and-release calls elsewhere; any exception from the send is caught and printed.
	 */
	public void sendLongPressKeyRequest(int key_value, short event_type) {
		try {
			if (remote != null) {
				remote.remoteSendDownOrUpKeyCode(key_value, event_type);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 长按后连续发送消息函数
	 */
	public void onRepeat(View v, long duration, int repeatcount) {
		// Only the view id picks the code; duration and repeatcount do not change it. Each repeat
		// is a full press and release, so a hold reaches the remote side as a series of taps.
		switch (v.getId()) {
			case R.id.left:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(105);
				}
				break;
			case R.id.right:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(106);
				}
				break;
			case R.id.vol_sub:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(114);
				}
				break;
			case R.id.vol_add:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(115);
				}
				break;
			case R.id.up:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(103);
				}
				break;
				
			case R.id.down:
				if (remote != null) {
					remote.remoteSendDownAndUpKeyCode(108);
				}
				break;

			// Ids other than the six repeating buttons send nothing here.
			default:
				break;
		}

	}
}
