/*
 * One shared instance, created on the first getInstance, wraps ActionClient with this end's port
 * and two requests that take no arguments. Each request returns the result of sendAction, so false
 * means not connected or a failed write.
 */
package com.selnelor.multiscreen.vime.model;

/**
 * The phone's end of VIMEServer: asks the device to enable or disable its virtual IME. The device
 * answers an enable with retEnableVirtualIME.
 */
public class MultiScreenClient extends ActionClient {
	public static final int ENABLE_VIRTUAL_IME = 0x1101;
	public static final int DISABLE_VIRTUAL_IME = 0x1103;
	private static final int CTRSERVERPORT = 2015;

	private static MultiScreenClient instance = null;

	private MultiScreenClient() {
		super(CTRSERVERPORT);
	}

	public static synchronized MultiScreenClient getInstance() {
		if (instance == null) {
			instance = new MultiScreenClient();
		}
		return instance;
	}

	public String getMultiScreenHostIP() {
		return hostIP;
	}

	/**
	 * The address is only stored for the getter; startSocketConnect still needs it passed in.
	 */
	public void setMultiScreenHostIP(String ip) {
		hostIP = ip;
	}

	public int getMultiScreenHostPort() {
		return hostPort;
	}

	/**
	 * @return true once the request is sent.
	 */
	public boolean enableVirtualIME() {
		return sendAction(new Action(ENABLE_VIRTUAL_IME, "enableVirtualIME"));
	}

	/**
	 * @return true once the request is sent.
	 */
	public boolean disableVirtualIME() {
		return sendAction(new Action(DISABLE_VIRTUAL_IME, "disableVirtualIME"));
	}
}
