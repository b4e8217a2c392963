/*
 * Checks the wire formats without any screen. SaxVirtualIMEClient must turn an Action into text
 * and back, and MultiScreenClient must read actions from a TCP stream and report when the far end
 * closes. CheckNetworkServer must answer UDP heartbeats only for its client tag. Servers are
 * stopped in finally blocks, so a failed assertion still frees their fixed ports.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;
import com.selnelor.multiscreen.protocol.server.CheckNetworkServer;
import com.selnelor.multiscreen.vime.model.Action;
import com.selnelor.multiscreen.vime.model.Argument;
import com.selnelor.multiscreen.vime.model.MessageListener;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;
import com.selnelor.multiscreen.vime.model.SaxVirtualIMEClient;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final SaxVirtualIMEClient xml = new SaxVirtualIMEClient();

    /**
     * Parses the UTF-8 bytes of text with the same client that serializes, so both directions are
     * tested together.
     */
    private Action parse(String text) throws Exception {
        return xml.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void actionsSurviveTheirXml() throws Exception {
        Action action = new Action(20482, "callInput");
        action.setResponseFlag("yes");
        action.setResponseId(7);
        action.addArgument(new Argument("inputType", "int", 5));
        // The text argument holds angle brackets, an ampersand, quotes and a newline. It only
        // comes back equal if serialize escapes them and parse restores them.
        action.addArgument(new Argument("text", "String", "a <b> & \"c\"\nline"));

        Action back = parse(xml.serialize(action));
        assertEquals(20482, back.getId());
        assertEquals("callInput", back.getName());
        assertEquals("yes", back.getResponseFlag());
        assertEquals(7, back.getResponseId());
        assertEquals(5, back.getArgument(0).getVaule());
        assertEquals("a <b> & \"c\"\nline", back.getArgument(1).getVaule());
    }

    @Test(expected = Exception.class)
    public void aMessageWithoutAnActionIsRejected() throws Exception {
        // A document with no Action must make parse throw, and any Exception type satisfies the
        // test.
        parse("<Services/>");
    }

    @Test
    public void theClientSplitsCoalescedActionsAndNoticesTheEnd() throws Exception {
        List<Object> heard = new CopyOnWriteArrayList<>();
        // getInstance returns a shared client, so the listener set here stays on it after the
        // test.
        MultiScreenClient client = MultiScreenClient.getInstance();
        client.setMessageListener(new MessageListener() {
            public void dealMessage(Action action) {
                heard.add(action.getId());
            }

            public void showUserTip(String tipMsg) {
                heard.add(tipMsg);
            }
        });
        // Port 0 lets the system pick a free port for the device side.
        try (ServerSocket device = new ServerSocket(0)) {
            assertTrue(client.startSocketConnect("127.0.0.1", device.getLocalPort()));
            try (Socket phone = device.accept()) {
                OutputStream out = phone.getOutputStream();
                // Both actions go out in one write and may arrive as one chunk. The client has to
                // split them and report ids 1 and 2 in order.
                out.write((xml.serialize(new Action(1, "one")) + xml.serialize(new Action(2, "two")))
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Waits up to about 2 s for the two actions, then closes the phone socket at the
                // end of the try block.
                for (int i = 0; i < 100 && heard.size() < 2; i++) {
                    Thread.sleep(20);
                }
            }
            // After the close, waits up to about 2 s more for the end-of-connection tip, which
            // must be the third entry. The client must then report its socket as down.
            for (int i = 0; i < 100 && heard.size() < 3; i++) {
                Thread.sleep(20);
            }
        }
        assertEquals(List.of(1, 2, "the device closed the connection"), heard);
        assertFalse(client.getSocketStatus());
    }

    @Test
    public void heartbeatsAreAnsweredOnlyForTheClientTag() throws Exception {
        // A five-byte buffer must parse to null rather than to a request.
        assertNull(new CheckNetworkRequest().getCheckNetworkRequestfromBytes(new byte[5]));
        CheckNetworkServer server = new CheckNetworkServer(18822);
        server.setClientTag((short) 3);
        server.setServiceTag((short) 9);
        server.setNetStatListener(() -> { });
        server.start();
        try (DatagramSocket phone = new DatagramSocket()) {
            Thread.sleep(300);
            // A one-second receive timeout turns a missing answer into -1 in exchange.
            phone.setSoTimeout(1000);
            // Tag 3 matches the client tag, so the server answers with its service tag 9, while
            // tag 4 gets no answer.
            assertEquals(9, exchange(phone, (short) 3));
            assertEquals(-1, exchange(phone, (short) 4));
        } finally {
            server.stop();
        }
    }

    /** Sends a heartbeat with tag and returns the answer's tag, or -1 for no answer. */
    private static int exchange(DatagramSocket phone, short tag) throws Exception {
        // The answer buffer holds 6 bytes, and its tag is read back with the same request parser.
        byte[] data = new CheckNetworkRequest(tag, 0).getData();
        phone.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 18822));
        DatagramPacket answer = new DatagramPacket(new byte[6], 6);
        try {
            phone.receive(answer);
        } catch (SocketTimeoutException e) {
            return -1;
        }
        return new CheckNetworkRequest().getCheckNetworkRequestfromBytes(answer.getData()).getTag();
    }
}
