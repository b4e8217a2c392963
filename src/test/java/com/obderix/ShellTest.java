/*
 * Checks the app shell without a device: the Main tab host and its radio buttons, the two-press
 * back exit, the screen on and off service, the app list table and view placement. It uses the
 * Robolectric runner directly instead of AppTest. The back exit test resets the static
 * SettingActivity.center itself.
 */
package com.obderix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.obderix.activity.KeyboardActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.service.MultiScreenClientService;
import com.obderix.stub.AndroidHost;
import com.obderix.utils.DBadapter;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.AppInfo;
import com.selnelor.multiscreen.protocol.remote.RemoteControlCenter;
import com.selnelor.multiscreen.protocol.remote.RemoteKeyboard;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noUpdateServer() {
        // Runs before each test, so code that reads this property gets a loopback port instead of
        // a remote host.
        System.setProperty("obderix.update.url", "http://127.0.0.1:9/version");
    }

    @Test
    public void mainSetsUpFiveTabsAndSwitchesBetweenThem() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabHost tabs = main.getTabHost();
        // tags and screens are parallel arrays: each tab tag must open the activity at the same
        // index.
        String[] tags = {"keyboard", "mouse", "touch", "remote", "setting"};
        String[] screens = {"KeyboardActivity", "MouseActivity", "TouchActivity", "IrActivity", "SettingActivity"};
        for (int i = 0; i < tags.length; i++) {
            Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
            assertEquals("com.obderix.activity." + screens[i], content.getComponent().getClassName());
        }
        // The setting tab is the one shown at start. Checking radio button tab1 must then select
        // mouse, and tab3 must select remote.
        assertEquals("setting", tabs.getCurrentTabTag());

        ((RadioButton) main.findViewById(R.id.tab1)).setChecked(true);
        assertEquals("mouse", tabs.getCurrentTabTag());
        ((RadioButton) main.findViewById(R.id.tab3)).setChecked(true);
        assertEquals("remote", tabs.getCurrentTabTag());
    }

    private static void back(KeyboardActivity screen) {
        // Calls onKeyDown directly with a back key down event, without going through the window.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheSession() {
        KeyboardActivity screen = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        RemoteControlCenter center = new RemoteControlCenter(new DeviceInfo("127.0.0.1"));
        SettingActivity.center = center;
        RemoteKeyboard keyboard = center.getRemoteKeyboard();

        // The first back press only shows the click_backkey toast. A second press within two
        // seconds finishes the screen, replaces the center's RemoteKeyboard and stops
        // MultiScreenClientService.
        back(screen);
        assertEquals(screen.getString(R.string.click_backkey), DiscoveryTest.toastText());
        assertFalse(screen.isFinishing());
        back(screen);

        assertTrue(screen.isFinishing());
        assertNotSame(keyboard, center.getRemoteKeyboard());
        assertEquals(MultiScreenClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The center is static, so it is cleared to keep it from leaking into other tests.
        SettingActivity.center = null;
    }

    @Test
    public void backPressesFurtherApartOnlyShowTheToast() throws Exception {
        KeyboardActivity screen = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        back(screen);
        // 2500 ms is longer than the two-second window, so the second press counts as a first
        // press again: two toasts and no finish.
        Thread.sleep(2500);
        back(screen);

        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());
    }

    private String saved(Main main) throws Exception {
        // Returns the whole file as UTF-8 text. openFileInput throws if the file was never
        // written.
        try (FileInputStream in = main.openFileInput("screen_on_off.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void screenOffServiceFollowsTheScreen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AndroidHost host = new AndroidHost();
        // runServices must have started ScreenOffService. Each screen broadcast is delivered by
        // idling the main looper, after which both the static Main.screenOnOff and the file must
        // hold the new state.
        host.runServices();
        assertTrue(host.isRunning(ScreenOffService.class));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OFF", Main.screenOnOff);
        assertEquals("OFF", saved(main));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ON", Main.screenOnOff);
        assertEquals("ON", saved(main));
        // stopAll ends the services started for this test.
        host.stopAll();
    }

    @Test
    public void theAppListIsStoredAndRead() {
        DBadapter db = new DBadapter(app);
        db.open();
        // The records come back in the order inserted, so index 1 is the second record, with its
        // name, package and icon bytes intact.
        db.insertRecord(1, "Movies", "com.example.movies", new byte[] {1, 2});
        db.insertRecord(2, "Music", "com.example.music", new byte[] {3});
        assertEquals(2, db.getRecordCount());

        ArrayList<AppInfo> apps = new ArrayList<>();
        db.getAppList(apps);
        assertEquals(2, apps.size());
        assertEquals(2, apps.get(1).getPackageIndex());
        assertEquals("Music", apps.get(1).getAppName());
        assertEquals("com.example.music", apps.get(1).getPackageName());
        assertArrayEquals(new byte[] {3}, apps.get(1).getPackageIcon());

        // deleteALL must report true and leave the count at 0.
        assertTrue(db.deleteALL());
        assertEquals(0, db.getRecordCount());
        db.close();
    }

    @Test
    public void viewsArePlacedScaledFromTheDesignSize() {
        // The window size is fixed first because dynamicChangeViewLocation scales from it. With
        // 1280 by 720, the test expects the view at 640, 360.
        Main.win_width = 1280;
        Main.win_height = 720;
        View view = new View(app);
        Main.dynamicChangeViewLocation(view, 100, 50, 400, 240);

        AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertEquals(640, place.x);
        assertEquals(360, place.y);
    }
}
