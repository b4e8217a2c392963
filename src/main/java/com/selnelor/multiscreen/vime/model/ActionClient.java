/*
 * Shared by MultiScreenClient and VirtualIMEClient. startSocketConnect opens the socket and starts
 * a daemon ReceiveThread tied to it, and sendAction writes through its output stream. The thread
 * buffers incoming text, cuts out each complete Action and parses it. When the stream ends, the
 * thread closes the connection unless another one has replaced it. The object lock guards socket,
 * outStream and the connected address; connecting holds it for up to CONNECT_TIMEOUT ms.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a device end of the virtual IME protocol. Actions go out as
 * SaxVirtualIMEClient XML, one write each; what arrives is split at each closing Action tag and
 * handed to the MessageListener on the receiving thread.
 */
abstract class ActionClient {
	private static final String TAG = "ActionClient";
	private static final int MSG_LENGTH = 2048;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final String END_TAG = "</Action>";

	/**
	 * These fields are for the subclasses' getters; connecting uses the arguments given to
	 * startSocketConnect.
	 */
	public String hostIP = null;
	public int hostPort;

	private MessageListener msgListener = null;
	private Socket socket = null;
	private String connectedIP = null;
	private int connectedPort = -1;
	private OutputStream outStream = null;
	private Action lastAction = null;

	ActionClient(int port) {
		hostPort = port;
	}

	public void setMessageListener(MessageListener msgListener) {
		this.msgListener = msgListener;
	}

	/**
	 * Keeps a live connection to the same host and port, and replaces any other.
	 *
	 * @return true once connected.
	 */
	public synchronized boolean startSocketConnect(String ip, int port) {
		// A live socket to the same host and port is kept, and no new thread starts.
		if (getSocketStatus() && port == connectedPort && connectedIP.equals(ip)) {
			return true;
		}
		// Any other connection is closed first, so a null ip just disconnects and returns false.
		disableSocketConnect();
		if (ip == null) {
			return false;
		}
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			socket = s;
			connectedIP = ip;
			connectedPort = port;
			outStream = s.getOutputStream();
			new ReceiveThread(s).start();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "connect to " + ip + ":" + port + " failed: " + e);
			return false;
		}
	}

	public synchronized boolean getSocketStatus() {
		return socket != null && !socket.isClosed();
	}

	public synchronized void disableSocketConnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		outStream = null;
	}

	/**
	 * Answers the last action received with its response id.
	 */
	public void responseMessage() {
		Action received = lastAction;
		if (received != null) {
			// The answer takes the received action's responseId as its id, keeps the same name,
			// and has no arguments.
			sendAction(new Action(received.getResponseId(), received.getName()));
		}
	}

	/**
	 * @return false when not connected or the write fails.
	 */
	protected synchronized boolean sendAction(Action action) {
		if (outStream == null) {
			return false;
		}
		try {
			outStream.write(new SaxVirtualIMEClient().serialize(action).getBytes("UTF-8"));
			outStream.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "send failed: " + e);
			return false;
		}
	}

	private class ReceiveThread extends Thread {
		private final Socket mSocket;

		ReceiveThread(Socket socket) {
			mSocket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			StringBuilder pending = new StringBuilder();
			byte[] buf = new byte[MSG_LENGTH];
			try {
				InputStream in = mSocket.getInputStream();
				int length;
				while ((length = in.read(buf)) > 0) {
					pending.append(new String(buf, 0, length, "UTF-8"));
					int end;
					// One read may hold several Actions or only part of one. Each complete Action
					// is delivered, and the unfinished tail waits for the next read.
					while ((end = pending.indexOf(END_TAG)) >= 0) {
						String xml = pending.substring(0, end + END_TAG.length()).trim();
						pending.delete(0, end + END_TAG.length());
						deliver(xml);
					}
				}
			} catch (IOException e) {
				Log.i(TAG, "connection ended: " + e);
			}
			// A socket that was replaced or closed through this object no longer matches, so the
			// thread ends quietly. Only a current connection that dropped is closed and reported.
			synchronized (ActionClient.this) {
				if (socket != mSocket) {
					return;
				}
			}
			disableSocketConnect();
			if (msgListener != null) {
				msgListener.showUserTip("the device closed the connection");
			}
		}

		private void deliver(String xml) {
			try {
				Action action = new SaxVirtualIMEClient().parse(
						new ByteArrayInputStream(xml.getBytes("UTF-8")));
				// The listener runs on this receiving thread.
				lastAction = action;
				if (msgListener != null) {
					msgListener.dealMessage(action);
				}
			} catch (Exception e) {
				Log.e(TAG, "bad message: " + xml, e);
			}
		}
	}
}
