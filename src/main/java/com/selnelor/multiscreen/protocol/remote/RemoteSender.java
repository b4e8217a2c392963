/*
 * Base for the keyboard, mouse, sensor and touch senders. The constructor resolves the device
 * address and the service's port, then opens one unconnected datagram socket. send puts the header
 * in front of each body and sends it, and close releases the socket. A null socket, left by a
 * failed constructor or by close, turns send into a no-op.
 */
package com.selnelor.multiscreen.protocol.remote;

import android.util.Log;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.ServiceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Sends input events over UDP to one service of a device. Each datagram starts with the module
 * (MUAP_MODULE_RC_APP) and the message type, 2 bytes each, big-endian, followed by the body.
 * When the device lacks the service nothing is sent.
 */
abstract class RemoteSender {
    private static final String TAG = "RemoteSender";

    private DatagramSocket mSocket = null;
    private InetAddress mHost = null;
    private int mPort = -1;

    RemoteSender(DeviceInfo device, String serviceName) {
        ServiceInfo service = device.getService(serviceName);
        if (service == null) {
            Log.e(TAG, "device has no " + serviceName + " service");
            return;
        }
        try {
            mHost = InetAddress.getByName(device.getDeviceIP());
            mPort = service.getServicePort();
            mSocket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "can not reach " + serviceName + ": " + e);
        }
    }

    /**
     * @param body filled by the caller after the header; only its written part is sent.
     */
    protected void send(short msgType, ByteBuffer body) {
        if (mSocket == null) {
            return;
        }
        // The body is never flipped: its position is the count of bytes the caller wrote, so a
        // 6-byte key body gives a 10-byte datagram.
        ByteBuffer data = ByteBuffer.allocate(4 + body.position());
        data.putShort(MessageDef.MUAP_MODULE_RC_APP).putShort(msgType);
        data.put(body.array(), 0, body.position());
        try {
            mSocket.send(new DatagramPacket(data.array(), data.position(), mHost, mPort));
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
        }
    }

    protected void close() {
        if (mSocket != null) {
            mSocket.close();
            // Clearing the field makes a second close harmless and turns later sends into no-ops.
            mSocket = null;
        }
    }
}
