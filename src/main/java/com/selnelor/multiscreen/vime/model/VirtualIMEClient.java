/*
 * One shared instance, like MultiScreenClient, on its own port. Its two senders build the Action
 * with typed arguments and ignore the send result, so without a connection the text or end request
 * is dropped silently.
 */
package com.selnelor.multiscreen.vime.model;

/**
 * The phone's end of the device's IME, which the device serves as its pushserver. The device asks
 * for input (CALL_INPUT: inputType, imeOptions, text, cursor) or ends it (END_INPUT); the phone
 * sends the text as it changes (SEND_TEXT: text, cursor) and ends input (END_INPUT: imeOptions).
 */
public class VirtualIMEClient extends ActionClient {
	public static final int SEND_TEXT = 0x5001;
	public static final int CALL_INPUT = 0x5002;
	public static final int END_INPUT = 0x5003;
	private static final int PUSHSERVER_PORT = 8867;

	private static VirtualIMEClient instance = null;

	private VirtualIMEClient() {
		super(PUSHSERVER_PORT);
	}

	public static synchronized VirtualIMEClient getInstance() {
		if (instance == null) {
			instance = new VirtualIMEClient();
		}
		return instance;
	}

	public String getVIMEHostIP() {
		return hostIP;
	}

	public void setVIMEHostIP(String ip) {
		hostIP = ip;
	}

	public int getVIMEHostPort() {
		return hostPort;
	}

	public void sendText(String text, int cursor) {
		Action action = new Action(SEND_TEXT, "sendText");
		action.addArgument(new Argument("text", "String", text));
		// The int cursor is boxed to an Integer and written as decimal text, which the parser
		// reads back for type int.
		action.addArgument(new Argument("cursor", "int", cursor));
		sendAction(action);
	}

	public void endInput(int imeOptions) {
		Action action = new Action(END_INPUT, "endInput");
		action.addArgument(new Argument("imeOptions", "int", imeOptions));
		sendAction(action);
	}
}
