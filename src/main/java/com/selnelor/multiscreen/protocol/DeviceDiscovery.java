/*
 * Discovers devices in one round. postRequest sends a single request datagram from a fresh socket,
 * and a daemon thread reads answers on that socket. Each new responder is asked for its services
 * through DeviceServiceDiscovery, and the result is added to a shared list. getDeviceList ends the
 * round by closing the socket, which breaks the thread's blocking receive with an IOException, and
 * then returns a copy of the list. The list is only touched under its own lock, since the thread
 * and the caller both use it.
 */
package com.selnelor.multiscreen.protocol;

import android.util.Log;

import com.selnelor.multiscreen.protocol.message.MulticastMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

/**
 * Finds devices: sends a discovery request to a group, collects the devices that answer until the
 * list is taken, and fetches each one's services from the device itself.
 */
public class DeviceDiscovery {

  private static final String TAG = "DeviceDiscovery";

  private final ArrayList<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();
  private MulticastSocket mSocket = null;

  public DeviceDiscovery() {
  }

  /**
   * Sends the request and starts collecting answers. Each device that answers with TYPE_RESPONSE
   * is asked for its services; one that can't be asked is left out.
   */
  public void postRequest(InetAddress group, int port, MulticastMessage msg) throws IOException {
    mSocket = new MulticastSocket();
    byte[] data = msg.getBytes();
    mSocket.send(new DatagramPacket(data, data.length, group, port));

    // The thread keeps the socket it was started with, even if a later call replaces mSocket.
    final MulticastSocket socket = mSocket;
    Thread receiver = new Thread() {
      @Override
      public void run() {
        byte[] buf = new byte[MulticastMessage.MAX_LENGTH];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
          while (true) {
            // receive shrinks the packet length to the size of the last datagram, so it is reset
            // each time; otherwise a longer answer would be cut short.
            packet.setLength(buf.length);
            socket.receive(packet);
            MulticastMessage answer = MulticastMessage.fromByteArray(packet.getData());
            String ip = packet.getAddress().getHostAddress();
            // The address check stops a device that answers twice from being fetched and listed
            // twice. The fetch runs on this thread, so later answers wait until it returns.
            if (answer.mType == MulticastMessage.TYPE_RESPONSE && !isListed(ip)) {
              DeviceInfo device = postRequest(ip);
              if (device != null) {
                synchronized (mDeviceList) {
                  mDeviceList.add(device);
                }
              }
            }
          }
        } catch (IOException e) {
          // the socket was closed by getDeviceList
          Log.i(TAG, "discovery ended: " + e.getMessage());
        }
      }
    };
    receiver.setDaemon(true);
    receiver.start();
  }

  private boolean isListed(String ip) {
    synchronized (mDeviceList) {
      for (DeviceInfo device : mDeviceList) {
        if (device.getDeviceIP().equals(ip)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Ends the search and returns the devices found during it.
   */
  public ArrayList<DeviceInfo> getDeviceList() {
    if (mSocket != null) {
      mSocket.close();
    }
    synchronized (mDeviceList) {
      // The copy is taken under the lock, so the caller can use it without holding the lock.
      return new ArrayList<DeviceInfo>(mDeviceList);
    }
  }

  /**
   * Fetches one device's services.
   *
   * @return the device, or null when it does not answer.
   */
  public DeviceInfo postRequest(String ip) {
    return new DeviceServiceDiscovery().getDeviceService(ip);
  }
}
