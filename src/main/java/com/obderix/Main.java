/*
 * Hosts the main screen as a tab container of five activities (keyboard, mouse, touch, IR and
 * settings). A radio group switches the tabs, not the tab indicators. onCreate sets up a
 * full-screen, untitled window, starts the client service, runs an update check and records the
 * display size into static fields. It then builds the tabs, opens the settings tab and starts a
 * second service. Other code reaches the static instance through getInstance, and
 * dynamicChangeViewLocation scales positions from an 800x480 layout.
 */
package com.obderix;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obderix.activity.IrActivity;
import com.obderix.activity.KeyboardActivity;
import com.obderix.activity.MouseActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.activity.TouchActivity;
import com.obderix.service.MultiScreenClientService;
import com.obderix.utils.ObderixUpdateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class Main extends TabActivity {
	private RadioGroup tabGroup;
	private TabHost tabHost;
	/**
	 * Filled from the default display in onCreate. Both stay 0 until then, so positions scaled
	 * before that come out at 0.
	 */
	static public int win_height = 0;
	static public int win_width = 0;
	/**
	 * Reference layout size that dynamicChangeViewLocation coordinates are given in.
	 */
	static public int org_width = 800;
	static public int org_height = 480;
	/**
	 * Set in onCreate and never cleared here, so getInstance returns null until the first
	 * onCreate.
	 */
	static public Main instance = null;
	/**
	 * Defaults to ON, the same value readFileData reports when the screen_on_off file is absent.
	 */
	static public String screenOnOff = "ON";


	/**
	 * Writes the whole string in private mode, replacing any earlier contents. Exceptions are only
	 * printed, so callers get no sign that the write did not happen.
	 */
	public void writeFileData(String fileName, String message) {
		try (FileOutputStream fout = this.openFileOutput(fileName, MODE_PRIVATE)) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

/**
 * Checks the fixed screen_on_off.txt path in the app's files directory, whatever file name
 * readFileData was given.
 */
public boolean fileIsExists(){  
    File f=new File("/data/data/com.obderix/files/screen_on_off.txt");  
    if(!f.exists()){  
           return false;  
    }
   return true;
} 
	/**
	 * Returns ON when that fixed file is missing, the UTF-8 decoded text when the read succeeds,
	 * and an empty string if opening or reading throws.
	 */
	public String readFileData(String fileName) {
		String res = "";
		boolean isExists = fileIsExists();
		if(isExists == false) {
			System.out.println("file is not exist , return ON");
			return "ON";
		}
		try (FileInputStream fin = this.openFileInput(fileName)) {
			// The buffer is sized from available() and filled by a single read call, so the result
			// is whatever that one call returns.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("#### : " + res);
		return res;
	}

    private String appName = "HiControl.apk";
    private String appVersion = "ver.json";
    private ObderixUpdateUtils updater = null;
    
    /**
    * 检查升级程序
    */
    private boolean CheckUpdate() {
        // A setting points the check at another update server.
        String downPath = System.getProperty("obderix.update.url",
                "https://api.update.example/index/update/c/Q5_HiControl");
	 // The update helper gets this activity, the package name, the server path and the apk and
	 // version-file names, and is kept in the updater field.
	 updater = new ObderixUpdateUtils(Main.this, "com.obderix", downPath, appName, appVersion);
        try {
            updater.checkToUpdate();
            return true;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Both paths return true, so the caller cannot tell whether checkToUpdate threw. A
        // NameNotFoundException is only printed.
        return true;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// requestWindowFeature must come before setContentView or the framework throws. The
		// full-screen flag is set on the window directly.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		
		setContentView(R.layout.main);
		Intent intent1 = new Intent(Main.this,
				MultiScreenClientService.class);
		// The client service is started before the update check and before any tab is built.
		startService(intent1);
		
		CheckUpdate();
		// The display size is read here, so calls to dynamicChangeViewLocation made after onCreate
		// use real window sizes.
		Display disp = getWindowManager().getDefaultDisplay();
		win_height = disp.getHeight();
		win_width = disp.getWidth();

		tabHost = getTabHost();
		tabGroup = (RadioGroup) findViewById(R.id.tab_group);

		TabHost.TabSpec spec;
		Intent intent;

		// Keyboard
		spec = tabHost.newTabSpec("keyboard");

		// Indicators are left empty because the radio group does the switching. Each tag must
		// match the string used in OnTabChangeListener.
		spec.setIndicator("");

		intent = new Intent(this, KeyboardActivity.class);
		spec.setContent(intent);

		tabHost.addTab(spec);

		// Mouse
		spec = tabHost.newTabSpec("mouse");

		spec.setIndicator("");

		intent = new Intent(this, MouseActivity.class);
		spec.setContent(intent);

		tabHost.addTab(spec);

		// Touch
		spec = tabHost.newTabSpec("touch");

		spec.setIndicator("");

		intent = new Intent(this, TouchActivity.class);
		spec.setContent(intent);

		tabHost.addTab(spec);

		// IR
		spec = tabHost.newTabSpec("remote");

		spec.setIndicator("");

		intent = new Intent(this, IrActivity.class);
		spec.setContent(intent);

		tabHost.addTab(spec);

		// Setting
		spec = tabHost.newTabSpec("setting");

		spec.setIndicator("");

		intent = new Intent(this, SettingActivity.class);
		spec.setContent(intent);

		tabHost.addTab(spec);

		tabGroup.setOnCheckedChangeListener(new OnTabChangeListener());

		// Opens on the settings tab. The radio group's checked button is not changed here.
		tabHost.setCurrentTabByTag("setting");
		
		Intent mService = new Intent(this,ScreenOffService.class);  
		startService(mService);
	}
	public static void dynamicChangeViewLocation(final View view, final int width, final int height, final int x, final int y)
	{
	  // Scales the reference position to the current window with integer math, multiplying before
	  // dividing. On a 1280x720 window, x=400 and y=240 become 640 and 360. Width and height pass
	  // through unscaled.
	  int local_y = win_height * y /org_height;
	  int local_x = win_width * x /org_width;
	  AbsoluteLayout.LayoutParams para = new AbsoluteLayout.LayoutParams(width,height,local_x,local_y);
	  view.setLayoutParams(para);
	}
	
	/**
	 * Maps radio ids tab0 to tab4 onto the five tab tags. Any other id is only logged and leaves
	 * the current tab as it is.
	 */
	private class OnTabChangeListener implements
			RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Log.v("####", "checkedId: " + checkedId);
			if (checkedId == R.id.tab0) {
				tabHost.setCurrentTabByTag("keyboard");
			} else if (checkedId == R.id.tab1) {
				tabHost.setCurrentTabByTag("mouse");
			} else if (checkedId == R.id.tab2) {
				tabHost.setCurrentTabByTag("touch");	
			} else if (checkedId == R.id.tab3) {
				tabHost.setCurrentTabByTag("remote");
			} else if (checkedId == R.id.tab4) {
				tabHost.setCurrentTabByTag("setting");
			} else {
				Log.v("###", "get id error!");
			}

		}

	}

	public static Main getInstance() {
		return instance;
	}
	@Override
	public void onBackPressed() {
		// Destroys the settings screen's shared center object if one exists, then lets the default
		// back handling run.
		if(SettingActivity.center != null){
			SettingActivity.center.destroy();
		}
	        super.onBackPressed();
	}
}
