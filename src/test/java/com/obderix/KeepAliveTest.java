/*
 * Exercises the heartbeat between phone and device from both ends. On the phone side, a
 * RemoteControlCenter sends heartbeats to the loopback device while watch samples its signal
 * intensity every 5 ms. The tests look for the intensity falling to zero and climbing back, and
 * box lets a test stop the device's heartbeat or discovery answers. On the device side, a
 * CheckNetworkServer is fed raw UDP heartbeats and must call its listener only once they stop, and
 * never after stop().
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obderix.activity.KeyboardActivity;
import com.obderix.activity.BaseActivity;
import com.obderix.activity.SettingActivity;
import com.obderix.service.MultiScreenClientService;
import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;
import com.selnelor.multiscreen.protocol.remote.RemoteControlCenter;
import com.selnelor.multiscreen.protocol.server.CheckNetworkServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class KeepAliveTest extends AppTest {
    /**
     * Collects every value the keep-alive callback reports. A copy-on-write list lets another
     * thread append while the test thread reads it.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    /** Keeps alive with the stand-in every 200 ms, as SettingActivity does once connected. */
    private RemoteControlCenter keepAlive(short serverTag) {
        // Timeout and tag are set before remoteKeepAliveToHost is called. The center is also
        // published as SettingActivity.center, so a later call replaces the previous one there.
        RemoteControlCenter center = new RemoteControlCenter(new DeviceDiscovery().postRequest("127.0.0.1"));
        SettingActivity.center = center;
        center.setKeepAliveTimeout(200);
        center.setServerTag(serverTag);
        center.remoteKeepAliveToHost(results::add);
        return center;
    }

    /** The intensities seen over ms, in order. */
    private static int[] watch(RemoteControlCenter center, long ms) throws InterruptedException {
        // Takes one sample per 5 ms slot, so 2000 ms gives 400 samples. Each slot lasts a little
        // longer than 5 ms because of the call itself, so the real span is somewhat longer than
        // ms.
        int[] seen = new int[(int) (ms / 5)];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = center.getSignalIntensity();
            Thread.sleep(5);
        }
        return seen;
    }

    /**
     * Returns the first index at or after from whose value lies within low..high inclusive, or -1
     * if there is none. For example, {5,3,0,4} searched from 0 for 0..0 gives 2.
     */
    private static int indexOf(int[] seen, int from, int low, int high) {
        for (int i = from; i < seen.length; i++) {
            if (seen[i] >= low && seen[i] <= high) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void answeredHeartbeatsKeepTheIntensityUp() throws Exception {
        int[] seen = watch(keepAlive((short) 1), 2000);

        // With answered heartbeats, no sample may drop to 0 or 1 over about two seconds, and the
        // callback must never fire. The failure message prints every sample.
        assertEquals(java.util.Arrays.toString(seen), -1, indexOf(seen, 0, 0, 1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void unansweredHeartbeatsReconnectThroughDiscovery() throws Exception {
        box.stopAnsweringHeartbeats();
        int[] seen = watch(keepAlive((short) 1), 3000);

        // The intensity must first reach 0 and later climb back to 4 or 5. Since seen[zero] is 0
        // it can never match 4..5, so any hit lies past zero, and -1 fails. The callback may
        // report true but never false, because discovery still answers.
        int zero = indexOf(seen, 0, 0, 0);
        assertTrue(zero >= 0);
        assertTrue(indexOf(seen, zero, 4, 5) > zero);
        assertFalse(results.contains(false));
    }

    @Test
    public void eachCenterKeepsItsOwnDeviceAlive() throws Exception {
        RemoteControlCenter first = keepAlive((short) 1);
        RemoteControlCenter second = keepAlive((short) 1);
        // Destroying the first center must not stop the second one's own heartbeat loop. Once
        // answers stop, the second center alone has to fall to 0.
        first.destroy();
        box.stopAnsweringHeartbeats();

        assertTrue(indexOf(watch(second, 3000), 0, 0, 0) >= 0);
    }

    @Test
    public void repliesWithAnotherTagDoNotRaiseTheIntensity() throws Exception {
        // Replies that carry another tag must be ignored, so a center using tag 2 still sees its
        // intensity reach 0 within two seconds.
        assertTrue(indexOf(watch(keepAlive((short) 2), 2000), 0, 0, 0) >= 0);
    }

    @Test
    public void aLostDeviceShowsTheDialogThatEndsTheSession() throws Exception {
        KeyboardActivity screen = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        RemoteControlCenter center = new RemoteControlCenter(new DeviceDiscovery().postRequest("127.0.0.1"));
        SettingActivity.center = center;
        // With both heartbeat and discovery answers stopped, reconnection cannot succeed.
        // BaseActivity.callback must then show the network failure dialog on the open screen
        // within 5000 ms.
        box.stopAnsweringHeartbeats();
        box.stopAnsweringDiscovery();
        center.setKeepAliveTimeout(100);
        center.remoteKeepAliveToHost(BaseActivity.callback);

        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.network_failure), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button ends the session. Idling the main looper runs the posted
        // work before the checks that MultiScreenClientService was stopped and the screen is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MultiScreenClientService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theServerTellsWhenHeartbeatsStop() throws Exception {
        AtomicInteger silent = new AtomicInteger();
        CheckNetworkServer server = new CheckNetworkServer(18821);
        server.setKeepAliveTimeout(200);
        server.setNetStatListener(silent::incrementAndGet);
        server.start();
        try (DatagramSocket phone = new DatagramSocket()) {
            // The first 300 ms give the server time to start, and resetting the counter discards
            // any silence reported in that window.
            Thread.sleep(300);
            silent.set(0);
            byte[] heartbeat = new CheckNetworkRequest((short) 1, 0).getData();
            // Thirty heartbeats 50 ms apart span about 1.5 s, with gaps well under the 200 ms
            // timeout, so the listener must stay silent. The 2500 ms pause that follows must
            // trigger it at least once.
            for (int i = 0; i < 30; i++) {
                phone.send(new DatagramPacket(heartbeat, heartbeat.length, InetAddress.getLoopbackAddress(), 18821));
                Thread.sleep(50);
            }
            assertEquals(0, silent.get());
            Thread.sleep(2500);
            assertTrue(silent.get() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatCouldNotTakeItsPortStopsTellingOnStop() throws Exception {
        AtomicInteger silent = new AtomicInteger();
        // Holding port 18823 first makes the server's own bind fail. After stop(), the count taken
        // must not change over the next 1500 ms.
        try (DatagramSocket taken = new DatagramSocket(18823)) {
            CheckNetworkServer server = new CheckNetworkServer(18823);
            server.setNetStatListener(silent::incrementAndGet);
            server.start();
            Thread.sleep(300);
            server.stop();
            int told = silent.get();
            Thread.sleep(1500);
            assertEquals(told, silent.get());
        }
    }
}
