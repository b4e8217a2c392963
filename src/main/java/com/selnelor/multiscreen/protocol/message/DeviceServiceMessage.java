/*
 * Encodes and decodes the framed messages of the device-service exchange and builds or parses the
 * XML service list they carry. Each frame is a 16-byte head (8-byte request id, 4-byte type,
 * 4-byte reserve), then a 4-byte body length, then the body. On the server side, process reads one
 * frame and answers with the service XML or an empty response. On the client side, postRequest
 * sends an empty request and parses the reply into mDeviceInfo. Every outgoing frame reuses mType
 * and mBody, so each send sets them just before getBytes.
 */
package com.selnelor.multiscreen.protocol.message;

import android.text.TextUtils;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.ServiceDiscoveryHandler;
import com.selnelor.multiscreen.protocol.ServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceServiceMessage {
  private static final String TAG = "DeviceServiceMessage";
  private static int MESSAGE_HEAD_SIZE = 16;
  public static int TYPE_REQUEST = 1;
  public static int TYPE_RESPONSE = 2;

  private DeviceInfo mDeviceInfo = null;
  private String mHostname = "STB";
  public long mRequestId = 0;
  public int mType = 0;
  public int mReserve = 0;
  public byte[] mBody = null;

  /**
   * setServiceDiscoveryHandler can replace this default, which changes how process reads a request
   * and what it sends back.
   */
  private ServiceDiscoveryHandler mServiceDiscoveryHandler = new ServiceDiscoveryHandler() {

    @Override
    public void sendBody(DataOutputStream out) throws IOException {
      // Fills the outer message's mType and mBody and frames them with getBytes; the body is the
      // UTF-8 encoding of getServices, so its length counts bytes, not characters.
      mType = TYPE_RESPONSE;
      String xml = getServices();
      ByteBuffer buf = ByteBuffer.allocate(xml.getBytes("UTF-8").length);
      buf.put(xml.getBytes("UTF-8"));
      mBody = buf.array();
      out.write(getBytes());
      out.flush();

    }

    @Override
    public int readBody(DataInputStream in) throws IOException {
      // Only the incoming frame's type is used; its request id and body are dropped.
      DeviceServiceMessage msg = fromInputStream(in);
      return msg.mType;
    }
  };

  public DeviceServiceMessage(DeviceInfo deviceInfo) {
    this.mDeviceInfo = deviceInfo;
  }

  public DeviceServiceMessage(String ip) {
    this.mDeviceInfo = new DeviceInfo(ip);
  }

  public void process(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());

    int MsgType = mServiceDiscoveryHandler.readBody(in);
    // A type other than TYPE_REQUEST still gets a reply: a response frame with zero body length,
    // 20 bytes in all.
    if (MsgType == TYPE_REQUEST) {
      mServiceDiscoveryHandler.sendBody(out);
    } else {
      mType = TYPE_RESPONSE;
      mBody = null;
      out.write(getBytes());
      out.flush();
    }


  }

  public void postRequest(Socket socket) throws IOException {

    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    DataInputStream in = new DataInputStream(socket.getInputStream());
    mType = TYPE_REQUEST;
    mBody = null;
    out.write(getBytes());
    out.flush();

    // Blocks until the server's reply frame arrives, then treats its body as UTF-8 XML.
    DeviceServiceMessage msg = fromInputStream(in);
    String xml = new String(msg.mBody, "UTF-8");

    getDeviceInfoFromXML(mDeviceInfo, xml);

  }

  public void setServiceDiscoveryHandler(ServiceDiscoveryHandler handler) {
    this.mServiceDiscoveryHandler = handler;
  }

  public void setDeviceIp(String ip) {
    if (mDeviceInfo == null) {
      mDeviceInfo = new DeviceInfo(ip);
    } else {
      mDeviceInfo.setDeviceIP(ip);
    }
  }

  public DeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  public void setDeviceName(String name) {
    mHostname = name;
  }

  public String getDeviceName() {
    return mHostname;
  }

  public String getServices() {

    String xml =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Services>"
            + "<Service name=\"checknetwork\" port=\"8821\"/>"
            + "<Service name=\"vinput\" port=\"8822\"/>"
            + "<Service name=\"pushserver\" port=\"8867\"/>"
            + "<Service name=\"gsensor\" port=\"11021\"/>"
            + "<Service name=\"" + TextUtils.htmlEncode(getDeviceName()) + "\" port=\"-1\"/>"
            + "</Services>";

    return xml;
  }


  public byte[] getBytes() {
    // ByteBuffer writes big-endian, which matches how DataInputStream reads on the other side.
    ByteBuffer head = ByteBuffer.allocate(MESSAGE_HEAD_SIZE);
    head.putLong(mRequestId);
    head.putInt(mType);
    head.putInt(mReserve);

    ByteBuffer data;
    if (mBody != null) {
      // Example: a 10-byte body gives 16 + 4 + 10 = 30 bytes; with no body the frame is 20 bytes
      // and ends in a zero length.
      int len = MESSAGE_HEAD_SIZE + 4 + mBody.length;
      data = ByteBuffer.allocate(len);
      data.put(head.array());
      data.putInt(mBody.length);
      data.put(mBody);
    } else {
      int len = MESSAGE_HEAD_SIZE + 4;
      data = ByteBuffer.allocate(len);
      data.put(head.array());
      data.putInt(0);
    }

    return data.array();
  }


  public static DeviceServiceMessage fromInputStream(DataInputStream in)
      throws IOException {
    // DataInputStream throws EOFException if the stream ends inside the 20 fixed bytes.
    DeviceServiceMessage msg = new DeviceServiceMessage("");
    msg.mRequestId = in.readLong();
    msg.mType = in.readInt();
    msg.mReserve = in.readInt();

    int len = in.readInt();
    // A zero or negative length gives a null body, not an empty array.
    if (len > 0) {
      msg.mBody = readBodyBytes(in, len);
    } else {
      msg.mBody = null;
    }

    return msg;
  }

  private static byte[] readBodyBytes(DataInputStream in, int len) throws IOException {
    // The buffer is at most 8192 bytes, whatever length is declared; for len 20000, full reads
    // take 8192, 8192, then 3616 bytes.
    byte[] chunk = new byte[Math.min(len, 8192)];
    ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
    int remaining = len;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      // If the stream ends early, the loop stops and returns fewer than len bytes instead of
      // throwing.
      if (n < 0) {
        break;
      }
      body.write(chunk, 0, n);
      remaining -= n;
    }
    return body.toByteArray();
  }

  private void getDeviceInfoFromXML(final DeviceInfo info, final String xml) {

    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      SAXParser parser = factory.newSAXParser();
      ByteArrayInputStream sIn = new ByteArrayInputStream(xml.getBytes());

      parser.parse(sIn, new DefaultHandler() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
            throws IOException, SAXException {
          // never load external entities from network-supplied XML
          return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
          super.characters(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
            Attributes attributes)
            throws SAXException {
          if (qName.equals("Service")) {
            String name = attributes.getValue("name");
            // A missing or non-numeric port makes parseInt throw; the catch below logs it and
            // parsing stops, and the services already added stay in info.
            String port = attributes.getValue("port");

            // port -1 marks the entry carrying the host name
            if (Integer.parseInt(port) != -1) {
              ServiceInfo sInfo = new ServiceInfo();

              sInfo.setServiceName(name);
              sInfo.setServicePort(Integer.parseInt(port));

              info.addService(name, sInfo);
            } else {
              info.setHostname(name);
            }

          }
        }
      });
    } catch (Exception e) {
      // Parser errors are only printed, so postRequest returns normally with whatever was filled
      // in.
      e.printStackTrace();
    }

  }



}
