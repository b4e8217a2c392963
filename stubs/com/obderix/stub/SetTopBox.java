/*
 * Stand-in for the set-top box, a device: it is not part of the app. It runs in the app's JVM on
 * loopback, built around the project's own device-side classes (DeviceServiceDiscovery,
 * CheckNetworkServer, VIMEServer). It answers discovery requests from each address it plays,
 * answers heartbeats, enables its virtual IME, serves the IME end and screen frames, and prints
 * every input event it receives, decoded.
 */
package com.obderix.stub;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceServiceDiscovery;
import com.selnelor.multiscreen.protocol.message.MulticastMessage;
import com.selnelor.multiscreen.protocol.server.CheckNetworkServer;
import com.selnelor.multiscreen.vime.model.Action;
import com.selnelor.multiscreen.vime.model.Argument;
import com.selnelor.multiscreen.vime.model.MessageListener;
import com.selnelor.multiscreen.vime.model.MultiScreenClient;
import com.selnelor.multiscreen.vime.model.SaxVirtualIMEClient;
import com.selnelor.multiscreen.vime.model.VIMEServer;
import com.selnelor.multiscreen.vime.model.VirtualIMEClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class SetTopBox {
    public static final int DISCOVERY_PORT = 2012;
    private static final int CHECKNETWORK_PORT = 8821;
    private static final int VINPUT_PORT = 8822;
    private static final int PUSHSERVER_PORT = 8867;
    private static final int GSENSOR_PORT = 11021;
    private static final int FRAME_PORT = 8991;

    private final String[] addresses;
    private final List<String> events = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private DeviceServiceDiscovery serviceDiscovery;
    private CheckNetworkServer checkNetworkServer;
    private VIMEServer vimeServer;
    private volatile OutputStream imeOut;
    private volatile int touchX = -1, touchY = -1;

    /** @param addresses the loopback addresses of the devices it plays, one device each */
    public SetTopBox(String... addresses) {
        this.addresses = addresses;
    }

    /** Starts every service; discovery requests are taken on discoveryAddress. */
    public SetTopBox start(String discoveryAddress) throws IOException {
        serviceDiscovery = new DeviceServiceDiscovery();
        serviceDiscovery.StartServiceDiscoveryServer();
        serviceDiscovery.setDeviceName("stand-in");
        checkNetworkServer = new CheckNetworkServer(CHECKNETWORK_PORT);
        checkNetworkServer.setNetStatListener(() -> printOnce("phone silent"));
        checkNetworkServer.start();
        vimeServer = new VIMEServer(new MessageListener() {
            public void dealMessage(Action action) {
                if (action.getId() == MultiScreenClient.ENABLE_VIRTUAL_IME) {
                    print("vime enable");
                    vimeServer.retEnableIME(true);
                } else if (action.getId() == MultiScreenClient.DISABLE_VIRTUAL_IME) {
                    print("vime disable");
                }
            }

            public void showUserTip(String tipMsg) {
                print("tip " + tipMsg);
            }
        });
        vimeServer.startVIMEServerSocket();
        DatagramSocket discovery = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(discoveryAddress), DISCOVERY_PORT));
        DatagramSocket vinput = new DatagramSocket(VINPUT_PORT);
        DatagramSocket gsensor = new DatagramSocket(GSENSOR_PORT);
        ServerSocket ime = new ServerSocket(PUSHSERVER_PORT);
        ServerSocket frames = new ServerSocket(FRAME_PORT);
        sockets.addAll(List.of(discovery, vinput, gsensor, ime, frames));
        loop(() -> answerDiscovery(discovery));
        loop(() -> printEvent(vinput));
        loop(() -> printEvent(gsensor));
        loop(() -> serveIme(ime.accept()));
        loop(() -> serveFrame(frames.accept()));
        return this;
    }

    public void stop() {
        serviceDiscovery.StopDiscoverServer();
        checkNetworkServer.stop();
        vimeServer.disconnectServierSocket();
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void stopAnsweringHeartbeats() {
        checkNetworkServer.setPacketHandler((packet, clientTag, serverTag) -> { });
    }

    public void stopAnsweringDiscovery() throws IOException {
        serviceDiscovery.StopDiscoverServer();
        sockets.get(0).close();
    }

    /** The IME end asks the phone for input into a text field. */
    public void askForInput(int inputType, int imeOptions, String text, int cursor)
            throws IOException, InterruptedException {
        Action call = new Action(VirtualIMEClient.CALL_INPUT, "callInput");
        call.addArgument(new Argument("inputType", "int", inputType));
        call.addArgument(new Argument("imeOptions", "int", imeOptions));
        call.addArgument(new Argument("text", "String", text));
        call.addArgument(new Argument("cursor", "int", cursor));
        sendToPhone(call);
    }

    /** Sends an action on the IME end, once a phone has connected to it. */
    public void sendToPhone(Action action) throws IOException, InterruptedException {
        for (int i = 0; i < 150 && imeOut == null; i++) {
            Thread.sleep(20);
        }
        imeOut.write(new SaxVirtualIMEClient().serialize(action).getBytes(StandardCharsets.UTF_8));
        imeOut.flush();
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Waits up to ms for a printed line that starts with prefix; null when none came. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (String event : events()) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public synchronized void clear() {
        events.clear();
    }

    private synchronized void print(String line) {
        events.add(line);
        System.out.println("device: " + line);
    }

    private synchronized void printOnce(String line) {
        if (!events.contains(line)) {
            print(line);
        }
    }

    private interface Step {
        void run() throws IOException;
    }

    private static void loop(Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    step.run();
                }
            } catch (IOException closed) {
                // the socket was closed by stop()
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[MulticastMessage.MAX_LENGTH], MulticastMessage.MAX_LENGTH);
        socket.receive(packet);
        if (MulticastMessage.fromByteArray(packet.getData()).mType != MulticastMessage.TYPE_REQUEST) {
            return;
        }
        MulticastMessage answer = new MulticastMessage();
        answer.mType = MulticastMessage.TYPE_RESPONSE;
        answer.mBody = serviceDiscovery.getDeviceName().getBytes(StandardCharsets.UTF_8);
        byte[] data = answer.getBytes();
        for (String address : addresses) {
            try (DatagramSocket from = new DatagramSocket(new InetSocketAddress(address, 0))) {
                from.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        }
    }

    private void printEvent(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        socket.receive(packet);
        ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        in.getShort(); // module
        short type = in.getShort();
        if (type == MessageDef.MUAP_MSGTYPE_KEYBOARD) {
            int code = in.getInt();
            print("key " + code + (in.getShort() == 1 ? " down" : " up"));
        } else if (type == MessageDef.MUAP_MSGTYPE_MOUSE) {
            print("mouse " + in.getInt() + " " + in.getFloat() + " " + in.getFloat());
        } else if (type == MessageDef.MUAP_MSGTYPE_TOUCH) {
            StringBuilder line = new StringBuilder("touch " + in.getInt());
            while (in.remaining() >= 12) {
                touchX = in.getInt();
                touchY = in.getInt();
                line.append(" ").append(touchX).append(",").append(touchY).append(in.getInt() == 1 ? " down" : " up");
            }
            print(line.toString());
        } else if (type == MessageDef.MUAP_MSGTYPE_SENSOR_NOTIFY) {
            in.getShort(); // SENSOR_CHANGE_DATA
            print("sensor " + in.getInt() + " " + in.getFloat() + " " + in.getFloat() + " " + in.getFloat());
        }
    }

    /** Takes one phone at a time on the IME end and prints what it sends. */
    private void serveIme(Socket phone) {
        try {
            imeOut = phone.getOutputStream();
        } catch (IOException e) {
            return;
        }
        loop(() -> {
            InputStream in = phone.getInputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buf = new byte[2048];
            int length;
            while ((length = in.read(buf)) > 0) {
                pending.append(new String(buf, 0, length, StandardCharsets.UTF_8));
                int end;
                while ((end = pending.indexOf("</Action>")) >= 0) {
                    printIme(pending.substring(0, end + 9).trim());
                    pending.delete(0, end + 9);
                }
            }
            phone.close();
            throw new IOException("phone left");
        });
    }

    private void printIme(String xml) {
        try {
            Action action = new SaxVirtualIMEClient().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            if (action.getId() == VirtualIMEClient.SEND_TEXT) {
                print("text \"" + action.getArgument(0).getVaule() + "\" cursor " + action.getArgument(1).getVaule());
            } else if (action.getId() == VirtualIMEClient.END_INPUT) {
                print("end input " + action.getArgument(0).getVaule());
            }
        } catch (Exception e) {
            print("bad ime message " + xml);
        }
    }

    /** One PNG frame per connection: the screen, with a mark where the last touch was. */
    private void serveFrame(Socket phone) throws IOException {
        BufferedImage frame = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 320, 180);
        if (touchX >= 0) {
            g.setColor(Color.YELLOW);
            g.fillOval(touchX * 320 / 1280 - 8, touchY * 180 / 720 - 8, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(frame, "png", png);
        try (Socket s = phone) {
            s.getOutputStream().write(png.toByteArray());
        }
    }
}
