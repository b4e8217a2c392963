/*
 * Finds hosts on the local network by multicast discovery, connects to one, and then swaps in a
 * detail screen with toggles for sensor forwarding, touch and the virtual IME. BroadcastThread
 * posts a request, waits five seconds, copies the discovered devices into devList and their IPs
 * into list in the same order, then posts message 30 to mHandlr. The handler connects at once when
 * one host is found or when the saved IP is among several, and otherwise shows the list.
 * connectToService replaces the shared RemoteControlCenter, gives its remote parts to static
 * fields of other activities, saves the IP and builds the detail layout. The detail screen's IP
 * button rebuilds the search screen and sets g_click_flag, so the next non-empty result is shown
 * as a list.
 */
package com.obderix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.R;
import com.obderix.service.MultiScreenClientService;
import com.obderix.utils.DialogUtils;
import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.MulticastMessage;
import com.selnelor.multiscreen.protocol.remote.RemoteControlCenter;
import com.selnelor.multiscreen.protocol.remote.RemoteSensor;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
	/**
	 * Set in onCreate and returned by getInstance, so it refers to the most recently created
	 * instance.
	 */
	private static SettingActivity instance = null;
	/**
	 * Static and shared across activities; connectToService destroys the old one before making a
	 * new one, so only one is live.
	 */
	public static RemoteControlCenter center = null;
	Context mContext = null;
	
	private int lastConnected = -1;
	private boolean hasGetBroadcastIp = false;
	private DeviceInfo devinfo = null;
	/**
	 * Filled by BroadcastThread; its order must match list, because a row position is used as an
	 * index into it.
	 */
	ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
	/**
	 * IP strings in the same order as devList; null until the first search has finished.
	 */
	String[] list = null;
	public String curIP = null;


	/**
	 * Toggle states kept outside the detail layout, so a rebuilt detail screen draws its buttons
	 * from them; sensor starts off, touch on.
	 */
	private boolean g_sensor_open_flag = false;
	private boolean g_touch_open_flag = true;
    private boolean g_vime_open_flag = true;
	private DeviceDiscovery deviceDiscovery = null;
	/**
	 * Preferences file holding the last connected IP under the key "ip", written by
	 * connectToService and read by getSaveIp.
	 */
	private  String PREFS_NAME = "deviceinfo";
	/**
	 * Set only by the IP button on the detail screen and cleared once the list is shown, so a
	 * plain search can still auto-connect.
	 */
	private boolean g_click_flag = false;

	private ListView ipListview;

	private LinearLayout progressBar;

	private LinearLayout searchResult;

	private RelativeLayout searchll;

	private Button searchbtn;
	private RemoteSensor sensor;
	private ImageButton imgBtn;
	private TextView tvgsensor;
	private TextView tvtouch;
	private TextView tvlockscreen;

	Sensor accSensor;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	instance = this;
    	mContext = this;
    	Window win = getWindow();
        // requestWindowFeature must run before setContentView, which Android enforces by throwing.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	DialogUtils.setCurContext(mContext);

		setContentView(R.layout.setting);
		ipListview = (ListView)findViewById(R.id.ip_List);
		ipListview.setVerticalScrollBarEnabled(true);
		progressBar = (LinearLayout) findViewById(R.id.searchProgress);
		searchResult = (LinearLayout) findViewById(R.id.searchResult);
		searchll = (RelativeLayout) findViewById(R.id.searchll);
		searchbtn = (Button)findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(listener);
		// The spinner shows while searching; the result list and search button stay hidden until
		// the handler decides what to show.
		progressBar.setVisibility(View.VISIBLE);
		searchResult.setVisibility(View.GONE);
		searchll.setVisibility(View.GONE);
		// Discovery sleeps for five seconds, so it runs off the UI thread and reports back through
		// mHandlr.
		new BroadcastThread().start();
    }

	/**
	 * Restarts discovery with the same visibility reset as onCreate; it leaves g_click_flag alone,
	 * so the auto-connect rules still apply.
	 */
	private View.OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			progressBar.setVisibility(View.VISIBLE);
			searchResult.setVisibility(View.GONE);
			searchll.setVisibility(View.GONE);
			new BroadcastThread().start();
		}
	};
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * views.
	 */
	Handler mHandlr = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 30:

				// Cases are tried in order: an explicit re-search, an empty result, a single host,
				// then several. With g_click_flag false, list {"a","b"} and "b" saved, the loop
				// matches at i=1 and connects to devList entry 1.
				if ((g_click_flag == true) && (list.length != 0)) {

					progressBar.setVisibility(View.GONE);
					searchResult.setVisibility(View.VISIBLE);
					searchll.setVisibility(View.VISIBLE);
					ipListview.setDivider(null);
					ipListview.setScrollbarFadingEnabled(false);
					ipListview.setVerticalFadingEdgeEnabled(false);
					ipListview.setSmoothScrollbarEnabled(true);
					ipListview.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
					ipListview.setScrollbarFadingEnabled(true);
					ipListview.setCacheColorHint(0);
					ipListview.setAdapter(new IpListAdapter(list));
					DisplayToast();
					g_click_flag = false;
					
				} else if(list.length ==0){
					
					// Nothing found: only the search button is shown, so the user can try again.
					progressBar.setVisibility(View.GONE);
					searchResult.setVisibility(View.GONE);
					searchll.setVisibility(View.VISIBLE);
					
					
				}else if(list.length == 1){
					// A single host is connected without showing the list.
					connectToService(0,null);
				}
				
				else{

					// The saved IP is compared with every entry; the first match connects and
					// returns before any list is shown.
					if (getSaveIp() != null) {

						for (int i = 0; i < list.length; i++) {

							if (list[i].equals(getSaveIp())) {
								Log.v("###", "i: " + i + " getSaveIp: "
										+ getSaveIp());
								connectToService(i,null);
								return;
							}
						}
													
						
						// No entry matched the saved IP, so the list is shown for the user to
						// choose.
						progressBar.setVisibility(View.GONE);
						searchResult.setVisibility(View.VISIBLE);
						searchll.setVisibility(View.VISIBLE);
						ipListview.setDivider(null);
						ipListview.setScrollbarFadingEnabled(false);
						ipListview.setVerticalFadingEdgeEnabled(false);
						ipListview.setSmoothScrollbarEnabled(true);
						ipListview
								.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
						ipListview.setScrollbarFadingEnabled(true);
						ipListview.setCacheColorHint(0);
						ipListview.setAdapter(new IpListAdapter(list));
						DisplayToast();

					} else {
						progressBar.setVisibility(View.GONE);
						searchResult.setVisibility(View.VISIBLE);
						searchll.setVisibility(View.VISIBLE);
						ipListview.setDivider(null);
						ipListview.setScrollbarFadingEnabled(false);
						ipListview.setVerticalFadingEdgeEnabled(false);
						ipListview.setSmoothScrollbarEnabled(true);
						ipListview
								.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
						ipListview.setScrollbarFadingEnabled(true);
						ipListview.setCacheColorHint(0);
						ipListview.setAdapter(new IpListAdapter(list));
						DisplayToast();
					}
				}
				break;
			}
		}
	};

	/**
	 * Shows a long toast built from a custom layout, asking the user to tap an IP address.
	 */
	private void DisplayToast() {
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		TextView msg = (TextView) toastRoot.findViewById(R.id.message);
		msg.setText(R.string.click_ip_address);
		Toast toastStart = new Toast(this);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	
	/**
	 * Returns null when nothing has been saved, which sends the handler to the plain list branch.
	 */
	private String getSaveIp() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString("ip", null);
	}
	
	/**
	 * Each row is a plain TextView showing one IP; getItem and getItemId both return the position
	 * itself.
	 */
	class IpListAdapter extends BaseAdapter {
		private String[] ipList;

		public IpListAdapter(String[] ipLs) {
			ipList = ipLs;
		}

		@Override
		public int getCount() {
			return ipList == null ? 0 : ipList.length;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			// Every row is a TextView made here, so a recycled view can be cast back, and all its
			// attributes are set again each time.
			TextView tv = view == null ? new TextView(SettingActivity.this)
					: (TextView) view;
			tv.setText(ipList[position]);
			tv.setTextSize(26);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.LEFT);
			tv.setHeight(75);
			tv.setClickable(true);
			// The listener keeps its row position and connects to devList at that index, so list
			// and devList must still match; a new search replaces both.
			OnClickListener listener = new OnClickListener() {
				public void onClick(View view) {
					connectToService(position,null);

				}
				};
			tv.setOnClickListener(listener);
			return tv;
		}

	}
	
	/**
	 * A non-null devinfo argument is used as is; otherwise the device is taken from devList at
	 * position, which throws for an index outside the list.
	 */
	private void connectToService(int position,DeviceInfo devinfo) {
		
		  if(devinfo == null){
		      devinfo = devList.get(position);

		  }
		  if (center != null) {
				center.destroy();
			}
		    center = new RemoteControlCenter(devinfo);
			MultiScreenClient multiScreenClient = MultiScreenClient.getInstance();
			multiScreenClient.setMultiScreenHostIP(devinfo.getDeviceIP());
			VirtualIMEClient vimeClient = VirtualIMEClient.getInstance();
			vimeClient.setVIMEHostIP(devinfo.getDeviceIP());
			// Starting the service again makes it connect to the host just set.
			startService(new Intent(mContext, MultiScreenClientService.class));
			
			System.out.println("############################" );
		    // Other activities reach the remote through these static fields; IrActivity gets the
		    // same keyboard object as KeyboardActivity.
		    KeyboardActivity.keyboard = center.getRemoteKeyboard();
		    MouseActivity.mouse = center.getRemoteMouse();
		    IrActivity.remote = center.getRemoteKeyboard();
		    TouchActivity.touch = center.getRemoteTouch();
		    sensor = center.getRemoteSensor();
		    // Tags and the keep-alive are set up only when the centre reports its network service
		    // status as true.
		    if (center.getCheckNetworkServiceStatus()) {
		    	center.setServerTag((short) 1);
		    	center.setClientTag((short) 1);
		    	center.remoteKeepAliveToHost(BaseActivity.callback);
		    }
			// curIP is what getDeviceIP returns, and TouchActivity.host gets the same address.
			curIP = devinfo.getDeviceIP();
			TouchActivity.host = curIP;
				
			// Saving the IP makes the next search with several hosts connect to this one again.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
			editor.putString("ip", devinfo.getDeviceIP());
			editor.commit();

				
			// The detail layout replaces the search screen within the same activity; the search
			// view fields keep pointing at discarded views until the IP button rebuilds them.
			LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// 取得自定义View
			View layout = factory.inflate(R.layout.setting_detail,null);
			// 显示
			setContentView(layout);
			
			
			tvgsensor = (TextView)findViewById(R.id.tv_gsensor);
			tvtouch = (TextView)findViewById(R.id.tv_touch);
			tvlockscreen = (TextView)findViewById(R.id.tv_lockscreen);
			
			tvgsensor.getPaint().setFakeBoldText(true);
			tvtouch.getPaint().setFakeBoldText(true);
			tvlockscreen.getPaint().setFakeBoldText(true);	
			
			// Labelled with the connected IP; clicking it goes back to the search screen.
			Button tv = (Button) layout.findViewById(R.id.curIP);
			tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// 取得自定义View
					View layout = factory.inflate(R.layout.setting,null);
					// 显示
					setContentView(layout);
					// Every search view field is reassigned from the new layout because the
					// handler works through these fields, and a missed one would still point at a
					// discarded view.
					ipListview = (ListView) layout.findViewById(R.id.ip_List);
					progressBar = (LinearLayout) layout.findViewById(R.id.searchProgress);
					searchResult = (LinearLayout) layout.findViewById(R.id.searchResult);
					searchll = (RelativeLayout) layout.findViewById(R.id.searchll);
					searchbtn = (Button) layout.findViewById(R.id.searchbtn);
					searchbtn.setOnClickListener(listener);
					progressBar.setVisibility(View.VISIBLE);
					searchResult.setVisibility(View.GONE);
					searchll.setVisibility(View.GONE);
					
					// Makes the next non-empty result appear as a list even if the saved IP is in
					// it.
					g_click_flag = true;
					new BroadcastThread().start();
				}
			});
			tv.setText(devinfo.getDeviceIP());

			// Each time this layout is built, the buttons are drawn as the sensor and touch stand.
			final ImageButton gsensor = (ImageButton) layout.findViewById(R.id.gsensor_btn);
			gsensor.setBackgroundResource(g_sensor_open_flag ? R.drawable.on : R.drawable.off);
			gsensor.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag and the drawable change only after startSensor or closeSensor has
					// run.
					if (g_sensor_open_flag == false) {
						startSensor();
						g_sensor_open_flag = true;
						gsensor.setBackgroundResource(R.drawable.on);
					} else {
						closeSensor();
						g_sensor_open_flag = false;
						gsensor.setBackgroundResource(R.drawable.off);
					}

				};

			});
			final ImageButton touch = (ImageButton) layout.findViewById(R.id.touch_btn);
			touch.setBackgroundResource(g_touch_open_flag ? R.drawable.on : R.drawable.off);
			touch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Touch only flips the static TouchActivity.touch_open flag; no remote call is
					// made here.
					if (g_touch_open_flag) {
						System.out.println("Touch off!!!!");
						TouchActivity.touch_open = false;
						g_touch_open_flag = false;
						touch.setBackgroundResource(R.drawable.off);
					} else {
						System.out.println("Touch on!!!!");
						TouchActivity.touch_open = true;
						g_touch_open_flag = true;
						touch.setBackgroundResource(R.drawable.on);
					}

				};

			});

			// When the service is not available yet, vimeStatus keeps its last value, which starts
			// as false.
			screenService = MultiScreenClientService.getMultiScreenService();
         if (screenService != null) {
             System.out.println("1111111111111" );
             vimeStatus = screenService.readVIMEStatusPreference();
             System.out.println("vimeStatus: " + vimeStatus);
         }

         connectStatus = MultiScreenClient.getInstance().getSocketStatus();
         final ImageButton vime = (ImageButton) layout.findViewById(R.id.vime_btn);
         // Applies the stored VIME preference as soon as the detail screen appears, enabling it only
         // on a connected socket, as the toggle does. The wanted state is saved either way, so the
         // service applies it once it has connected. Without the service there is nothing to apply.
         if (vimeStatus) {
             System.out.println("222222222222222" );
             vime.setBackgroundResource(R.drawable.on);
             if (screenService != null && connectStatus) {
                 screenService.enableVIME();
             }
         } else {
             System.out.println("333333333333333" );
             vime.setBackgroundResource(R.drawable.off);
             if (screenService != null) {
                 screenService.disableVIME();
             }
         }
         if (screenService != null) {
             screenService.writeVIMEStatusPreference(vimeStatus);
         }
         // A click flips vimeStatus and reads the socket status again. Starting from off with no
         // connection, a click turns the button on and saves true, but calls disableVIME because
         // the socket is not connected.
         vime.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (screenService == null) {
                     screenService = MultiScreenClientService.getMultiScreenService();
                 }
                 vimeStatus = !vimeStatus;
                 connectStatus = MultiScreenClient.getInstance().getSocketStatus();
                 Log.e("wt", "vimeStatus: " + vimeStatus + " connectStatus: " + connectStatus);
                 
                 if (vimeStatus) {
                     vime.setBackgroundResource(R.drawable.on);
                 } else {
                     vime.setBackgroundResource(R.drawable.off);
                 }
             
                 if (vimeStatus && connectStatus) {
                     screenService.enableVIME();
                 } else {
                     screenService.disableVIME();
                 }
                 screenService.writeVIMEStatusPreference(vimeStatus);
             };
         });
}


	/**
	 * Returns null until the first onCreate.
	 */
	public static SettingActivity getInstance() {
		return instance;
	}

	/**
	 * Null until connectToService has run.
	 */
	public String getDeviceIP() {
		return curIP;
	}
	SensorEventListener lsn ;
	SensorManager sensormanager ;
