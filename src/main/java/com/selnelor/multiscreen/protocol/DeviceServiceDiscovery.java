/*
 * Runs a TCP server that answers device-service queries, and also lets the caller ask another
 * device for its service list. StartServiceDiscoveryServer builds the shared DeviceServiceMessage
 * and starts a ServiceTask thread. That thread accepts connections on mPort and gives each socket
 * to a RequestHandler thread, which has the message handle one exchange. getDeviceService connects
 * to mPort on a remote host and fills a DeviceInfo from the reply. StopDiscoverServer clears
 * mRunning, waits, then closes the sockets.
 */
package com.selnelor.multiscreen.protocol;

import android.util.Log;

import com.selnelor.multiscreen.protocol.message.DeviceServiceMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceServiceDiscovery {

  private static final String TAG = "DeviceServiceDiscovery";
  /**
   * Default for mPort, which is used both for listening and for outgoing queries.
   */
  private static final int SERVICE_DISCOVERY_LISTEN_PORT = 8820;

  private Thread mTaskThread;
  private ServerSocket mServerSocket;
  private RequestHandler mRCHandler = null;

  private boolean mRunning;
  private int mPort = SERVICE_DISCOVERY_LISTEN_PORT;
  private ServiceTask mServiceTask = null;
  private String serverIp = null;
  private DeviceServiceMessage mDeviceServiceMessage = null;

  public void StartServiceDiscoveryServer() {
    // A new message holding the first non-loopback IPv4 address is built on every call; only the
    // thread start is skipped while the old thread is alive.
    mDeviceServiceMessage = new DeviceServiceMessage(getLocalIpAddress());
    if (mTaskThread == null || !mTaskThread.isAlive()) {
      mRunning = true;
      mServiceTask = new ServiceTask();
      mTaskThread = new Thread(mServiceTask);
      mTaskThread.setName("DeviceServiceDiscoveryServiceTask");
      mTaskThread.setDaemon(true);
      mTaskThread.start();
    }
  }

  public void StopDiscoverServer() {
    mRunning = false;
    if (mTaskThread != null) {
      try {
        // accept() wakes at least once a second, so the loop normally sees mRunning false within
        // this 3000 ms wait; destroy below closes the server socket either way.
        mTaskThread.join(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if (mServiceTask != null) {
      mServiceTask.destroy();
      mServiceTask = null;
    }

    mTaskThread = null;
  }

  public void setServiceDiscoveryPort(int port) {
    // ServiceTask reads this when it binds and getDeviceService reads it when it connects, so it
    // must be set before StartServiceDiscoveryServer to change the listening port.
    this.mPort = port;
  }

  /**
   * This and the name accessors need mDeviceServiceMessage to exist, and only
   * StartServiceDiscoveryServer or getDeviceService creates it.
   */
  public void setServiceMessageHandler(ServiceDiscoveryHandler handler) {
    mDeviceServiceMessage.setServiceDiscoveryHandler(handler);
  }

  public void setDeviceName(String name) {
    mDeviceServiceMessage.setDeviceName(name);
  }

  public String getDeviceName() {
    return mDeviceServiceMessage.getDeviceName();
  }


  /**
   * Connects to the given server and requests its device info and service list.
   * @param ServerIp address of the server
   * @return the device info, or null on failure
   */
  public DeviceInfo getDeviceService(final String ServerIp) {

    DeviceInfo deviceInfo = new DeviceInfo(ServerIp);

    Socket socket;
    try {
      socket = new Socket(ServerIp, mPort);
    } catch (UnknownHostException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    try {
      socket.setSendBufferSize(1024);
      socket.setReceiveBufferSize(1024);
    } catch (SocketException e1) {
        e1.printStackTrace();
      return null;
    }

    // This also replaces the message the listening server uses, because RequestHandler reads
    // mDeviceServiceMessage when it runs; the new message starts with the default host name.
    mDeviceServiceMessage = new DeviceServiceMessage(deviceInfo);
    try {
      mDeviceServiceMessage.postRequest(socket);
    } catch (IOException e) {
      Log.e(TAG, "client: get device service failed by IP!");
      return null;
    }

    return deviceInfo;

  }


  class ServiceTask implements Runnable {
    @Override
    public void run() {
      try {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        // Binds to the wildcard address; address reuse lets a restarted server bind while an
        // earlier socket is still in TIME_WAIT.
        mServerSocket.bind(new InetSocketAddress(mPort));
        // accept() times out periodically so mRunning is rechecked
        mServerSocket.setSoTimeout(1000);

        while (mRunning) {
          try {
            Socket client = mServerSocket.accept();
            // Each client gets its own thread, so a slow peer does not hold up accept; mRCHandler
            // keeps only the latest handler.
            mRCHandler = new RequestHandler(client);
            if (mRCHandler != null) {
              mRCHandler.start();
            }
          } catch (InterruptedIOException e) {
            // The 1 s timeout raises SocketTimeoutException, an InterruptedIOException, so the
            // loop goes round again; other errors, such as the close in destroy, reach the outer
            // catch and end the thread.
            continue;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void destroy() {
      mRunning = false;
      if (mRCHandler != null) {
        mRCHandler.destroy();
        mRCHandler = null;
      }
      if (mServerSocket != null) {
        try {
          // Closing the socket makes a blocked accept throw, which ends run.
          mServerSocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  protected class RequestHandler extends Thread {
    private Socket mSocket = null;

    public RequestHandler(Socket socket) {
      this.mSocket = socket;
    }

    @Override
    public void run() {
      try {
        this.mSocket.setSendBufferSize(1024);
        this.mSocket.setReceiveBufferSize(1024);
        // Runs one request/response exchange on the shared message object, then the thread ends.
        mDeviceServiceMessage.process(mSocket);
      } catch (SocketException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public void destroy() {
      if (mSocket != null) {
        try {
          mSocket.close();
          mSocket = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
   * is none or the interfaces cannot be listed.
   */
  private String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface
          .getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf
            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
          String ipv4 = inetAddress.getHostAddress();
          if (InetAddressUtils.isIPv4Address(ipv4)) {
            return ipv4;
          }
          }
        }
      }
    } catch (SocketException ex) {
    }
    return null;
  }

}
