/*
 * Screen that mirrors text typed on the phone to a remote input session through VirtualIMEClient.
 * It reads the input type, IME options, starting text and cursor from the launching intent's
 * extras. It sends the full text and cursor on every change, and a polling thread sends cursor
 * moves made without an edit. Enter or back ends input with the received IME options, and
 * onDestroy ends it with IME_ACTION_DONE if neither did. A FINISH broadcast closes the screen, and
 * a timer opens the soft keyboard 1000 ms after creation.
 */
package com.obderix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obderix.R;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import java.util.Timer;
import java.util.TimerTask;

public class ContentInputActivity extends Activity {
	private static final String TAG = "ContentInputActivity";
	/**
	 * Latest created instance, used by the FINISH receiver; onDestroy clears it only if it still
	 * points to the screen being destroyed.
	 */
	public static ContentInputActivity contentInputActivity;
	VirtualIMEClient virtualIMEClient = null;
	private MyThread myThread = null;
	/**
	 * curText, cursorIndex and lastIndex are written both by the watcher on the UI thread and by
	 * the polling thread. lastIndex is the cursor last sent or seen, so the poller sends only when
	 * the cursor differs from it.
	 */
	private String curText = null;
	private int cursorIndex = 0;
	private int lastIndex = 0;
	private EditText text=null;
	private Button button =null;
    boolean stop = false;
    /**
     * Set once endInput has been sent, so it goes out only once.
     */
    boolean quitMessageSendFlag = false;
    private int imeOptions = 0;
    /**
     * Most recent sender thread; the thread for the next change joins it before sending.
     */
    Thread sendMsgThread = null;
    Timer timer = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "==========ContentInputActivity.onCreate==========");

		super.onCreate(savedInstanceState);

		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input);
		contentInputActivity = this;
		text=(EditText)findViewById(R.id.edit_text);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		Log.v(TAG, "inputType="+bundle.getInt("inputType"));

		text.setInputType(bundle.getInt("inputType"));
		imeOptions = bundle.getInt("imeOptions");
		initButton(imeOptions);
		text.setText
		(bundle.getString("text"));
		
		CharSequence inputText = text.getText();
		// Local, distinct from the cursorIndex field; it only places the initial selection.
		int cursorIndex = bundle.getInt("cursor");
		
		Log.e("ContentInput","inputText="+inputText.toString());
		
		Log.e("ContentInput","cursorIndex="+cursorIndex);
		
        if (inputText == null) {
        	Log.d(TAG, "==========inputText is null===========");
        	inputText = "";
        }
    
        // The text of an EditText is editable, hence Spannable, so the cursor from the extras
        // becomes its selection.
        if (inputText instanceof Spannable) {
            Spannable tempText = (Spannable)inputText;
            Selection.setSelection(tempText, cursorIndex);
        }

        virtualIMEClient = VirtualIMEClient.getInstance();

        // Added after setText, so the starting text from the extras is not sent back as a change.
        text.addTextChangedListener(
                textWatcher
        );
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.FINISH");
        registerReceiver(mReceiver, filter);
        // Reset before the poller starts so its loop runs until onDestroy sets it.
        stop = false;
        
        myThread = new MyThread();
        myThread.start();
        
        text.setOnKeyListener(onKey);
    	int currentapiVersion=android.os.Build.VERSION.SDK_INT;
        Log.e(TAG, "currentapiVersion"+currentapiVersion);
		openKeyboard();

	}
  
	//Enter or back ends the remote input and closes this screen
	View.OnKeyListener onKey=new View.OnKeyListener() 
	{
           public boolean onKey(View v, int keyCode, KeyEvent event) 
           {
               // Only the key-down ends input; the key-up that follows goes to the default handling.
               if (event.getAction() != KeyEvent.ACTION_DOWN) {
                   return false;
               }
               switch (keyCode)//判断按下的是哪一个键
               { 
                     // The timer is cancelled so the delayed keyboard toggle cannot fire after
                     // finishing. The flag stops onDestroy from sending endInput a second time.
                     case KeyEvent.KEYCODE_ENTER:
                    	 Log.e("li", "end input");
                    	 if(timer != null){
                    		 timer.cancel();
                    		 timer = null;
                    	 }    
                    	 quitMessageSendFlag = true;
                         virtualIMEClient.endInput(imeOptions);                       
                    	 finish();
                         break;                     
                    case KeyEvent.KEYCODE_BACK: 
                    	Log.e("li", "end input");
                     	 quitMessageSendFlag = true;                     	 
                    	 if(timer != null){
                    		 timer.cancel();
                    		 timer = null;
                    	 }
                     	 virtualIMEClient.endInput(imeOptions);                     	
                         finish();
                        break;  
                } 
                // Returning false leaves the key to default handling, also after finish has been
                // called.
                return false;
            }                    
      };
      private TextWatcher textWatcher = new TextWatcher() {


		public void afterTextChanged(Editable s) {
		}


		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}


		// Each change sends the full text and cursor on a new thread, so the call never runs on
		// the UI thread. The thread sends the values of its own change, after the thread of the
		// change before, so the device gets them in order. Setting lastIndex keeps the poller from
		// resending the same cursor.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			 // Example: typing a then b starts thread T1 sending ("a", 1), then T2, which joins T1
			 // first and sends ("ab", 2).
			 curText = text.getText().toString();
			 cursorIndex = text.getSelectionStart();
			 final String sendText = curText;
			 final int sendCursor = cursorIndex;
			 // Captured before the field is replaced so the new thread can wait for it.
			 final Thread previous = sendMsgThread;
			 if(sendMsgThread != null){
				 sendMsgThread = null;
			 }
			 sendMsgThread = new Thread(){
					public void run() {
					       if(previous != null){
					       	   try{
					       		   previous.join();
					       	   }catch(InterruptedException e){
					       		   e.printStackTrace();
					       	   }
					       }
					       if(virtualIMEClient != null){
					       	   virtualIMEClient.sendText(sendText,sendCursor);
					       }
					}
 
				};
			sendMsgThread.start();
			lastIndex = cursorIndex;
 	   	    
		}

	};
	
	
	
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // BaseActivity's keep-alive callback broadcasts this action on a failed result; the
            // static latest instance is the one finished.
            if (intent.getAction().equals("android.intent.action.FINISH")) {
            	contentInputActivity.finish();
            }
        }
    };
    
    /**
     * Polls every 500 ms until stop is set. Example: arrow keys move the cursor from 3 to 1
     * without an edit. The next poll sees 1 against lastIndex 3, sends the full text with cursor 1
     * and stores 1. After an edit the watcher has already set lastIndex, so the poll sends
     * nothing.
     */
    private class MyThread extends Thread {
    	public void run() {
    		while(!stop){
    			try{
        		   cursorIndex = text.getSelectionStart();
    		   	   if(cursorIndex != lastIndex){
    		   		   curText = text.getText().toString();
    		   		   Log.e("ContentInputActivity","curText="+curText);
    		   		   cursorIndex = text.getSelectionStart();
    		   		   if(virtualIMEClient != null){
    		   			   virtualIMEClient.sendText(curText,cursorIndex);
    		   		   }
    		   	   }
    		   	   lastIndex = cursorIndex;    		   
    		   	   Thread.sleep(500);
    			}catch(InterruptedException e)
    			{
    				// An interrupt only cuts the sleep short; the loop then rechecks stop.
    				e.printStackTrace();
    			}
    		}
    	
    	}
    };

    public void onDestroy(){
	    super.onDestroy();
	    // Only when neither key path has ended input does this send endInput, with IME_ACTION_DONE.
	    if(!quitMessageSendFlag){
    	   quitMessageSendFlag = true;
    	   if(virtualIMEClient != null){
    		   virtualIMEClient.endInput(EditorInfo.IME_ACTION_DONE);
    	   }
	    }
	    if(myThread != null){
	    	try{
	        // stop is set before the interrupt so the loop, woken from its sleep, sees it and
	        // exits.
	        stop = true;
	    	myThread.interrupt();
	    	myThread = null;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
	    }		    
	    if(timer != null){
	    	timer.cancel();
	    	timer = null;
	    }
	    if(contentInputActivity == this){
	    	contentInputActivity = null;
	    }
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(mReceiver);
	}
    
    
	/**
	 * Empty; onCreate calls it with the IME options from the extras.
	 */
	void initButton(int imeOptions){
	}
	private void openKeyboard(){
		// Opens the soft keyboard after 1000 ms. The timer is kept so the enter and back paths and
		// onDestroy can cancel it.
		timer = new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				Log.e("li", "openKeyboard");
		        InputMethodManager inputMgr =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Runs on the Timer's thread; toggleSoftInput flips the keyboard state rather than
		        // forcing it open.
		        inputMgr.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
		}, 1000);
		
	}
    
    
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Logs each key the activity receives and leaves handling to Activity.
 		Log.e("+++++++++++++++","keyCode: "+keyCode);
		return super.onKeyDown(keyCode, event);
	}  
}
