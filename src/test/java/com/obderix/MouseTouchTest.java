/*
 * Drives the mouse pad and the touch picture with synthetic MotionEvents and checks what reaches
 * the device through box. The touch test also follows the auto and manual refresh of the device
 * picture, using refreshLoops to count the threads that run its loop. It then maps touch positions
 * onto a 1280 by 720 grid and finally turns touch forwarding off from the setting screen.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obderix.activity.MouseActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.activity.TouchActivity;

import java.util.Arrays;

import org.junit.Test;

public class MouseTouchTest extends AppTest {

    /**
     * Dispatches a single-pointer event whose down time and event time are both now, with no meta
     * state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at the given positions. The action is passed
     * through unchanged, so callers can give a raw action value.
     */
    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** How many threads run the touch screen's auto refresh loop. */
    private static long refreshLoops() {
        // Scans every live thread's stack for a run frame in a nested or anonymous class of
        // TouchActivity. Each matching thread counts once, however deep that frame sits.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(TouchActivity.class.getName() + "$")
                        && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void dragsMoveAndTapsClick() throws Exception {
        connect();
        View pad = launch(MouseActivity.class).findViewById(R.id.mouse_btn);

        // A 60-pixel drag to the right must be sent as a move with a positive first delta and a
        // zero second delta.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 130, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 160, 100);
        touch(pad, MotionEvent.ACTION_UP, 160, 100);
        String move = box.await("mouse 256 ", 3000);
        assertNotNull(move);
        assertTrue(move, Float.parseFloat(move.split(" ")[2]) > 0);
        assertEquals(0f, Float.parseFloat(move.split(" ")[3]), 0f);

        box.clear();
        // A down and up at the same point, with no move in between, is sent as a click with zero
        // offsets.
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        assertPrinted("mouse 769 0.0 0.0");
    }

    @Test
    public void theTouchTabShowsTheDeviceAndForwardsTouches() throws Exception {
        SettingActivity setting = connect();
        TouchActivity screen = launch(TouchActivity.class);
        ImageView picture = screen.findViewById(R.id.touchimageview);
        assertTrue(host.runUntil(() -> picture.getDrawable() != null, 5000));
        // Two long clicks must still leave exactly one refresh loop running.
        screen.findViewById(R.id.touch_refresh).performLongClick();
        screen.findViewById(R.id.touch_refresh).performLongClick();
        assertTrue(host.runUntil(() -> refreshLoops() == 1, 3000));

        // Clicking touch_refresh1 switches to manual refresh: the two buttons swap visibility and
        // a toast explains the mode.
        screen.findViewById(R.id.touch_refresh1).performClick();
        assertTrue(screen.findViewById(R.id.touch_refresh).isShown());
        assertFalse(screen.findViewById(R.id.touch_refresh1).isShown());
        assertEquals(screen.getString(R.string.manual_refresh), DiscoveryTest.toastText());
        // The pause lets frames already on their way land first, so the drawable captured as last
        // can only be replaced by the manual refresh.
        Thread.sleep(300);
        host.runUntil(() -> false, 100);
        Drawable last = picture.getDrawable();
        screen.findViewById(R.id.touch_refresh).performClick();
        assertTrue(host.runUntil(() -> picture.getDrawable() != last, 3000));

        int w = picture.getWidth();
        int h = picture.getHeight();
        // Scales the view centre to 1280 by 720. With a width of 480, 240 * 1280 / 480 gives 640,
        // and with a height of 270, 135 * 720 / 270 gives 360.
        String center = (int) (w / 2f) * 1280 / w + "," + (int) (h / 2f) * 720 / h;
        box.clear();
        touch(picture, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        // The down, two moves and up at one point are expected to print two down lines and one up
        // line for a single finger.
        touch(picture, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(picture, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(picture, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        assertPrinted("touch 1 " + center + " down", "touch 1 " + center + " down", "touch 1 " + center + " up");

        // Raw actions 261 and 262 are expected to print the second finger at the centre going down
        // and then up, with the first finger at 0,0 still down.
        picture.dispatchTouchEvent(twoFingers(261, 0, 0, w / 2f, h / 2f));
        assertPrinted("touch 2 0,0 down " + center + " down");
        picture.dispatchTouchEvent(twoFingers(262, 0, 0, w / 2f, h / 2f));
        assertPrinted("touch 2 0,0 down " + center + " up");

        // After the setting screen's touch button is clicked, touches on the picture must send
        // nothing.
        setting.findViewById(R.id.touch_btn).performClick();
        touch(picture, MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(300);
        assertTrue(box.events().isEmpty());
    }
}