Sensor mgcSensor = null;
Sensor ornSensor = null;
Sensor temSensor = null;

	/**
	 * Sends one discovery request with id 0, type request and the UTF-8 body "getServices", then
	 * reads back whatever devices were collected.
	 */
	private class BroadcastThread extends Thread {
		@Override
		public void run() {

			Log.e("main", "enter RemoteControlCenter.remoteDetectIPList()");

			// A setting points the search at another group, or at a device's own address.
			String multicastIp = System.getProperty("obderix.discovery.group", "239.255.255.100");
			int multicastPort = 2012;
			
			InetAddress multicastGroup = null;
			try {
				multicastGroup = InetAddress.getByName(multicastIp);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			
			deviceDiscovery = new DeviceDiscovery();
			MulticastMessage msg = new MulticastMessage();
			byte[] body = null;
			
			msg.mRequestId = 0L;
		    msg.mType = MulticastMessage.TYPE_REQUEST;
		    msg.mReserve = 0;
			try {
				body = "getServices".getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			msg.mBody = body;
			try {
				deviceDiscovery.postRequest(multicastGroup, multicastPort, msg);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				// The device list is read once, after a fixed five-second wait, so the result
				// holds only what the discovery object has gathered by then.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			devList.clear();
			// devList is replaced by the discovery's list, and list is rebuilt in the same order
			// so that list[i] is the IP of devList.get(i); three devices give a list of length 3.
			devList = deviceDiscovery.getDeviceList();
			list = new String[devList.size()];
			for (int i = 0; i < devList.size(); i++) {
				list[i] = devList.get(i).getDeviceIP();
				Log.e("MainActivity", "get device :" + list[i]);
			}
			Log.e("main", "get device info list count:"+devList.size());

			// Message 30 is posted only while exitflag, from BaseActivity, is false.
			if (!exitflag) {
				mHandlr.sendEmptyMessage(30);
			}
		}

	}
	//acquire the sensor service and register the listener
	void startSensor()
	{
		// sensorRegistered prevents registering the listener twice. closeSensor clears it.
		if(!sensorRegistered)
		{
			 // All four sensors share one listener; getDefaultSensor returns null when the device
			 // lacks that sensor type.
			 sensormanager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			//acquire one specified sensor
			accSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						
			mgcSensor = sensormanager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			ornSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			
			temSensor =  sensormanager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
			//listener for sensor
			 lsn = new SensorEventListener() {
				     // The values persist between events, and sensorType stays 0 for an event from
				     // none of the four sensors, so such an event resends the last values with
				     // type 0.
				     float x=123.456789f;
					 float y=0f;
					 float z=0f;
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
						//do nothing
							
					}
					
					@Override
					public void onSensorChanged(SensorEvent e) {
						int sensorType = 0;
						// Each sensor maps to its own type code (1, 3, 4 or 8), which is sent
						// along with that event's three values.
						if(e.sensor == accSensor)
						{
							x=e.values[0];
							y=e.values[1];
							z=e.values[2];
							sensorType = 1;
							Log.e("sensor","[accSensor]x="+x+",y="+y+",z="+z);
						}
					
						if(e.sensor == ornSensor)
						{
							x=e.values[0];
							y=e.values[1];
							z=e.values[2];
							sensorType = 3;
							Log.e("sensor","[SENSORS_ORIENTAION]x="+x+",y="+y+",z="+z);
						}
					    if(e.sensor == mgcSensor)
					    {
							x=e.values[0];
							y=e.values[1];
							z=e.values[2];
							sensorType = 4;
							Log.e("sensor","[SENSORS_MAGNETIC_FIELD]x="+x+",y="+y+",z="+z);
					    }if(e.sensor == temSensor)
					    {
							x=e.values[0];
							y=e.values[1];
							z=e.values[2];
							sensorType = 8;
							Log.e("sensor","[SENSORS_TEMPRATURE]x="+x+",y="+y+",z="+z);
					    }
						// Goes through the RemoteSensor taken from the centre in connectToService.
						sensor.sendSensorEvent(sensorType,x, y, z);
					}
				};
				
				// Registers at the game rate and then sets sensorRegistered, which the guard above
				// checks to avoid a second registration.
				sensormanager.registerListener(lsn,accSensor, SensorManager.SENSOR_DELAY_GAME);
				sensormanager.registerListener(lsn, mgcSensor, SensorManager.SENSOR_DELAY_GAME);
				sensormanager.registerListener(lsn, ornSensor, SensorManager.SENSOR_DELAY_GAME);
				sensormanager.registerListener(lsn, temSensor, SensorManager.SENSOR_DELAY_GAME);
				sensorRegistered = true;
		}
			
	}
	/**
	 * Unregisters all four sensors and clears sensorRegistered, so startSensor can register again.
	 */
	void closeSensor()
	{

			// Uses sensormanager and lsn set by startSensor; the toggle and onDestroy reach this
			// only after a start.
			sensormanager.unregisterListener(lsn,accSensor);
			sensormanager.unregisterListener(lsn,mgcSensor);
			sensormanager.unregisterListener(lsn,ornSensor);
			sensormanager.unregisterListener(lsn,temSensor);
			sensorRegistered = false;
		
	}
	
	private boolean sensorRegistered = false;
	@Override
	protected void onDestroy() {
		// Unregisters the listener so it stops forwarding events once the activity is gone.
		if(sensorRegistered)
		{
			closeSensor();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Kept between detail-screen builds so the VIME button and the click handler share the same
	 * state.
	 */
	MultiScreenClientService screenService = null;
    private boolean vimeStatus = false;
    private boolean connectStatus = false;
	
	
}
