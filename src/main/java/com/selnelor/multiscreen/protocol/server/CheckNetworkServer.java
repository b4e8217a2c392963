/*
 * Answers UDP heartbeat probes and raises an alert when they stop coming. A daemon receiver thread
 * listens on mServerLocalPort, records lastAliveTime for every datagram and passes the datagram to
 * mPacketHandler. The default handler echoes the probe back with the server tag when the probe
 * carries the client tag. A Timer task started with the receiver checks once a second how long it
 * has been since lastAliveTime and notifies the NetStatListener once that gap passes the
 * keep-alive limit. start() and stop() run and end the thread and the timer together through the
 * volatile mRunning flag.
 */
package com.selnelor.multiscreen.protocol.server;

import android.util.Log;

import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;
import com.selnelor.multiscreen.vime.model.NetStatListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class CheckNetworkServer {
    
    /*
     * Server default port
     */
    private int mServerLocalPort = 8821;

    /*
     * Receive and send buffer size
     */
    private static final int UDP_BUFFER_SIZE = 6;

    /*
     * Receive timeout
     */
    private static final int RECEIVE_TIMEOUT = 1000; /* ms */
    
    String TAG="CheckNetworkServer";
    
    Timer timer=null;
    /**
     * Time of the last received datagram, written by the receiver thread and read by the timer
     * thread.
     */
    long lastAliveTime=0;
    /**
     * Milliseconds of silence allowed; the check adds one more second, so the default 3000 means
     * an alert once more than 4000 ms pass without a packet.
     */
    long keepAliveTimeout=3000;
    private NetStatListener mNetStatListener;
    /*
     * Control flags
     */
    private volatile boolean mRunning = false;

    /*
     * Server handler thread
     */
    private Thread mReceiverThread = null;

    /*
     * Service and client tag,that is unique number for mark data.
     */
    private short mServiceTag = 1;
    /**
     * The tags are read through their getters for each packet, so a change made while running
     * applies from the next packet on.
     */
    private short mClientTag = 1;
    
    /**
     * Parses the received bytes as a CheckNetworkRequest and replies only when the request's tag
     * equals the client tag.
     */
    private CheckNetworkPacketHandler mPacketHandler = new CheckNetworkPacketHandler(){

        @Override
        public void processPacket(DatagramPacket dp, short data_client, short data_server) {
            DatagramSocket datagramSocket = null;
            try {
                // A new unbound socket is opened for each reply, so the answer leaves from an
                // ephemeral local port rather than the listening port; finally closes it.
                datagramSocket = new DatagramSocket();
                datagramSocket.setSendBufferSize(UDP_BUFFER_SIZE);

                byte[] buffer = dp.getData();
                if (datagramSocket != null && buffer != null) {
                    
                    CheckNetworkRequest request = new CheckNetworkRequest().getCheckNetworkRequestfromBytes(buffer);

                    // The difference is cast to short: a tag of 5 against client tag 5 gives 0 and
                    // gets a reply, and any other value is dropped without a reply.
                    short type = (short) (request.getTag() - data_client);

                    switch (type) { /* check receive data */
                    case 0:
                        // The same request goes back with its tag replaced by the server tag,
                        // addressed to the sender's address and port.
                        request.setTag(data_server);
                        DatagramPacket datagramPacket = new DatagramPacket(request.getData(),
                                request.getData().length, dp.getAddress(),dp.getPort());
                        datagramSocket.send(datagramPacket);
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                    datagramSocket = null;
                }
            }
        }
    };

    public CheckNetworkServer() {

    }

    public CheckNetworkServer(int serverPort) {
        mServerLocalPort = serverPort;
    }

    /**
     * Does nothing while an earlier receiver is still running; a thread that ends on its own
     * clears mRunning in its finally block, so start() works again afterwards.
     */
    public void start() {
        if (!mRunning && (mReceiverThread == null || !mReceiverThread.isAlive())) {
            mReceiverThread = new Thread(new CheckNetworkServerHandler());
            mReceiverThread.setName("CheckNetworkServerHandler");
            mReceiverThread.setDaemon(true);
            // Set before the thread starts, or its loop may find it still false and end at once.
            mRunning = true;
            mReceiverThread.start();
            // Start timer
            timer = new Timer();
            // The first check runs at once, then every 1000 ms until stop() cancels the timer.
            timer.schedule(new VIMECheckNetworkTask(), 0, 1000);
        }
    }
    
    public void stop() {
        if (mReceiverThread != null && mRunning && mReceiverThread.isAlive()) {
            mRunning = false;
            try {
                // The one-second receive timeout lets the loop see mRunning false within about a
                // second, so a 3000 ms wait is normally enough.
                mReceiverThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mReceiverThread = null;
        }
        // Stop timer, also when the receiver thread has already ended, e.g. the port was taken
        if(timer!=null){
            timer.cancel();
            timer=null;
        } 
    }

    /**
     * @param packetHandler the mPacketHandler to set
     */
    public void setPacketHandler(CheckNetworkPacketHandler packetHandler) {
        this.mPacketHandler = packetHandler;
    }
    
    public void setNetStatListener(NetStatListener listener){
        this.mNetStatListener=listener;
    }

    
    public void setKeepAliveTimeout(long aliveTimeout){
        this.keepAliveTimeout=aliveTimeout;
    }
    /**
     * @param serviceTag the mServiceTag to set
     */
    public void setServiceTag(short serviceTag) {
        this.mServiceTag = serviceTag;
    }

    /**
     * @return the mServiceTag
     */
    public short getServiceTag() {
        return mServiceTag;
    }

    public void setClientTag(short clientTag) {
        this.mClientTag = clientTag;
    }

    /**
     * @return the mClientTag
     */
    public short getClientTag() {
        return mClientTag;
    }
    
    /*
     * Server handler
     */
    private class CheckNetworkServerHandler implements Runnable {

        @Override
        public void run() {
            DatagramSocket serverSocket = null;
            try {
                serverSocket = new DatagramSocket(mServerLocalPort);
                serverSocket.setSoTimeout(RECEIVE_TIMEOUT);
                // Heartbeat packet is 6 bytes.
                byte[] buffer = new byte[UDP_BUFFER_SIZE];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                // Reset when the socket opens so that silence is measured from this moment, not
                // from an earlier run.
                lastAliveTime=System.currentTimeMillis();
                while (mRunning) {
                    try {
                        // receive() shrinks the packet length to the size of the datagram it got,
                        // so the length is restored each time to accept a full 6-byte datagram
                        // again.
                        datagramPacket.setLength(UDP_BUFFER_SIZE);
                        serverSocket.receive(datagramPacket);
                        lastAliveTime=System.currentTimeMillis();
                        if (mPacketHandler != null) {
                            mPacketHandler.processPacket(datagramPacket, getClientTag(), getServiceTag());
                        }

                    } catch (IOException e) {
                        // Also covers the receive timeout, which is what makes the loop check
                        // mRunning again each second.
                        continue;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } finally {
                // Cleared here as well, so a bind failure or any other exit leaves the server able
                // to start again.
                mRunning = false;
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
                Log.e(TAG, "CheckNetworkServerHandler stoped.");
            }
        }
    }
    /**
     * Checks that heartbeat packets keep arriving; if none arrived within
     * the keep-alive timeout, it notifies the NetStatListener.
     * 
     */

    class VIMECheckNetworkTask extends TimerTask {
        long curTime=0;

        public void run() {
            curTime=System.currentTimeMillis();
            // Fires on every tick while the silence lasts, so the listener is told again each
            // second until a packet arrives.
            if(curTime-lastAliveTime>keepAliveTimeout+1000){
                mNetStatListener.netAffectIME();
            }
        }

    }

    
}
