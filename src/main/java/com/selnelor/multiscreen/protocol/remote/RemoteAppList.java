/*
 * Only holds a DeviceInfo reference; destory drops it, and nothing here talks to the device.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;

/**
 * The device's application list, as RemoteControlCenter keeps it: bound to a device until
 * destroyed.
 */
public class RemoteAppList {
    private DeviceInfo device;

    public RemoteAppList(DeviceInfo device) {
        this.device = device;
    }

    public void destory() {
        device = null;
    }
}
