/*
 * Base screen for the app's activities: it goes full screen without a title bar and keeps one
 * static keep-alive callback for all instances. When that callback reports a failed keep-alive, it
 * stops the repeating button, broadcasts the FINISH action and posts message 10. That message
 * shows a dialog whose button tears the session down through finishCurActivity. Two back presses
 * within 2000 ms take the same teardown path.
 */
package com.obderix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.R;
import com.obderix.service.MultiScreenClientService;
import com.obderix.utils.DialogUtils;
import com.obderix.view.RepeatingButton;
import com.selnelor.multiscreen.protocol.remote.KeepAliveCallBack;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    /**
     * Time of the last back press that showed the toast; 0 means none yet, so the first press
     * always shows it.
     */
    private long exitTime = 0;

    protected boolean exitflag = false;
    /**
     * Static, so one callback serves every instance; it is built only while null and is cleared in
     * onDestroy and finishCurActivity.
     */
    public static KeepAliveCallBack callback = null;
    private Context mcontext;
    @Override
    protected void onDestroy() {
        callback = null;
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "On Create");
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before content is set; subclasses call setContentView
        // after super.onCreate, which keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(callback == null){
            // The anonymous callback captures the instance that built it, so its mcontext and
            // mhandle stay those of that activity even when later instances reuse it.
            callback = new KeepAliveCallBack(){
                public void returnConectResult(boolean result) {
                    if(!result){
                        Log.e(TAG, " keep alive did not return");
                        //退出
                        RepeatingButton.getInstance().removeRepeater();
                        Intent mIntent = new Intent("android.intent.action.FINISH");
                        mcontext.sendBroadcast(mIntent);
                        // Posting through the handler shows the dialog on the handler's looper
                        // thread, whatever thread delivers the result.
                        mhandle.sendEmptyMessage(10);
                    }else{
                        Log.e(TAG, "this keep alive disp OK");
                    }
                }
            };
        }
        mcontext = this;
    }
    /**
     * Teardown order: destroy SettingActivity.center if present, drop the shared callback, stop
     * MultiScreenClientService, then finish this screen.
     */
    void finishCurActivity(){
        if(SettingActivity.center != null){
            SettingActivity.center.destroy();
        }
        callback = null;
        Intent intent = new Intent(this, MultiScreenClientService.class);
        this.stopService(intent);
        Log.e(TAG, "++++finishCurActivity+++");
        BaseActivity.this.finish();
    }
    protected String getActivityTitle(){
        return "";
    }

    private void DisplayToast(){   
        View toastRoot =  getLayoutInflater().inflate(R.layout.toast, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.message);
        message.setText(R.string.click_backkey);        
        Toast toastStart = new Toast(this);    
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);        
        toastStart.show();   
    } 
    /**
     * Created with the activity, so it runs on the main looper; message 10 is the only code it
     * acts on.
     */
    Handler mhandle = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case 10:
                DialogUtils.showDialog(mcontext, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCurActivity();
                    }                    
                });
                break;
            default:
                break;
            }
        }
    };
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        boolean b = true;  
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {   
            // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500 ms
            // is 1500 apart, not over 2000, so it tears down. A press at 12500 ms would show the
            // toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {   
                DisplayToast();  
                exitTime = System.currentTimeMillis();   
            }else{
                finishCurActivity();
                exitflag = true;
            }
        }else{   
            b = super.onKeyDown(keyCode, event); 
        }  
        return b;   
    } 
   
}
