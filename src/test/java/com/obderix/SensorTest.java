/*
 * Checks that accelerometer events reach the device as sensor lines, first through the setting
 * screen's toggle and then through SensorService. Each test registers a shadow accelerometer
 * before it runs, and shake sends one fixed reading to every registered listener. sentNothing
 * waits 300 ms before checking that no sensor line arrived.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageButton;

import com.obderix.activity.SettingActivity;
import com.obderix.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class SensorTest extends AppTest {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;

    @Before
    public void addAccelerometer() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    private void shake() {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.5f, -2.0f, 9.8f}).build());
    }

    private boolean sentNothing() throws InterruptedException {
        Thread.sleep(300);
        return box.events().stream().noneMatch(event -> event.startsWith("sensor"));
    }

    @Test
    public void theToggleForwardsEventsUntilTurnedOff() throws Exception {
        SettingActivity setting = connect();
        ImageButton toggle = setting.findViewById(R.id.gsensor_btn);

        // The first click turns forwarding on and sets the on background, and one reading must be
        // sent with its three values in order. The second click must stop forwarding.
        toggle.performClick();
        assertEquals(R.drawable.on, shadowOf(toggle.getBackground()).getCreatedFromResId());
        shake();
        assertPrinted("sensor 1 1.5 -2.0 9.8");

        toggle.performClick();
        shake();
        assertTrue(sentNothing());
    }

    @Test
    public void theServiceForwardsEventsAndReleasesTheSensor() throws Exception {
        connect();
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        shake();
        assertPrinted("sensor 1 1.5 -2.0 9.8");

        // Destroying the service must clear the static SensorService.sensor and unregister every
        // listener, so a later reading reaches nothing.
        service.destroy();
        assertNull(SensorService.sensor);
        assertTrue(sensors.getListeners().isEmpty());
        shake();
        assertTrue(sentNothing());
    }
}
