package com.selnelor.multiscreen.protocol.remote;

import android.util.Log;

import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:it wraps all kinds of devices and services to a center class which for remote control.
 * such as {@link RemoteKeyboard},{@link RemoteTouch} {@link RemoteMouse} etc.
 * In addition, it provides some method for keeping alive.
 */
public class RemoteControlCenter {
    //TAG for debug
    private static String TAG = "RemoteControlCenter";

    private DeviceInfo device = new DeviceInfo();

    //all kinds of objects for remote control or monitor.
    private RemoteKeyboard keyboard = null;
    private RemoteTouch touch = null;
    private RemoteMouse mouse = null;
    private RemoteSensor sensor = null;
    private RemoteMedia media = null;
    private RemoteAppList appCtrl = null;
    private CheckNetworkRequest checkNetworkRequest = null;
    private ConnectionStatusThread mConnectionStatusThread = null;

    //the running flag of the {@link ConnectionStatusThread}
    private volatile boolean mRunning = false;

    private static final int UDP_BUFFER_SIZE = 6;
    /**
     * Each RemoteControlCenter keeps its own device alive: remoteKeepAliveToHost schedules its
     * task, and destroy() cancels it.
     */
    private Timer checkNetworkTimer = null;
    private CheckNetworkTask checkNetworkTask = null;
    private KeepAliveCallBack keepAlive = null;
    private boolean isFrist = true;

    //the socket of receiving checkNetwork signal.
    private DatagramSocket mKeepAliveSocket = null;
    public DatagramPacket checkNetworkPacket = null;

    // Raised by the receiver thread and lowered by the timer thread, always under this object's lock.
    private volatile int mSignalIntensity = 3;
    private int mMax_Signal_Intensity = 5;
    private short mServerTag = 1;
    private short mClientTag = 1;

    //the timeout for keeping alive.
    long keepAliveTimeout = 3000;

    private InetAddress mServerIP;

