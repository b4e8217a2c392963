/*
 * Runs a TCP server on port 2015 that serves one client at a time and exchanges XML-serialized
 * Action messages with it. CtrSocketThread accepts connections. When no client is attached, it
 * opens the new client's streams and starts a ReceiveThread; connections that arrive while a
 * client is attached are closed at once. ReceiveThread decodes UTF-8 text, splits it into actions
 * at each closing Action tag, parses each one with SaxVirtualIMEClient and passes it to the
 * MessageListener. sendMessage serializes an Action and writes it to the same client's output
 * stream. The volatile stop flag is true when no client is attached.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class VIMEServer {
    private static final String TAG = "VIMEServer";
    private static final int CTRSERVERPORT = 2015;
    private static final int MSG_LENGTH = 2048;
    private static final int RET_ENABLE_VIRTUAL_IME=0x1102;
    private static final int callSucess = 0;
    private static final int callFail = 1;
    private static final int noResponse = 0;
    /**
     * Static, so the listener given to any instance is the one every instance hands received
     * actions to.
     */
    private  static MessageListener msgListener = null;  
    ServerSocket  mServerSocket=null;
    Socket clientSocket=null;
	/**
	 * True while no client is attached; it starts true so that the first accepted connection is
	 * taken.
	 */
	private volatile boolean stop = true;
	private CtrSocketThread mCtrSocketThread = null;
	private ReceiveThread mRevThread = null;
	private SaxVirtualIMEClient  saxVirtualIMEClient=null;
	
    private InputStream inStream=null;
    private OutputStream outStream=null;
    private byte[] msgBuffer=null;
	String editTxtBuff=null;
	int curCursor=0;
    // handler message what
    final int HANDER_MSG_INPUT=0x100;
    final int HANDER_MSG_END_INPUT=0x101;
	
	boolean reSendFlag=false;//if client not response,set the flag true, send again
	String sendStr=null;
	Action mTextAction = null;
        
	//VIME Service use
	boolean serverAcceptFlag=true;//if stop socketServer, set it false.
	boolean tempStop=true;
	
	private VIMEServer(){	
	}
	public VIMEServer(MessageListener msgListener) {
		this.msgListener=msgListener;  
	}
 
	public void setReSendFlag(boolean reSend){
	    	reSendFlag=reSend;
	}
	public void setMessageListener(MessageListener msgListener) {
		this.msgListener = msgListener;
	}  
	
	/**
	 * Each call starts a new acceptor thread on port 2015.
	 */
	public void startVIMEServerSocket(){
		  mCtrSocketThread = new CtrSocketThread(CTRSERVERPORT);
		  mCtrSocketThread.start();
	}
	
	/**
	 * Clearing serverAcceptFlag and closing the server socket makes a blocked accept() throw,
	 * which ends the acceptor; closing the client socket likewise ends a read that is blocked in
	 * ReceiveThread.
	 */
	public void disconnectServierSocket(){
		//close serverSocket
		serverAcceptFlag = false;
		if (mRevThread != null) {
			this.closeClientSocket();
			mRevThread.interrupt();
			mRevThread = null;
		}
		stop=true;
		if (mCtrSocketThread != null) {
			try{
				if (mServerSocket != null) 
				{
					mServerSocket.close();
					mServerSocket = null;
				}
				mCtrSocketThread.interrupt();
				mCtrSocketThread = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	 }
	
	public void retEnableIME(boolean action){
		Action retAction=retEnableMsg(action);
		try {
			sendMessage(retAction);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the reply to an enable request: action code RET_ENABLE_VIRTUAL_IME, response flag
	 * "no", response id 0, and an int "result" argument that is 0 for true and 1 for false.
	 */
	public Action retEnableMsg(boolean action) {
		// client response data
		Action retAction=new Action(RET_ENABLE_VIRTUAL_IME,"retEnableVirtualIME");
		  retAction.setResponseFlag("no");
		  retAction.setResponseId(noResponse);
	        Argument m_Param = null;
	        if(action)
	        	 m_Param= new Argument("result", "int",callSucess);
	        else
	        	m_Param= new Argument("result", "int",callFail);
          
	        retAction.addArgument(m_Param);	        
	        return retAction;
	}

	 
    /**
     * Synchronized so that two senders cannot interleave their bytes on the stream. A null action
     * or a serialization error returns without writing, and with no client attached outStream is
     * null, so nothing is sent.
     */
    synchronized void sendMessage(Action action)
			throws IOException {
		try {
			Log.v(TAG, "=========send synchronized =action serialize()===========");
			if (action == null) {
				Log.d(TAG, "+++++++action  is  null++++++++");
				return;
			}	
			saxVirtualIMEClient = new SaxVirtualIMEClient();
			sendStr=saxVirtualIMEClient.serialize(action);
		}catch(Exception e){
			Log.v(TAG, e.toString());
			return;
		}
		try {
			Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
			msgBuffer = sendStr.getBytes("utf-8");
			Log.e(TAG ,"=========sendMessage="+ sendStr);
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, e.toString());
		}
		if (outStream != null) {
			outStream.write(msgBuffer);
			outStream.flush();
		}
	}
	        
	/**
		 * String To Stream
		 * 
		 * @param sInputString
		 *            String
		 * @return ByteArrayInputStream
		 */
	private InputStream getStringStream(String sInputString) {
		// Null and blank strings give null; any other string is encoded with the platform default
		// charset.
		if (sInputString != null && !sInputString.trim().equals("")) {
			try {
				ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
						sInputString.getBytes());
				return tInputStringStream;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	} 
	     
	public void closeClientSocket() {	
			try {
		// Set first, so the receive loop ends and the acceptor takes the next connection.
		stop=true;
		if (outStream != null) {
			outStream.close();
			outStream = null;
		}

		if (inStream != null) {
			inStream.close();
			inStream = null;
		}
		
		if (clientSocket != null) {
			Log.e(TAG,"~~~~~~~~~clientSocket is not null~~~~~~~");
			clientSocket.close();
			clientSocket = null;
		}
			
			}catch(Exception e){
				e.printStackTrace();
			}			
	}
	
	private class CtrSocketThread extends Thread {
		Socket tempSocket = null;
		int listenPort;
	
		public CtrSocketThread(int port) {
			listenPort = port;
		}

		public void run() {
			// listen on the control port
			try {
				mServerSocket = new ServerSocket(listenPort);
				mServerSocket.setReuseAddress(true);
				Log.d(TAG, " SetupSocketThread");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, " ServerSocket new error");
				if (mServerSocket != null){
					try{
						mServerSocket.close();
					}catch (IOException ee){
						ee.printStackTrace();
					}
					mServerSocket = null;
				}	
				return;
			}

			try {
				while (serverAcceptFlag) {
					if (mServerSocket == null) {
						Log.d(TAG, "the serverSocket is null");
						return;
					}
					tempSocket = mServerSocket.accept();
					
					// only one client at a time; reject while a client is connected
					if (stop) {
						clientSocket = tempSocket;
						if (clientSocket == null) {
							stop = true;
							continue;
						}
				
						outStream = clientSocket.getOutputStream();
						inStream = clientSocket.getInputStream(); 
						if (outStream == null) {
							Log.d(TAG, "outstream is null");
							stop = true;
							if (clientSocket != null) {
								clientSocket.close();
								clientSocket = null;
							}
							continue;
						}

						// The ReceiveThread builds its reader from inStream when it is
						// constructed, so it must be created after inStream is set above.
						mRevThread = new ReceiveThread();
						// Cleared before start(), since the receive loop runs only while stop is
						// false and would otherwise end at once.
						stop=false;
						Log.d(TAG, "txtrevThread is setup");
						// you can do something when client connected
						mRevThread.start();
					}else {
					    // Any connection that arrives while a client is attached is closed without
					    // a reply.
					    tempSocket.close();
						tempSocket = null;
					}
				} 
	        }catch (IOException e) {
	        	// Also reached when disconnectServierSocket closes the server socket during
	        	// accept(), which ends the accept loop.
	        	if (mServerSocket != null) 			{
				try{
					mServerSocket.close();
				}catch (IOException ee){
					ee.printStackTrace();
				}
					mServerSocket = null;
				}
				e.printStackTrace();
				}
		}
	}
	 

	
	class ReceiveThread extends Thread {
		Action receiveAction=null;
		private char[] buf=null;
		private String str=null;
		InputStream stringInputStream=null;
		// decodes the client's UTF-8, also where a read ends inside a character
		private Reader reader=new InputStreamReader(inStream, Charset.forName("utf-8"));
		// what has come of an action whose end tag has not come yet
		private StringBuilder pending=new StringBuilder();
		
		public void run() {
			while (!stop ){
				buf = new char[MSG_LENGTH];
				try{
				    int length=reader.read(buf);
				    Log.e(TAG, "multiscreen  length="+length);
					// A negative count means the client closed its side, so the connection is torn
					// down and the loop ends.
					if (length<0) {
						closeClientSocket();
						stop = true;					    
					}
					else if(length > 0){
						// an action may come in several reads, and one read may hold several
						pending.append(buf, 0, length);
						int end;
						// For example, a read of "<Action>a</Action><Act" yields one action and
						// leaves "<Act" in pending until the rest arrives with a later read.
						while ((end = pending.indexOf("</Action>")) >= 0) {
							try{							
								//read the xml data from stream							
							   str=pending.substring(0, end + "</Action>".length()).trim();
							   pending.delete(0, end + "</Action>".length());
							   Log.e(TAG,"str="+str);
							   stringInputStream = getStringStream(str); 
							   saxVirtualIMEClient = new SaxVirtualIMEClient();
							   receiveAction=saxVirtualIMEClient.parse(stringInputStream);
							   Log.d(TAG, "receive the Action");						 
							   receiveAction.debugInfor(); 
							   msgListener.dealMessage(receiveAction);
							}catch(Exception e){
								e.printStackTrace();     
							}						             													 
						}
					}	
					
				  }catch (Exception e) {
				        // Any read error ends the session: closing the socket sets stop, and the
				        // thread exits.
				        e.printStackTrace();    
                        closeClientSocket();
					break;
				 }
			}
		}
	}
	
	 
	
	
	 
	 
	


}
