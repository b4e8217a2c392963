package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VimeTest extends AppTest {

    private SettingActivity connectVime() throws Exception {
        SettingActivity setting = connect();
        assertTrue(host.runUntil(() -> MultiScreenClient.getInstance().getSocketStatus(), 3000));
        // nothing saved: the first connection leaves it off
        assertNull(box.await("vime enable", 500));
        assertFalse(host.isRunning(VirtualIMEClientService.class));
        return setting;
    }

    private static int vimeButton(SettingActivity setting) {
        return shadowOf(setting.findViewById(R.id.vime_btn).getBackground()).getCreatedFromResId();
    }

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

        MultiScreenClientService.getMultiScreenService().writeVIMEStatusPreference(true);
        stopAll();
        startDevice();
        setting = connect();
        assertEquals(R.drawable.on, vimeButton(setting));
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

        box.askForInput(1, 6, "hello", 5);
        ContentInputActivity input = host.launch(nextActivity());
        EditText text = input.findViewById(R.id.edit_text);
        assertEquals("hello", text.getText().toString());
        assertEquals(5, text.getSelectionStart());

        text.getText().insert(5, " world");
        assertTrue(box.await("text \"hello world\" cursor 11", 3000) != null);
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertPrinted("end input 6");
        assertTrue(input.isFinishing());

        box.askForInput(1, 6, "", 0);
        ContentInputActivity second = host.launch(nextActivity());
        box.sendToPhone(new Action(VirtualIMEClient.END_INPUT, "endInput"));
        assertTrue(host.runUntil(second::isFinishing, 3000));

        Action incomplete = new Action(VirtualIMEClient.CALL_INPUT, "callInput");
        incomplete.addArgument(new Argument("inputType", "int", 1));
        box.sendToPhone(incomplete);
        assertNull(nextActivity());
    }

    @Test
    public void turningItOffIsKeptAcrossAReconnect() throws Exception {
        SettingActivity setting = connectVime();
        MultiScreenClientService service = MultiScreenClientService.getMultiScreenService();
        setting.findViewById(R.id.vime_btn).performClick();
        assertTrue(box.await("vime enable", 3000) != null);
        setting.findViewById(R.id.vime_btn).performClick();
        assertPrinted("vime disable");
        assertFalse(service.readVIMEStatusPreference());

        setting.findViewById(R.id.curIP).performClick();
        host.runUntil(() -> setting.findViewById(R.id.ip_List).isShown(), 9000);
        ListView list = setting.findViewById(R.id.ip_List);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(R.drawable.off, vimeButton(setting));
        assertFalse(service.readVIMEStatusPreference());
    }
}
