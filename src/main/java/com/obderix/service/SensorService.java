/*
 * Forwards device sensor readings to a RemoteSensor. onStart looks up the accelerometer, magnetic
 * field, orientation and temperature sensors and registers one listener for all four at game rate.
 * If the static field is empty, it then takes a RemoteSensor from SettingActivity.center. Each
 * event copies three values into the shared x/y/z fields, tags them with a type code and sends
 * them with sendSensorEvent. onDestroy unregisters the same four sensors and, if a RemoteSensor is
 * held, has the center destroy it.
 */
package com.obderix.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.obderix.activity.SettingActivity;
import com.selnelor.multiscreen.protocol.remote.RemoteSensor;

import java.net.DatagramSocket;

public class SensorService extends Service {

	private static final String TAG = "SensorService";

	/**
	 * Static, so it survives across service instances; onStart fetches only when it is null, and
	 * the listener drops events while it is null.
	 */
	public static RemoteSensor sensor = null;

	float x = 123.45679f;
	float y = 0.0f;
	float z = 0.0f;
	SensorManager sensormanager = null;

	Sensor accSensor = null;
	Sensor mgcSensor = null;
	Sensor ornSensor = null;
	Sensor temSensor = null;
	private DatagramSocket socket = null;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		// 得到SensorManager
		sensormanager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// 注册加速度传感器
		accSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// 注册磁场传感器
		mgcSensor = sensormanager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// 注册方向传感器
		ornSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// 注册温度传感器
		temSensor = sensormanager
				.getDefaultSensor(Sensor.TYPE_TEMPERATURE);

		// 为加速度传感器注册监听器
		sensormanager.registerListener(lsn, accSensor,
				SensorManager.SENSOR_DELAY_GAME);

		// 为磁场传感器注册监听器
		sensormanager.registerListener(lsn, mgcSensor,
				SensorManager.SENSOR_DELAY_GAME);

		// 为方向传感器注册监听器
		sensormanager.registerListener(lsn, ornSensor,
				SensorManager.SENSOR_DELAY_GAME);

		// 为温度传感器注册监听器
		sensormanager.registerListener(lsn, temSensor,
				SensorManager.SENSOR_DELAY_GAME);

		// Fetched after the listeners are registered; events that arrive first are discarded by
		// the null check in onSensorChanged.
		if (sensor == null) {
			sensor = SettingActivity.center.getRemoteSensor();
		}

	}

	SensorEventListener lsn = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent e) {
			// Stays 0 when the event matches none of the four held sensors, and x, y and z then
			// still hold the previous reading when they are sent.
			int sensorType = 0;
			if (sensor == null) {
				return;
			}
			// 判断是哪一个传感器
			if (e.sensor == accSensor) {
				Log.d("sensor", "found acc sensor");
				// Type codes sent are 1 for accelerometer, 3 for orientation, 4 for magnetic field
				// and 8 for temperature; the matching branch overwrites all three shared values.
				x = e.values[0];
				y = e.values[1];
				z = e.values[2];
				sensorType = 1;
				Log.e("sensor", "[accSensor]x=" + x + ",y=" + y + ",z=" + z);
			}

			if (e.sensor == ornSensor) {
				x = e.values[0];
				y = e.values[1];
				z = e.values[2];
				sensorType = 3;
				Log.e("sensor", "[SENSORS_ORIENTAION]x=" + x + ",y=" + y
						+ ",z=" + z);
			}
			if (e.sensor == mgcSensor) {
				x = e.values[0];
				y = e.values[1];
				z = e.values[2];
				sensorType = 4;
				Log.e("sensor", "[SENSORS_MAGNETIC_FIELD]x=" + x + ",y=" + y
						+ ",z=" + z);
			}
			if (e.sensor == temSensor) {
				x = e.values[0];
				y = e.values[1];
				z = e.values[2];
				sensorType = 8;
				Log.e("sensor", "[SENSORS_TEMPRATURE]x=" + x + ",y=" + y + ",z="
						+ z);
			}
			sensor.sendSensorEvent(sensorType, x, y, z);

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// One unregister per sensor, matching the four registrations made in onStart.
		sensormanager.unregisterListener(lsn, accSensor);
		sensormanager.unregisterListener(lsn, mgcSensor);
		sensormanager.unregisterListener(lsn, ornSensor);
		sensormanager.unregisterListener(lsn, temSensor);
		if (sensor != null) {
			// The center that handed out the sensor destroys it, and clearing the static lets the
			// next onStart fetch a new one.
			SettingActivity.center.destroySensor();
			sensor = null;
		}
	}
}
