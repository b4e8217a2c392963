/*
 * Packs one reading into an 18-byte body: 2 bytes for the sub-type, 4 for the type, and 4 each for
 * x, y and z. With the header the datagram is 22 bytes.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.obderix.MessageDef;
import com.selnelor.multiscreen.protocol.DeviceInfo;

import java.nio.ByteBuffer;

/**
 * Sends sensor readings to the device's gsensor service: the sub-type SENSOR_CHANGE_DATA (2
 * bytes), the sensor type (4 bytes) and x, y and z as 4-byte floats.
 */
public class RemoteSensor extends RemoteSender {

    public RemoteSensor(DeviceInfo device) {
        super(device, "gsensor");
    }

    public void sendSensorEvent(int type, float x, float y, float z) {
        send(MessageDef.MUAP_MSGTYPE_SENSOR_NOTIFY, ByteBuffer.allocate(18)
                .putShort(MessageDef.SENSOR_CHANGE_DATA).putInt(type).putFloat(x).putFloat(y).putFloat(z));
    }

    public void destroy() {
        close();
    }
}
