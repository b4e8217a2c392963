/*
 * Checks the app when discovery finds two devices: the setting screen must list both addresses in
 * the order devices() gives them and connect to the row that is tapped. A saved address must be
 * connected to directly, without the list.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obderix.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TwoDevicesTest extends AppTest {

    @Override
    protected String[] devices() {
        // These two addresses, in this order, are what the list rows are compared against below.
        return new String[] {"127.0.0.2", "127.0.0.3"};
    }

    @Test
    public void bothAreListedAndATappedRowConnects() throws Exception {
        SettingActivity setting = startApp();

        ListView list = setting.findViewById(R.id.ip_List);
        assertTrue(list.isShown());
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("127.0.0.2", ((TextView) rows.getView(0, null, list)).getText().toString());
        assertEquals("127.0.0.3", ((TextView) rows.getView(1, null, list)).getText().toString());
        assertEquals(setting.getString(R.string.click_ip_address), DiscoveryTest.toastText());

        // A fresh row view from getView is clicked, not a list item, so each row view must carry
        // its own click handling for this to connect.
        rows.getView(1, null, list).performClick();
        assertEquals("127.0.0.3", curIP(setting));
    }

    @Test
    public void theSavedDeviceIsConnectedWithoutAsking() throws Exception {
        // commit writes the preference synchronously, so the address is saved before connect()
        // starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("deviceinfo", Context.MODE_PRIVATE)
                .edit().putString("ip", "127.0.0.3").commit();

        assertEquals("127.0.0.3", curIP(connect()));
    }
}
