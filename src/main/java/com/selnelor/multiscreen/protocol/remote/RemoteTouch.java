/*
 * Copies the encoded TouchRequest into a buffer whose position then equals its length, which is
 * how RemoteSender knows how much to send. Two fingers give a 28-byte body and a 32-byte datagram.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.TouchRequest;

import java.nio.ByteBuffer;

/**
 * Sends multi-touch reports to the device's vinput service.
 */
public class RemoteTouch extends RemoteSender {

    public RemoteTouch(DeviceInfo device) {
        super(device, "vinput");
    }

    public void sendMultiTouchEvent(TouchRequest request) {
        byte[] data = request.getData();
        send(MessageDef.MUAP_MSGTYPE_TOUCH, ByteBuffer.allocate(data.length).put(data));
    }

    public void destory() {
        close();
    }
}
