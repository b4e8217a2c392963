/*
 * Builds the 6-byte key body and hands it to RemoteSender, which adds the 4-byte header, so each
 * event goes out as one 10-byte datagram.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceInfo;

import java.nio.ByteBuffer;

/**
 * Sends key events to the device's vinput service: a 4-byte key code (a Linux input code) and a
 * 2-byte event, KEY_DOWN or KEY_UP.
 */
public class RemoteKeyboard extends RemoteSender {
    public static final short KEY_UP = 0;
    public static final short KEY_DOWN = 1;

    public RemoteKeyboard(DeviceInfo device) {
        super(device, "vinput");
    }

    /**
     * Sends a press and a release of the key.
     */
    public void remoteSendDownAndUpKeyCode(int keyCode) {
        // Press and release go out as two separate datagrams, back to back, with no pause between
        // them.
        remoteSendDownOrUpKeyCode(keyCode, KEY_DOWN);
        remoteSendDownOrUpKeyCode(keyCode, KEY_UP);
    }

    public void remoteSendDownOrUpKeyCode(int keyCode, short event) {
        send(MessageDef.MUAP_MSGTYPE_KEYBOARD, ByteBuffer.allocate(6).putInt(keyCode).putShort(event));
    }

    public void destroy() {
        close();
    }
}
