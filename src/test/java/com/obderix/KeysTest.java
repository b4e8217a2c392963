/*
 * Checks that each remote screen turns button presses into key events on the connected device,
 * read back through box and assertPrinted. It covers the keyboard's letter, capital and symbol
 * layouts, and the infrared pad, including a held key that repeats. It also covers the back, menu
 * and home buttons of the mouse and touch tabs, and confirms that nothing is sent when no device
 * was connected.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.obderix.activity.IrActivity;
import com.obderix.activity.KeyboardActivity;
import com.obderix.activity.MouseActivity;
import com.obderix.activity.TouchActivity;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.remote.RemoteKeyboard;

import java.time.Duration;

import org.junit.Test;

public class KeysTest extends AppTest {

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String label(Activity screen, int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void keyboardSendsTheCodeOfEachMode() throws Exception {
        connect();
        KeyboardActivity keyboard = launch(KeyboardActivity.class);

        click(keyboard, R.id.alpha_a);
        assertPrinted("key 30 down", "key 30 up");
        // switch_alpha moves to capitals, so the same buttons change their labels and send other
        // codes. switch_num then swaps to the symbol layout, with 1 and @ on the q and a keys.
        click(keyboard, R.id.switch_alpha);
        assertEquals("A", label(keyboard, R.id.alpha_a));
        click(keyboard, R.id.alpha_a);
        click(keyboard, R.id.alpha_w);
        assertPrinted("key 230 down", "key 230 up", "key 217 down", "key 217 up");
        click(keyboard, R.id.switch_num);
        assertEquals("1", label(keyboard, R.id.alpha_q));
        assertEquals("@", label(keyboard, R.id.alpha_a));
        click(keyboard, R.id.alpha_a);
        assertEquals("key 303 down", box.await("key", 3000));
        assertPrinted("key 303 down", "key 303 up");
        // In the symbol layout, switch_alpha is expected to send a key pair instead of changing
        // mode. switch_num then returns to lower-case letters, so alpha_a sends code 30 again.
        click(keyboard, R.id.switch_alpha);
        assertPrinted("key 13 down", "key 13 up");
        click(keyboard, R.id.switch_num);
        assertEquals("q", label(keyboard, R.id.alpha_q));
        click(keyboard, R.id.alpha_a);
        assertEquals("key 30 down", box.await("key", 3000));
    }

    @Test
    public void irKeysSendAndHeldKeysRepeat() throws Exception {
        connect();
        IrActivity ir = launch(IrActivity.class);

        click(ir, R.id.num_7);
        click(ir, R.id.poweroff);
        click(ir, R.id.vol_add);
        assertPrinted("key 8 down", "key 8 up", "key 116 down", "key 116 up", "key 115 down", "key 115 up");

        // The test holds vol_add and advances the main looper 350 ms on the shadow clock. That
        // must produce three down and up pairs of code 115 while the finger stays down.
        View volAdd = ir.findViewById(R.id.vol_add);
        long down = SystemClock.uptimeMillis();
        volAdd.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertPrinted("key 115 down", "key 115 up", "key 115 down", "key 115 up", "key 115 down", "key 115 up");
        // After release, another 500 ms of looper time and 300 ms of real time must add at most
        // two events, so repeating stops with no more than one trailing pair.
        volAdd.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        assertTrue(box.events().size() <= 2);
    }

    /**
     * Presses back, menu and home on the given screen in that order, and expects the same three
     * key codes from either tab.
     */
    private void assertBackMenuAndHomeSend(Activity screen, int back, int menu, int home) throws Exception {
        click(screen, back);
        click(screen, menu);
        click(screen, home);
        assertPrinted("key 158 down", "key 158 up", "key 139 down", "key 139 up", "key 102 down", "key 102 up");
    }

    @Test
    public void mouseAndTouchTabsSendBackMenuAndHome() throws Exception {
        connect();
        assertBackMenuAndHomeSend(launch(MouseActivity.class), R.id.mourse_back, R.id.mourse_menu, R.id.mourse_home);
        assertBackMenuAndHomeSend(launch(TouchActivity.class), R.id.touch_back, R.id.touch_menu, R.id.touch_home);
    }

    @Test
    public void withoutADeviceKeysSendNothing() throws Exception {
        // Without connect(), no device is known. A RemoteKeyboard built from a bare DeviceInfo for
        // the loopback address must also send nothing within 300 ms.
        click(launch(KeyboardActivity.class), R.id.alpha_a);
        click(launch(IrActivity.class), R.id.num_7);
        new RemoteKeyboard(new DeviceInfo("127.0.0.1")).remoteSendDownAndUpKeyCode(30);

        Thread.sleep(300);
        assertTrue(box.events().stream().noneMatch(event -> event.startsWith("key")));
    }
}
