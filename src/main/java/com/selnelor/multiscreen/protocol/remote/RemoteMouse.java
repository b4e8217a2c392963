/*
 * Each mouse event becomes a 12-byte body, which is 16 bytes once RemoteSender adds its header.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceInfo;

import java.nio.ByteBuffer;

/**
 * Sends mouse events to the device's vinput service: a 4-byte event (256 move, 773 move while
 * the left button is locked, 769 click) and the x and y moves as 4-byte floats.
 */
public class RemoteMouse extends RemoteSender {

    public RemoteMouse(DeviceInfo device) {
        super(device, "vinput");
    }

    public void sendMouseClickEvent(int event) {
        // A click is the same message as a move, with both moves set to zero.
        sendMouseMoveEvent(event, 0, 0);
    }

    public void sendMouseMoveEvent(int event, float x, float y) {
        send(MessageDef.MUAP_MSGTYPE_MOUSE, ByteBuffer.allocate(12).putInt(event).putFloat(x).putFloat(y));
    }

    public void destory() {
        close();
    }
}
