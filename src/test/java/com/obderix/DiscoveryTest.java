/*
 * Checks how the app finds a device on the loopback address. It connects through the setting
 * screen, reads a device's name and service ports directly, and searches again from the address
 * label. Each test relies on AppTest's connect() and host to bring the app up and drive its
 * threads.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obderix.activity.SettingActivity;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.DeviceServiceDiscovery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DiscoveryTest extends AppTest {

    @Test
    public void oneDeviceIsConnectedByItself() throws Exception {
        SettingActivity setting = connect();

        // connect() must leave the address in two places, the label and the private "deviceinfo"
        // preferences, and must leave the static center with its network check running.
        assertEquals("127.0.0.1", curIP(setting));
        assertEquals("127.0.0.1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("deviceinfo", Context.MODE_PRIVATE).getString("ip", null));
        assertTrue(SettingActivity.center.getCheckNetworkServiceStatus());
    }

    @Test
    public void deviceServiceDiscoveryFetchesServicesAndName() {
        DeviceInfo device = new DeviceServiceDiscovery().getDeviceService("127.0.0.1");
        assertEquals("stand-in", device.getHostname());
        assertEquals(8821, device.getService("checknetwork").getServicePort());
        assertEquals(8822, device.getService("vinput").getServicePort());
        assertEquals(11021, device.getService("gsensor").getServicePort());

        // A discovery aimed at port 9, where nothing is expected to answer, must come back null
        // rather than as a partly filled DeviceInfo.
        DeviceServiceDiscovery nowhere = new DeviceServiceDiscovery();
        nowhere.setServiceDiscoveryPort(9);
        assertNull(nowhere.getDeviceService("127.0.0.1"));
    }

    @Test
    public void tappingTheAddressSearchesAgainAndLists() throws Exception {
        SettingActivity setting = connect();
        // Tapping the current address starts a new search at once, so the progress view is visible
        // before any answer arrives.
        setting.findViewById(R.id.curIP).performClick();
        assertTrue(setting.findViewById(R.id.searchProgress).isShown());

        // Waits up to 9000 ms for the result list. With one device answering, the list holds
        // exactly one entry and a toast asks the user to pick an address.
        host.runUntil(() -> setting.findViewById(R.id.ip_List).isShown(), 9000);
        ListView list = setting.findViewById(R.id.ip_List);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(setting.getString(R.string.click_ip_address), toastText());
    }

    /**
     * Returns the text of the most recent toast's message view. Other test classes reuse it, so a
     * test must show a toast before calling it.
     */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
