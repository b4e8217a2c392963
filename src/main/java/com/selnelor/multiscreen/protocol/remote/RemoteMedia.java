/*
 * Holds only the DeviceInfo it was made for; destory clears that reference and sends nothing.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;

/**
 * The device's media player, as RemoteControlCenter keeps it: bound to a device until destroyed.
 */
public class RemoteMedia {
    private DeviceInfo device;

    public RemoteMedia(DeviceInfo device) {
        this.device = device;
    }

    public void destory() {
        device = null;
    }
}
