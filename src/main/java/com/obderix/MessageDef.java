/*
 * Holds the numeric codes shared across the app. Short fields are module ids, message types and
 * their subcodes, and int fields are grouped by screen or feature. Numbers are reused between
 * groups. For example, 0x0001 is at once the remote-control app module, the access-device status
 * type, sensor change data and the sensor type. A value only has meaning together with the field
 * it is compared against, and nothing here keeps groups apart.
 */
package com.obderix;

public class MessageDef
{
	//Message Module
	public final static short MUAP_MODULE_RC_APP = 0x0001;
    public final static short MUAP_MODULE_RC_CENTER = 0x0002;
    public final static short MUAP_MODULE_UI_CENTER = 0x0003;
    public final static short MUAP_MODULE_DRIVER_CENTER = 0x0004;
    public final static short MUAP_MODULE_TEST_CENTER = 0x0005;
    public final static short MUAP_MODULE_FEMTO = 0x0010;
	/**
	 * Module ids run from 0x0001 to 0x0005, then jump to 0x0010 for the last three.
	 */
	public final static short MUAP_MODULE_WIID = 0x0011;
    public final static short MUAP_MODULE_VIDEOPHONE = 0x0012;

    //Message Type
	public final static short MUAP_MSGTYPE_AcessDeviceStatus = 0x0001;
    public final static short MUAP_MSGTYPE_KEYBOARD = 0x0002;
    public final static short MUAP_MSGTYPE_MOUSE = 0x0003;
    public final static short MUAP_MSGTYPE_TOUCH = 0x0004; 
    public final static short MUAP_MSGTYPE_FILE_PLAY_GET = 0x0005; 
    public final static short MUAP_MSGTYPE_FILE_PLAY_RESPONSE = 0x0006; 
    public final static short MUAP_MSGTYPE_FILE_PLAY_SET = 0x0007; 
    public final static short MUAP_MSGTYPE_FILE_PLAY_SETRP = 0x0008; 
    public final static short MUAP_MSGTYPE_SENSOR_NOTIFY = 0x0009; 
    public final static short MUAP_MSGTYPE_IPTV_CHANEL_GETALL = 0x000A;
    public final static short MUAP_MSGTYPE_IPTV_CHANEL_UPDATE = 0x000B;
    public final static short MUAP_MSGTYPE_IPTV_PLAYLIST_GETALL = 0x000C;
    public final static short MUAP_MSGTYPE_IPTV_CHANLE_SWITCH = 0x000D;
    public final static short MUAP_MSGTYPE_IPTV_CLOSE = 0x000F;
	/**
	 * Device search sits at 0x2012, apart from the other types. It still fits a short, since Java
	 * shorts hold values up to 0x7FFF.
	 */
	public final static short MUAP_DEVICE_SEARCH = 0x2012;
	
	/**
	 * Access-device subcodes use the 0x0400 range.
	 */
	public final static short ACESSDEVICE_LEAVE_NETWORK= 0x0400;
    public final static short ACESSDEVICE_JOIN_NETWORK = 0x0401;
    public final static short ACESSDEVICE_LIVE_PACKAGE = 0x0402;

	/**
	 * Sensor subcodes restart at 0x0001, so they overlap the module and message-type numbers.
	 */
	public final static short SENSOR_CHANGE_DATA = 0x0001;
	public final static short SENSOR_ACRRACY_DATA = 0x0002;
	
	/**
	 * File-play subcodes use the 0x03xx range. 0x0302 to 0x0306 are unassigned here.
	 */
	public final static short FILE_PLAY_GET_ALL = 0x0300;
	public final static short FILE_PLAY_RESPONSE_ALL = 0x0301;
	public final static short FILE_PALY_SET_VOLUM = 0x0307;
	public final static short FILE_PLAY_SET_TIME = 0x0308;
	public final static short FILE_PLAY_SET_MUTE = 0x0309;

	/**
	 * These are int fields, unlike the short protocol codes above, and they sit in the 0x2000
	 * range.
	 */
	public final static int SHOW_CONNECT_STATUS  = 0x2002;
	public final static int UPDATE_SENSOR_ICON = 0x2001;

    /**
     * MSG_CUITYPE_APP equals MUAP_MSGTYPE_FILE_PLAY_GET and MUAP_MODULE_TEST_CENTER, so only the
     * field compared against tells them apart.
     */
    public final static short MSG_CUITYPE_APP = 0x0005;
    public final static short MSG_CUITYPE_VIDEO = 0x0003;
    public final static short MSG_CUITYPE_WEB = 0x0004;

	//cellID or sensor
	public final static short  MSG_TYPE_SENSOR = 0x0001;
    public final static short  MSG_TYPE_CELLID = 0x0002;

    public final static int MSG_SHOW_IPLIST = 0x1003;
	public final static int MSG_NOTNETWORK_IPLIST = 0x1004;

    //Update page
    public final static int MSG_UPDATE_CHANNEL = 0x1001;
    public final static int MSG_UPDATE_GETPROGRAMLSIT = 0x1002;
	public final static int MSG_UPDATE_INITIAL_MSG = 0x3001;
	public final static int MSG_UPDATE_SETRP_MSG = 0x3002;

	//FILE PLAY STATUS
	public final static short FILE_PLAY_STATUS_PALYING = 0x0320;
	public final static short FILE_PLAY_STATUS_PAUSE = 0x0321;
	public final static short FILE_PLAY_STATUS_STOP = 0x0322;
	public final static short FILE_PLAY_STATUS_NOMEDIA = 0x0323;

	public final static int MUAP_VOICE_CHANGE = 0x3003;

	//DMS / DMR
	public final static int MSG_DMS_DEVICEINFO = 0x4001;
	public final static int MSG_DMR_DEVICEINFO = 0x4002;
	public final static int MSG_DMS_DEVICE_ADD = 0x4003;
	public final static int MSG_DMR_DEVICE_ADD = 0x4004;
	public final static int MSG_DMS_DEVICE_REMOVE = 0x4005;
	public final static int MSG_DMR_DEVICE_REMOVE = 0x4006;
	public final static int MSG_DMS_STARTSEARCH = 0x4007;
	public final static int MSG_DMR_NATIVE_PHOTO = 0x4017;
	public final static int MSG_DMR_INIT_MEDIA_PLAY = 0x4018;

	//Render play
	public final static int RENDER_PLAY_TIME_BAR = 0x4008;
	public final static int RENDER_PLAY_RENDER = 0x4010;
	public final static int RENDER_PLAY_DESTORY = 0x4011;
	public final static int RENDER_PLAY_RESUME = 0x4012;
	public final static int RENDER_PLAY_PAUSE = 0x4013;
}
