/*
 * Base for tests that run the app in Robolectric. Each test starts a SetTopBox for the addresses
 * from devices(), drives Main and its tabs through AndroidHost, and checks what the box printed
 * with assertPrinted. Teardown clears the statics the app keeps, because they outlive a test in
 * the same run and would carry a connection or device into the next one.
 */
package com.obderix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.obderix.activity.IrActivity;
import com.obderix.activity.KeyboardActivity;
import com.obderix.activity.MouseActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.activity.TouchActivity;
import com.obderix.stub.AndroidHost;
import com.obderix.stub.SetTopBox;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs the app as the start does, against the set-top-box stand-in playing the devices named. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class AppTest {
    protected SetTopBox box;
    protected AndroidHost host = new AndroidHost();
    protected Main main;

    /**
     * Subclasses override this to play more devices or other addresses.
     */
    protected String[] devices() {
        return new String[] {"127.0.0.1"};
    }

    @Before
    public void startDevice() throws Exception {
        // Set before the box starts and before startApp builds Main, so any code that reads them
        // sees these values.
        System.setProperty("obderix.discovery.group", "127.0.0.1");
        System.setProperty("obderix.update.url", "http://127.0.0.1:9/version");
        box = new SetTopBox(devices()).start("127.0.0.1");
    }

    @After
    public void stopAll() {
        // Host services stop first and the box stops last, after the app's own connections are
        // closed.
        host.stopAll();
        if (SettingActivity.center != null) {
            SettingActivity.center.destroy();
            SettingActivity.center = null;
        }
        KeyboardActivity.keyboard = null;
        IrActivity.remote = null;
        MouseActivity.mouse = null;
        TouchActivity.touch = null;
        MultiScreenClient.getInstance().disableSocketConnect();
        // The singleton keeps its host address across tests, so it is cleared here.
        MultiScreenClient.getInstance().setMultiScreenHostIP(null);
        VirtualIMEClient.getInstance().disableSocketConnect();
        box.stop();
    }

    /** Starts Main and its setting tab, and waits out the search. */
    protected SettingActivity startApp() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        host.runServices();
        SettingActivity setting = (SettingActivity) host.launchTab(main.getTabHost());
        // The search counts as over once the progress view is gone or hidden.
        host.runUntil(() -> setting.findViewById(R.id.searchProgress) == null
                || !setting.findViewById(R.id.searchProgress).isShown(), 9000);
        return setting;
    }

    /** Starts the app and waits until it has connected to the device. */
    protected SettingActivity connect() throws Exception {
        SettingActivity setting = startApp();
        host.runUntil(() -> setting.findViewById(R.id.curIP) != null, 1000);
        return setting;
    }

    /** Asserts that the device printed these lines, in this order, within 3 s; then forgets what it printed. */
    protected void assertPrinted(String... lines) throws InterruptedException {
        List<String> expected = Arrays.asList(lines);
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 seconds, then checks once more so a failure message shows
        // both lists.
        while (!inOrder(box.events(), expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(expected + " in " + box.events(), inOrder(box.events(), expected));
        // Clearing means the next assertion only sees lines printed after this one.
        box.clear();
    }

    /**
     * Greedy check that expected is a subsequence of events. Events a, x, b match expected a, b
     * but not b, a; a repeated expected line needs as many occurrences.
     */
    private static boolean inOrder(List<String> events, List<String> expected) {
        int next = 0;
        for (String event : events) {
            if (next < expected.size() && event.equals(expected.get(next))) {
                next++;
            }
        }
        return next == expected.size();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Class<T> activity) throws ClassNotFoundException {
        // The cast assumes host.launch returns an activity of the class requested.
        return (T) host.launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    protected String curIP(SettingActivity setting) {
        return ((Button) setting.findViewById(R.id.curIP)).getText().toString();
    }
}
