/*
 * Tests the virtual IME link between the app and the device side. Covered are the saved on/off
 * state that each connection restores, and the round trip in which the device asks for input,
 * ContentInputActivity opens with its text and sends back each change and then the end of input.
 * Also covered are the setting screen built before MultiScreenClientService exists, an enable
 * action that arrives in two writes, and switching off that is kept across a reconnect. Results
 * are read from the lines box prints for what reached the device, and from the state of
 * AndroidHost's services and the client sockets.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.obderix.activity.ContentInputActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.service.MultiScreenClientService;
import com.obderix.service.VirtualIMEClientService;
import com.selnelor.multiscreen.vime.model.Action;
import com.selnelor.multiscreen.vime.model.Argument;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;
import com.selnelor.multiscreen.vime.model.SaxVirtualIMEClient;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VimeTest extends AppTest {

    /**
     * Connects, waits for the multiscreen socket, and proves the IME starts off: no enable line
     * within 500 ms and no VirtualIMEClientService. Tests that turn it on start from this state.
     */
    private SettingActivity connectVime() throws Exception {
        SettingActivity setting = connect();
        assertTrue(host.runUntil(() -> MultiScreenClient.getInstance().getSocketStatus(), 3000));
        // nothing saved: the first connection leaves it off
        assertNull(box.await("vime enable", 500));
        assertFalse(host.isRunning(VirtualIMEClientService.class));
        return setting;
    }

    private static int vimeButton(SettingActivity setting) {
        // Returns the drawable resource the button's background was inflated from, so comparing it
        // with R.drawable.on or off gives the state shown.
        return shadowOf(setting.findViewById(R.id.vime_btn).getBackground()).getCreatedFromResId();
    }

    /**
     * Polls up to 3 s for the next started activity and consumes it; null when none came.
     */
    private Intent nextActivity() throws Exception {
        Intent[] started = new Intent[1];
        host.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        return started[0];
    }

    @Test
    public void eachStartKeepsTheSavedState() throws Exception {
        SettingActivity setting = connectVime();
        assertEquals(R.drawable.off, vimeButton(setting));
        assertFalse(MultiScreenClientService.getMultiScreenService().readVIMEStatusPreference());

        // The preference is written directly, then everything is torn down and a new device and
        // connection are made, so the new connection must read it back and enable the IME by
        // itself.
        MultiScreenClientService.getMultiScreenService().writeVIMEStatusPreference(true);
        stopAll();
        startDevice();
        setting = connect();
        assertEquals(R.drawable.on, vimeButton(setting));
        // await scans every line so far; the first connection printed no enable line, so this one
        // comes from the reconnect.
        assertTrue(box.await("vime enable", 3000) != null);
        assertTrue(host.runUntil(() -> host.isRunning(VirtualIMEClientService.class)
                && VirtualIMEClient.getInstance().getSocketStatus(), 3000));
        assertTrue(MultiScreenClientService.getMultiScreenService().readVIMEStatusPreference());
    }

    @Test
    public void theDeviceAsksForInputAndGetsTheText() throws Exception {
        SettingActivity setting = connectVime();
        setting.findViewById(R.id.vime_btn).performClick();
        assertTrue(box.await("vime enable", 3000) != null);
        assertTrue(host.runUntil(() -> host.isRunning(VirtualIMEClientService.class)
                && VirtualIMEClient.getInstance().getSocketStatus(), 3000));

        // The activity must open with the text and cursor sent here; the end-input line later
        // returns the same 6 that is sent as imeOptions.
        box.askForInput(1, 6, "hello", 5);
        ContentInputActivity input = host.launch(nextActivity());
        EditText text = input.findViewById(R.id.edit_text);
        assertEquals("hello", text.getText().toString());
        assertEquals(5, text.getSelectionStart());

        // typed while the connection is busy: each change still goes out as it was, in order
        synchronized (VirtualIMEClient.getInstance()) {
            for (char typed : " world".toCharArray()) {
                // Each append is one change: the space gives "hello " with the cursor at 6, and
                // each later letter moves it one place, up to 11 after the final d.
                text.append(String.valueOf(typed));
            }
            Thread.sleep(200);
        }
        assertPrinted("text \"hello \" cursor 6", "text \"hello w\" cursor 7", "text \"hello wo\" cursor 8",
                "text \"hello wor\" cursor 9", "text \"hello worl\" cursor 10", "text \"hello world\" cursor 11");
        // A full Enter press, down and then up, must end the input exactly once.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(box.await("end input 6", 3000) != null);
        // The extra 300 ms gives a second end-input line time to arrive before the lines are
        // counted.
        Thread.sleep(300);
        assertEquals(1, box.events().stream().filter(event -> event.startsWith("end input")).count());
        assertTrue(input.isFinishing());

        box.askForInput(1, 6, "", 0);
        ContentInputActivity second = host.launch(nextActivity());
        // The device can end the input itself, and the open activity must then finish.
        box.sendToPhone(new Action(VirtualIMEClient.END_INPUT, "endInput"));
        assertTrue(host.runUntil(second::isFinishing, 3000));

        // A call carrying only inputType, without imeOptions, text or cursor, must open no
        // activity.
        Action incomplete = new Action(VirtualIMEClient.CALL_INPUT, "callInput");
        incomplete.addArgument(new Argument("inputType", "int", 1));
        box.sendToPhone(incomplete);
        assertNull(nextActivity());
    }

    @Test
    public void theDetailScreenOpensBeforeTheServiceExists() throws Exception {
        // Clearing the static field by reflection makes Main start as if no
        // MultiScreenClientService had ever been created.
        Field service = MultiScreenClientService.class.getDeclaredField("screenService");
        service.setAccessible(true);
        service.set(null, null);
        main = Robolectric.buildActivity(Main.class).setup().get();
        SettingActivity setting = (SettingActivity) host.launchTab(main.getTabHost());
        // the services asked for are not started, so the search ends without the service
        for (long end = System.currentTimeMillis() + 9000; setting.findViewById(R.id.curIP) == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Only the main looper is run here, in 10 ms steps, until the curIP view exists or 9 s
            // have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The screen still shows an address and an off button with no service behind it.
        assertEquals("127.0.0.1", curIP(setting));
        assertEquals(R.drawable.off, vimeButton(setting));
    }

    @Test
    public void theDeviceTakesAnActionThatComesInPieces() throws Exception {
        // The enable action is serialized with the SaxVirtualIMEClient the device side parses
        // with, then written in two parts split after byte 40, 200 ms apart, so the device has to
        // join them into one action.
        byte[] enable = new SaxVirtualIMEClient().serialize(new Action(MultiScreenClient.ENABLE_VIRTUAL_IME,
                "enableVirtualIME")).getBytes(StandardCharsets.UTF_8);
        // Time for the listener on port 2015 to be up before connecting to it directly, without
        // the app.
        Thread.sleep(300);
        try (Socket phone = new Socket("127.0.0.1", 2015)) {
            phone.getOutputStream().write(enable, 0, 40);
            Thread.sleep(200);
            phone.getOutputStream().write(enable, 40, enable.length - 40);
            assertTrue(box.await("vime enable", 3000) != null);
        }
    }

    @Test
    public void turningItOffIsKeptAcrossAReconnect() throws Exception {
        SettingActivity setting = connectVime();
        // Kept before the clicks, so the preference below is read from the same service instance
        // after the reconnect.
        MultiScreenClientService service = MultiScreenClientService.getMultiScreenService();
        setting.findViewById(R.id.vime_btn).performClick();
        assertTrue(box.await("vime enable", 3000) != null);
        setting.findViewById(R.id.vime_btn).performClick();
        // The second click must send a disable line and store off right away.
        assertPrinted("vime disable");
        assertFalse(service.readVIMEStatusPreference());

        // Tapping the current address opens the device list again; choosing row 0 reconnects,
        // after which the button and the preference must both still say off.
        setting.findViewById(R.id.curIP).performClick();
        host.runUntil(() -> setting.findViewById(R.id.ip_List).isShown(), 9000);
        ListView list = setting.findViewById(R.id.ip_List);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(R.drawable.off, vimeButton(setting));
        assertFalse(service.readVIMEStatusPreference());
    }
}