    /**
     * constructor with a <code>DeviceInfo</code> object.
     *
     * @param deviceInfo
     */
    public RemoteControlCenter(DeviceInfo deviceInfo) {
        device = deviceInfo;
        try {
            mServerIP = InetAddress.getByName(deviceInfo.getDeviceIP());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * get the remote keyboard device object.
     *
     * @return {@link RemoteKeyboard}
     */
    public RemoteKeyboard getRemoteKeyboard() {
        // One object per kind is created on first request and reused until destroy() releases it.
        // The next call after that creates a new one.
        if (keyboard == null) {
            keyboard = new RemoteKeyboard(device);
        }
        return keyboard;
    }

    /**
     * get the remote touch device object.
     *
     * @return {@link RemoteTouch}
     */
    public RemoteTouch getRemoteTouch() {
        if (touch == null) {
            touch = new RemoteTouch(device);
        }
        return touch;
    }

    /**
     * get the remote mouse device object.
     *
     * @return {@link RemoteMouse}
     */
    public RemoteMouse getRemoteMouse() {
        if (mouse == null) {
            mouse = new RemoteMouse(device);
        }
        return mouse;
    }

    /**
     * get the remote sensor device object.
     *
     * @return {@link RemoteSensor}
     */
    public RemoteSensor getRemoteSensor() {
        if (sensor == null) {
            sensor = new RemoteSensor(device);
        }
        return sensor;
    }

    /**
     * destroy sensor.
     */
    public void destroySensor() {
        if (sensor != null) {
            sensor.destroy();
            sensor = null;
        }
    }

    /**
     * get the remote app list device object.
     *
     * @return {@link RemoteAppList}
     */
    public RemoteAppList getRemoteAppControl() {
        if (appCtrl == null) {
            appCtrl = new RemoteAppList(device);
        }
        return appCtrl;
    }

    /**
     * get the remote media device object.
     *
     * @return {@link RemoteMedia}
     */
    public RemoteMedia getRemoteMedia() {
        if (media == null) {
            media = new RemoteMedia(device);
        }
        return media;
    }

    /**
     * get the check network service status of the device.
     *
     * @return if <code>true</code> exist check network service, or not
     */
    public boolean getCheckNetworkServiceStatus() {
        // True only when the device advertises a "checknetwork" service, which
        // remoteKeepAliveToHost needs.
        return (device.getService("checknetwork") == null) ? false : true;
    }

    /**
     * set current tag for server.
     *
     * @param tag the new tag.
     */
    public void setServerTag(short tag) {
        this.mServerTag = tag;
    }

    /**
     * get current tag of server.
     *
     * @return tag.
     */
    public short getServerTag() {
        return this.mServerTag;
    }

    /**
     * set current tag for client.
     *
     * @param tag the new tag.
     */
    public void setClientTag(short tag) {
        this.mClientTag = tag;
    }

    /**
     * get current tag of client.
     *
     * @return tag.
     */
    public short getClientTag() {
        return this.mClientTag;
    }

    /**
     * set keepAliveTimeout for checking network status.
     *
     * @param keepAliveTimeout the time for checking.
     */
    public void setKeepAliveTimeout(long keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    /**
     * set current signal intensity.
     *
     * @param signalIntensity new signal intensity.
     */
    private synchronized void setSignalIntensity(int signalIntensity) {
        // Values from 3 to max - 1 are kept. Anything else becomes max: with max 5, 4 stays 4,
        // while 2 or 7 becomes 5.
        if ((signalIntensity > 2) && (signalIntensity < this.mMax_Signal_Intensity)) {
            mSignalIntensity = signalIntensity;
        } else {
            mSignalIntensity = mMax_Signal_Intensity;
        }
    }

    /**
     * get current signal intensity.
     *
     * @return signal intensity.
     */
    public int getSignalIntensity() {
        return mSignalIntensity;
    }

    /**
     * set the max signal intensity
     *
     * @param maxSignalIntensity the max signal intensity:<p>
     *                           1.if maxSignalIntensity < 3,the max signal is 3
     */
    public void setMaxSignalIntensity(int maxSignalIntensity) {

        // Clamps the maximum to at least 3, so the 3..max-1 range in setSignalIntensity stays
        // meaningful.
        this.mMax_Signal_Intensity = (maxSignalIntensity < 3) ? 3 : maxSignalIntensity;
    }

    /**
     * get the max signal intensity
     *
     * @return the max signal intensity
     */
    public int getMaxSignalIntensity() {
        return this.mMax_Signal_Intensity;
    }

    /**
     * logic of remote control keep alive.
     *
     * @param keepAlive
     *            the callback object
     */
    public void remoteKeepAliveToHost(KeepAliveCallBack keepAlive) {
        this.keepAlive = keepAlive;
        // Starts the counter full, so keep-alive begins as if the link were healthy.
        setSignalIntensity(this.mMax_Signal_Intensity);
        if (mKeepAliveSocket == null) {
            try {
                mKeepAliveSocket = new DatagramSocket();
            } catch (SocketException ex) {
                Log.e(TAG, "socket of keeping alive receiver create failed.");
            }
        }

        if (checkNetworkTimer == null) {
            // The request captures the client tag once. Later setClientTag calls do not change it
            // until the timer is recreated.
            checkNetworkRequest = new CheckNetworkRequest(getClientTag(), 0);
            // Dereferences the "checknetwork" service directly, so it must exist.
            // getCheckNetworkServiceStatus reports whether it does. mServerIP is null if the
            // constructor's lookup failed.
            checkNetworkPacket = new DatagramPacket(checkNetworkRequest.getData(),
                    checkNetworkRequest.getData().length, mServerIP, device.getService(
                    "checknetwork").getServicePort());

            checkNetworkTask = new CheckNetworkTask();
            checkNetworkTimer = new Timer();
            // First run is immediate. keepAliveTimeout is read only here, so setKeepAliveTimeout
            // affects only timers created later.
            checkNetworkTimer.schedule(checkNetworkTask, 0, keepAliveTimeout);
        }

        // A receiver thread that already ended, for example after its socket closed, is replaced
        // by a new one.
        if (mConnectionStatusThread == null || (mConnectionStatusThread.isAlive() == false)) {
            mRunning = true;
            mConnectionStatusThread = new ConnectionStatusThread();
            mConnectionStatusThread.start();
        }

    }

    /**
     * class for check network status,include sending message and reconnection.
     */
    class CheckNetworkTask extends TimerTask {
        public void run() {
            try {
                Log.i(TAG, "signal intensity is " + mSignalIntensity + " now.");
                // Only the very first tick of this instance sends without decrementing. After
                // that, each tick sends and then lowers the signal intensity by one. Replies from
                // the server raise it again, so it tracks how many intervals went unanswered.
                if (isFrist) {
                    isFrist = false;
                    sendCheckNetworkPacket();
                } else {
                    if (mSignalIntensity > 0) {
                        sendCheckNetworkPacket();
                    } else {// try to reconnect
                        // Reached only once intensity is 0. Success refills intensity; failure
                        // stops this center's timer and reports false.
                        if (Reconnection()) {
                            Log.i(TAG, "keep alive reconnection success!");
                        } else {
                            Log.e(TAG, "keep alive failed!");
                            if (checkNetworkTimer != null) {
                                checkNetworkTimer.cancel();
                                checkNetworkTimer = null;
                            }
                            if (keepAlive != null) {
                                keepAlive.returnConectResult(false);
                            }
                        }
                    }
                    // This also runs after a successful reconnection, so intensity ends at max -
                    // 1, not max. With max 5 and a 3000 ms timeout and no replies, ticks at 3, 6,
                    // 9, 12 and 15 s take it from 5 down to 0. The tick at 18 s then tries to
                    // reconnect.
                    synchronized (RemoteControlCenter.this) {
                        if (mSignalIntensity > 0) {
                            --mSignalIntensity;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Reports failure but leaves the timer running, so the next tick tries again.
                if (keepAlive != null) {
                    keepAlive.returnConectResult(false);
                }
            }
        }
    }

    /**
     * destroy the objects of this class
     */
    public void destroy() {
        if (checkNetworkTask != null) {
            checkNetworkTask.cancel();
            checkNetworkTask = null;
        }
        if (checkNetworkTimer != null) {
            checkNetworkTimer.cancel();
            checkNetworkTimer = null;
        }

        // Clearing mRunning ends the receive loop within one socket timeout. The thread's finally
        // block then closes the keep-alive socket.
        if (mConnectionStatusThread != null) {
            mRunning = false;
            mConnectionStatusThread.interrupt();
            mConnectionStatusThread = null;
        }
        if (checkNetworkRequest != null) {
            checkNetworkRequest = null;
        }

        if (this.touch != null) {
            this.touch.destory();
            this.touch = null;
        }

        if (this.mouse != null) {
            this.mouse.destory();
            this.mouse = null;
        }

        if (this.keyboard != null) {
            this.keyboard.destroy();
            this.keyboard = null;
        }

        this.destroySensor();

        if (this.media != null) {
            this.media.destory();
            this.media = null;
        }

        if (this.appCtrl != null) {
            this.appCtrl.destory();
            this.appCtrl = null;
        }

    }

    /**
     * send check network packet 5 times.
     */
    private void sendCheckNetworkPacket() {
        if (checkNetworkPacket == null) {
            Log.e(TAG, "check network packet is null.");
            return;
        }
        checkNetworkPacket.setData(checkNetworkRequest.getData());
        int i = 1;
        // Each tick sends five copies of the same request. A failed send is logged and the rest
        // are still sent.
        while (i <= 5) {
            try {
                mKeepAliveSocket.send(checkNetworkPacket);
            } catch (IOException e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    /**
     * try to reconnect the device.
     */
    private boolean Reconnection() {
        boolean bConnectSuc = false;
        DeviceDiscovery mDiscovery = new DeviceDiscovery();
        DeviceInfo deviceInfo = mDiscovery.postRequest(device
                .getDeviceIP());
        if (deviceInfo == null) {
            bConnectSuc = false;
        } else {
            bConnectSuc = true;
            setSignalIntensity(this.mMax_Signal_Intensity);
        }
        return bConnectSuc;
    }

    /**
     * this class listen the MSG from server form check network situation
     */
    protected class ConnectionStatusThread extends Thread {

        public void run() {
            try {
                byte[] buf = new byte[UDP_BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                CheckNetworkRequest mCheckNetworkRequest = new CheckNetworkRequest();

                // receive blocks until data arrives. The timeout makes the loop recheck mRunning
                // at least once a second, because interrupt() alone does not wake a plain
                // DatagramSocket.
                mKeepAliveSocket.setSoTimeout(1000);
                while (mRunning) {
                    // receive shrinks the packet length to the size of the last datagram, so it
                    // must be reset before each call. Datagrams longer than UDP_BUFFER_SIZE bytes
                    // are truncated.
                    packet.setLength(buf.length);
                    try {
                        mKeepAliveSocket.receive(packet);
                    } catch (IOException e) {
                        // receive timed out, check the running flag again
                        continue;
                    }

                    mCheckNetworkRequest = mCheckNetworkRequest
                            .getCheckNetworkRequestfromBytes(packet
                                    .getData());
                    if (mCheckNetworkRequest != null) {
                        // Replies carrying a tag other than mServerTag are ignored and do not
                        // raise the intensity.
                        if (mServerTag == mCheckNetworkRequest
                                .getTag()) {
                            // Capped at the maximum so bursts of replies cannot bank extra missed
                            // intervals.
                            synchronized (RemoteControlCenter.this) {
                                if (mSignalIntensity < mMax_Signal_Intensity) {
                                    ++mSignalIntensity;
                                }
                            }

                        }
                    }

                }
            } catch (Exception e) {
                // the socket is released in the finally block
            } finally {
                // Closing and clearing the socket here lets the next remoteKeepAliveToHost call
                // create a fresh one.
                Log.e(TAG, "client:stop receive keep alive msg!");
                mRunning = false;
                if (mKeepAliveSocket != null) {
                    mKeepAliveSocket.close();
                    mKeepAliveSocket = null;
                }
            }

        }

        public void destroy() {

            super.destroy();
            mRunning = false;
            if (mKeepAliveSocket != null) {
                mKeepAliveSocket.close();
                mKeepAliveSocket = null;
            }
        }
    }

}
