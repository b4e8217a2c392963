/*
 * Runs the app's update check end to end against an UpdateServer on loopback. Each test builds a
 * server with a version code, an update mode and the package bytes, points the app at it through
 * the obderix.update.url system property, starts Main, and then clicks through the dialogs the app
 * shows. AndroidHost polls by running the main looper and the started services, so the dialogs and
 * the install intent appear while the test waits. The cases are an optional update, a forced one,
 * a download whose first connection fails, a package that fails its MD5 check, an equal version,
 * an HTML reply and no network.
 */
package com.obderix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.obderix.stub.AndroidHost;
import com.obderix.stub.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The bytes the server serves as the package; assertInstalls compares the downloaded file with
     * exactly these.
     */
    private static final byte[] PACKAGE = "the new package".getBytes(StandardCharsets.UTF_8);
    private final AndroidHost host = new AndroidHost();
    private UpdateServer server;

    /**
     * The server exists before the property is set, because its URL comes from it, and the
     * property must be set before Main's setup, when the check can begin.
     */
    private void start(int verCode, int updateMode) throws Exception {
        server = new UpdateServer(verCode, updateMode, PACKAGE);
        System.setProperty("obderix.update.url", server.versionUrl());
        Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Every test assigns server, either through start or by hand, so it is never null here.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits up to 5 s for an alert to appear and presses its positive button; the same dialog is
     * returned so later waits can tell a newer dialog apart from it.
     */
    private AlertDialog offer() throws Exception {
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offer;
    }

    private Intent install() throws Exception {
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, since
        // getNextStartedActivity consumes it; after 3 s with none, null is returned, which the MD5
        // test depends on.
        host.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        return started[0];
    }

    /**
     * The install must be a VIEW intent with the APK MIME type, for a file lying directly in
     * external storage and holding exactly PACKAGE.
     */
    private static void assertInstalls(Intent intent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File download = new File(intent.getData().getPath());
        assertEquals(Environment.getExternalStorageDirectory(), download.getParentFile());
        assertArrayEquals(PACKAGE, Files.readAllBytes(download.toPath()));
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        start(2, 0);
        AlertDialog offer = offer();
        String message = shadowOf(offer).getMessage().toString();
        // The offer text must name both version strings and the notes for version 2; the message
        // goes into the failure output to show what was offered instead.
        assertTrue(message, message.contains("1.0") && message.contains("1.2") && message.contains("fixes for version 2"));

        // A dialog that is neither the offer nor the progress dialog is taken as the prompt to
        // install, shown once the download is done.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        AlertDialog installDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offer, installDialog);
        // The progress dialog is looked up among all shown dialogs, since the latest one is now
        // the install prompt; a progress of 100 means the download ran to its end.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        assertEquals(100, progress.getProgress());
        installDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalls(install());
    }

    @Test
    public void aForcedUpdateInstallsAtOnce() throws Exception {
        // With update mode 1, accepting the offer must lead straight to the install intent, with
        // no second prompt.
        start(2, 1);
        offer();
        assertInstalls(install());
    }

    @Test
    public void aDownloadWhoseFirstConnectionFailsIsRetried() throws Exception {
        // The default ProxySelector is JVM-wide, so it is saved here and put back in finally to
        // keep it from reaching later tests.
        ProxySelector system = ProxySelector.getDefault();
        AtomicInteger packageConnections = new AtomicInteger();
        // the first connection for the package goes through a proxy that is not there
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only the first connection to the /package path goes to port 9 on loopback, which
                // the test expects to fail; every later connection, and every other path, goes
                // direct, so the install only arrives if the download is retried.
                return uri.getPath().equals("/package") && packageConnections.getAndIncrement() == 0
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)))
                        : List.of(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            start(2, 1);
            offer();
            assertInstalls(install());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void aPackageThatFailsItsMd5IsDeletedAndNotInstalled() throws Exception {
        start(2, 1);
        // The served bytes are changed after the server was built, so the downloaded package no
        // longer matches and the check after the download fails.
        server.packageBytes = "something else".getBytes(StandardCharsets.UTF_8);
        offer();
        // No install intent within 3 s, and an empty external storage directory shows that the
        // failed file was deleted.
        assertNull(install());
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }

    @Test
    public void theSameVersionOffersNothing() throws Exception {
        start(1, 0);
        // First wait until the version request has arrived, then idle another 500 ms with a
        // condition that never holds, so a late dialog still has time to show before the null
        // check.
        host.runUntil(() -> server.versionRequests.get() > 0, 3000);
        host.runUntil(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anHtmlReplyIsRequestedAgain() throws Exception {
        // Built by hand instead of through start, because html has to be set before Main sends its
        // first request.
        server = new UpdateServer(2, 0, PACKAGE);
        server.html = true;
        System.setProperty("obderix.update.url", server.versionUrl());
        Robolectric.buildActivity(Main.class).setup();
        // Two requests within 3 s mean the HTML reply caused exactly one repeat of the request.
        assertTrue(host.runUntil(() -> server.versionRequests.get() == 2, 3000));
    }

    @Test
    public void withoutANetworkNothingIsRequested() throws Exception {
        // With no active network the app must not send the version request at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(2, 0);
        // Half a second in which the server must see no version request.
        Thread.sleep(500);
        assertEquals(0, server.versionRequests.get());
    }
}
