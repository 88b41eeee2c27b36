/*
 * Net is a process-wide singleton that links the app to native camera-networking code and to a
 * local UDP socket. netInit binds the first free port from 10000 up, passes that port and the
 * Wi-Fi local and gateway addresses to native init, and starts run() on its own thread. run()
 * forwards each datagram whose first little-endian word is zero or negative to the Handler set by
 * setActivity, and uses word 2 to refresh the static alarm list. exit() closes the socket, which
 * ends that thread and lets the next netInit bind again. CamInfo converts camera settings between
 * string fields and a fixed byte layout, and the AVI helpers wrap native recording calls.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class Net implements Runnable {
	/**
	 * Holds one camera's settings as strings, numeric settings as decimal text; it is an inner
	 * class, so it needs a Net instance.
	 */
	public class CamInfo{
		public String ssid;
		public String key;
		public String keyFromat;
		public String keyIdx;	
		public String encry;
		public String dhcp;
		public String ip;
		public String mask;
		public String gateway;
		public String dns;
		public String cid;
		public String pwd;
		public String srvIp;
		public String srvURL;
		public String sport;
		public String mport;
		/**
		 * Layout: byte 1 is the SSID length and bytes 2-65 the SSID, so KEY_OFFSET is 2+64=66.
		 * Bytes 66-68 are key format, key index and key length, and the key follows from 69. Byte
		 * 133 is encry and byte 134 the DHCP flag. Four-byte ip, mask, gateway and dns follow at
		 * 135, 139, 143 and 147. CID is 151-166, password 167-174, server IP 175-178, then a URL
		 * length byte at 179 with up to 32 bytes after it.
		 */
		private final int SSID_OFFSET = 1;
		private final int KEY_OFFSET = 66;
		private final int ENCRY_OFFSET = 133;
		private final int IPCFG_OFFSET = 134;
		private final int CID_OFFSET = 151;
		private final int PWD_OFFSET = 167;
		private final int SRVIP_OFFSET = 175;
		private final int SRVURL_OFFSET = 179;
		private final int MPORT_OFFSET = 212;
		private final int SPORT_OFFSET = 214;
		private final int STR_CID_LENS = 16;
		
		/**
		 * Serializes the fields into the camera's fixed layout. Returns false, with param partly
		 * written, when the SSID exceeds 64 bytes, the CID is not exactly 16, the password is
		 * not exactly 8, or the URL exceeds 32. Numeric fields must parse as integers and IP
		 * strings must have four dotted parts or an exception is thrown.
		 */
		public boolean classMemberToByteArray(byte []param) {
			int lens;
			byte[] strKey;
			// Byte 0 is cleared on every call and carries no field.
			param[0] = 0;
			lens = ssid.getBytes().length;
			if(lens > 64)
				return false;
			param[1] = (byte)lens;
			// SSID bytes start one past the length byte.
			System.arraycopy(ssid.getBytes(), 0, param, SSID_OFFSET+1, lens);
			lens = key.length();
			if(lens > 64)
				lens = 64;
			// Parsed values are cast to byte, so only their low 8 bits are kept.
			param[KEY_OFFSET] = (byte)Integer.parseInt(keyFromat);
			param[KEY_OFFSET+1] = (byte)Integer.parseInt(keyIdx);
			param[KEY_OFFSET+2] = (byte)lens;
			strKey = key.getBytes();
			// the key ends at the first non-printable character
			for(int i=0; i<key.length(); i++) {
				// Truncating here also rewrites the length already stored at KEY_OFFSET+2.
				if(strKey[i]<32 || strKey[i]>126) {
					strKey[i] = 0;
					lens = i;
					param[KEY_OFFSET+2] = (byte)lens;
					break;
				}
			}
			System.arraycopy(strKey, 0, param, KEY_OFFSET+3, lens);
			
			param[ENCRY_OFFSET] = (byte)Integer.parseInt(encry);
			param[IPCFG_OFFSET] = (byte)Integer.parseInt(dhcp);
			
			// stringIpToInt puts the first octet in the top byte, so shifting by 24 down to 0
			// writes the octets in text order: octets 1,2,3,4 give 0x01020304 and bytes 1,2,3,4.
			int ipt = stringIpToInt(ip);
			param[IPCFG_OFFSET+1] = (byte)(ipt>>24);
			param[IPCFG_OFFSET+2] = (byte)(ipt>>16);
			param[IPCFG_OFFSET+3] = (byte)(ipt>>8);
			param[IPCFG_OFFSET+4] = (byte)(ipt>>0);
			
			ipt = stringIpToInt(mask);
			param[IPCFG_OFFSET+5] = (byte)(ipt>>24);
			param[IPCFG_OFFSET+6] = (byte)(ipt>>16);
			param[IPCFG_OFFSET+7] = (byte)(ipt>>8);
			param[IPCFG_OFFSET+8] = (byte)(ipt>>0);
			
			ipt = stringIpToInt(gateway);
			param[IPCFG_OFFSET+9] = (byte)(ipt>>24);
			param[IPCFG_OFFSET+10] = (byte)(ipt>>16);
			param[IPCFG_OFFSET+11] = (byte)(ipt>>8);
			param[IPCFG_OFFSET+12] = (byte)(ipt>>0);
			
			ipt = stringIpToInt(dns);
			param[IPCFG_OFFSET+13] = (byte)(ipt>>24);
			param[IPCFG_OFFSET+14] = (byte)(ipt>>16);
			param[IPCFG_OFFSET+15] = (byte)(ipt>>8);
			param[IPCFG_OFFSET+16] = (byte)(ipt>>0);
			
			lens = cid.length();
			if(lens != STR_CID_LENS)
				return false;
			System.arraycopy(cid.getBytes(), 0, param, CID_OFFSET, lens);
			
			lens = pwd.length();
			if(lens != 8)
				return false;
			System.arraycopy(pwd.getBytes(), 0, param, PWD_OFFSET, lens);
			
			ipt = stringIpToInt(srvIp);
			param[SRVIP_OFFSET] = (byte)(ipt>>24);
			param[SRVIP_OFFSET+1] = (byte)(ipt>>16);
			param[SRVIP_OFFSET+2] = (byte)(ipt>>8);
			param[SRVIP_OFFSET+3] = (byte)(ipt>>0);
			
			lens = srvURL.length();
			if(lens > 32)
				return false;
			// The length byte lets the reader copy exactly this many URL bytes.
			param[SRVURL_OFFSET] = (byte)lens;
			System.arraycopy(srvURL.getBytes(), 0, param, SRVURL_OFFSET+1, lens);
			
			return true;
		}
		
		/**
		 * Parses a settings buffer into the fields. A too-long SSID returns false before most
		 * fields are set; the unconfigured marker loads defaults and returns true. A URL length
		 * past the buffer end returns false after every other field is set. Charset names that are
		 * not supported raise an exception.
		 */
		public boolean byteArrayToClassMember(byte []param) throws Exception {
			// Byte 0 of the caller's buffer is cleared here as well.
			param[0] = 0;
			byte[] tmp = new byte[STR_CID_LENS];
			// CID is read first, so it is filled even when the marker SSID takes the early return.
			System.arraycopy(param,CID_OFFSET, tmp, 0, STR_CID_LENS);
			cid = new String(tmp, "UTF-8");
			
			// The length byte is read unsigned, so 0xC8 counts as 200 and is rejected, not taken
			// as negative.
			int lens = ubyteToInt(param[SSID_OFFSET]);
			if(lens > 64)
				return false;
			// A trailing zero is not part of the name: length 5 with byte 6 equal to zero decodes
			// only bytes 2-5.
			if(lens > 0 && param[lens+1]==0x00)
				lens --;
			byte[] strtmp = new byte[lens];
			System.arraycopy(param, SSID_OFFSET+1, strtmp, 0, lens);
			// SSID bytes are decoded as GB2312, while the other strings use UTF-8.
			ssid = new String(strtmp, "GB2312");
			// marker SSID: the camera is unconfigured, use default settings
			if(ssid.equals("5650~!@#$%^&*()5650")) {
				ssid = "";
				key = "";
				encry="6";
				dhcp="0";
				ip="192.168.1.126";
				mask="255.255.255.0";
				gateway="192.168.1.1";
				dns="192.168.1.1";
				pwd = "";			
				srvIp="203.0.113.70";
				srvURL = "www.netcam-service.example";
				return true;
			}
			Log.i("log:"+lens, ssid);
			lens = ubyteToInt(param[KEY_OFFSET+2]);
			if(lens > 64)
				lens = 64;
			byte[] strkey = new byte[lens];
			int i=0;
			System.arraycopy(param, KEY_OFFSET+3, strkey, 0, lens);
			// As in the writer, the key stops at the first byte outside 32..126.
			for(i=0; i<lens; i++) {
				if(strkey[i]<32 || strkey[i]>126) {
					strkey[i] = 0;
					lens = i;
					break;
				}
			}
			key = new String(strkey, "UTF-8");
			// The String is built from all lens bytes, including the zero written at the cut, so
			// it is trimmed back: bytes 'a','b',0x01 give lens 2 and key "ab".
			key = key.substring(0, lens);
			Log.i("wifi key lens", ""+key.length());
			
			// These two bytes are read signed, unlike the IP bytes, so 0xFF becomes "-1".
			int intval = param[ENCRY_OFFSET];
			
			encry = ""+intval;
			
			intval = param[IPCFG_OFFSET];
			dhcp = ""+intval;
			
			ip = String.format("%d.%d.%d.%d", ubyteToInt(param[IPCFG_OFFSET+1]), ubyteToInt(param[IPCFG_OFFSET+2]), ubyteToInt(param[IPCFG_OFFSET+3]), ubyteToInt(param[IPCFG_OFFSET+4]));
			
			
			mask = String.format("%d.%d.%d.%d", ubyteToInt(param[IPCFG_OFFSET+5]), ubyteToInt(param[IPCFG_OFFSET+6]), ubyteToInt(param[IPCFG_OFFSET+7]), ubyteToInt(param[IPCFG_OFFSET+8]));
			gateway = String.format("%d.%d.%d.%d", ubyteToInt(param[IPCFG_OFFSET+9]), ubyteToInt(param[IPCFG_OFFSET+10]), ubyteToInt(param[IPCFG_OFFSET+11]), ubyteToInt(param[IPCFG_OFFSET+12]));
			dns = String.format("%d.%d.%d.%d", ubyteToInt(param[IPCFG_OFFSET+13]), ubyteToInt(param[IPCFG_OFFSET+14]), ubyteToInt(param[IPCFG_OFFSET+15]), ubyteToInt(param[IPCFG_OFFSET+16]));
			
			byte[] strcpwd = new byte[8];
			System.arraycopy(param,PWD_OFFSET, strcpwd, 0, 8);
			pwd = new String(strcpwd, "UTF-8");
			// Zero bytes count as padding and stay in the string; any other byte outside 33..126
			// empties pwd.
			for(i=0; i<8; i++) {
				if((strcpwd[i]<33 || strcpwd[i]>126) && strcpwd[i]!=0) {
					pwd = "";
					break;
				}		
			}
			Log.i("pwd lens", ""+pwd.length());
			srvIp = String.format("%d.%d.%d.%d", ubyteToInt(param[SRVIP_OFFSET]), ubyteToInt(param[SRVIP_OFFSET+1]), ubyteToInt(param[SRVIP_OFFSET+2]), ubyteToInt(param[SRVIP_OFFSET+3]));
		
			lens = ubyteToInt(param[SRVURL_OFFSET]);
			// This checks the length against the buffer size: a 256-byte buffer allows at most
			// 256-179-1 = 76 URL bytes.
			if(lens > param.length - SRVURL_OFFSET - 1)
				return false;
			byte[] strUrl = new byte[lens];
			System.arraycopy(param,SRVURL_OFFSET+1, strUrl, 0, lens);
			
			srvURL = new String(strUrl, "UTF-8");
			
		
			return true;
		}
		
		/**
		 * Packs dotted text with the first octet in the most significant byte. Fewer than four
		 * parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
		 * NumberFormatException.
		 */
		private int stringIpToInt(String ip)
		{
			String[] ips = ip.split("\\.");
			return (Integer.parseInt(ips[0]) << 24) + (Integer.parseInt(ips[1]) << 16) +
					(Integer.parseInt(ips[2]) << 8) + (Integer.parseInt(ips[3]) << 0);
		}
	}
	/**
	 * Packs the opposite way to stringIpToInt, with the first octet in the low byte: octets
	 * 1,2,3,4 give 0x04030201.
	 */
	public static int ipToInt(String ip)
	{
		String[] ips = ip.split("\\.");
		return (Integer.parseInt(ips[0]) << 0) + (Integer.parseInt(ips[1]) << 8) +
				(Integer.parseInt(ips[2]) << 16) + (Integer.parseInt(ips[3]) << 24);
	}
	
	
	/**
	 * Single-bit masks for testing a host status word; NET_BUSY (0x100) is a lower bit than
	 * CARD_IN (0x200).
	 */
	public static final int HOST_STAUS_RECORDING = 0x01;
	public static final int HOST_STAUS_PLAY_MUSIC = 0x02;
	public static final int HOST_STAUS_REV0 = 0x04;
	public static final int HOST_STAUS_REV1 = 0x08;
	public static final int HOST_STAUS_REV2 = 0x010;
	public static final int HOST_STAUS_REV3 = 0x020;
	public static final int HOST_STAUS_REV4 = 0x040;
	public static final int HOST_STAUS_REV5 = 0x080;
	public static final int HOST_STAUS_CARD_IN =  0x0200;
	public static final int HOST_STAUS_NET_BUSY = 0x0100;
	public static final int HOST_STAUS_SYNC_TIMES = 0x0400;
	public static final int HOST_STAUS_CARD_INIT_OK = 0x0800;
	public static final int HOST_STAUS_FS_OK = 0x01000;
	public static final int HOST_STAUS_SENSOR_ERR = 0x02000;
	public static final int HOST_STAUS_FRAME_ERR = 0x04000;
	public static final int HOST_STAUS_NOIRQ = 0x08000;
	
	public static final int OP_CMD_STOP_VIDEO = 2;
	public static final int OP_CMD_START_VIDEO = 1;
	public static final int OP_CMD_CLOSE = 3;
	public static final int OP_CMD_ADJ_VIEW = 4;
	public static final int OP_CMD_CLOUD_VIDEO = 6;
	public static final int OP_CMD_SYNC_TIMES = 7;
	public static final int OP_CMD_RECORD = 8;
	public static final int OP_CMD_SET_ALARM = 9;
	public static final int OP_CMD_GET_ALARM = 10;
	public static final int OP_CMD_ALARM_CLOUD_VIDEO = 11;
	
	public static final int UICMD_START_VIDEO = 1;
	public static final int UICMD_STOP_VIDEO = 3;
	public static final int UICMD_ADJ_VIEW = 5;
	public static final int UICMD_SYNC_TIME = 2;
	public static final int UICMD_MODIFY_CAMERA_IDF = 8;
	public static final int UICMD_EXIT = 254;
	public static final int UICMD_AUDIO_DATA = 6;
	public static final int UICMD_TRANSMIT = 7;
	public static final int UICMD_RESUME_START_VIDEO = 4;
	public static final int UICMD_RECORD_FILE = 9;
	public static final int UICMD_RECORD_STOP = 10;
	public static final int UICMD_CLOUD_VIDEO = 11;
	public static final int UICMD_START_VIDEO_M = 12;
	public static final int UICMD_UPDATE_STS = 224;

	/**
	 * Names the file from the current local time, "yyyy-MM-dd-HH-mm-ss.avi", appended directly to
	 * the record path. The native result is not examined and false is returned in every case.
	 */
	public boolean createAvi() {
		SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		
		Date curDate = new Date(System.currentTimeMillis());
		String fileName = dfmt.format(curDate)+".avi";
		startRecordAvi(strRecordPath+fileName);

		return false;
	}
	
	public boolean closeAvi() {
		closeAviFile();
		return false;
	}
	
	public void setPlayActiveStatus(int status) {
	}

	public void setActivity(Handler handle) {
		ahandler = handle;
	}
	static boolean exitflag = false;
	private Thread thread;
	/**
	 * Loop flag for run(); it is cleared by exit() or by a receive error.
	 */
	private boolean theradRun;
	private Thread netbase;

	private DatagramSocket udpsock;
	public static final int CAM_STS_IDLE = 0;
	public static final int CAM_STS_OFFLINE = 1;
	public static final int CAM_STS_LINKING = 2;
	public static final int CAM_STS_ONLINE = 3;
	public static final int CAM_STS_IDF_OK = 4;
	public static final int CAM_STS_IDF_ERR = 5;
	public static final int CAM_STS_NET_ERR = 6;
	public static final int CAM_STS_BUSY = 7;
	public static final int CAM_STS_IDF = 8;

	public static final int LKSTS_IDLE = 0;
	public static final int LKSTS_LINKING = 1;
	public static final int LKSTS_P2P_LINKING = 3;
	public static final int LKSTS_P2P_LINKOK = 4;
	public static final int LKSTS_P2P_IDFING = 5;
	public static final int LKSTS_P2P_IDFOK = 6;
	public static final int LKSTS_VIDEO_NOW = 7;
	public static final int LKSTS_VIDEO_CLOUD = 8;

	
	public static final int ALARM = 1;
	/**
	 * Static, so it is shared by all callers; while true, netInit skips binding and thread start.
	 */
	private static boolean netok = false;
	static private Net singleton;
	private String strRecordPath;
	private Context ctx;
	private Intent intent0;
	public int camCnt;
	private Handler ahandler;
	private FFmpeg ff;
	/**
	 * Filled by getLocalIp from WifiManager and passed to GCObjInit on the first netInit.
	 */
	private int localIp, gatewayIp;
	
	static private boolean netInitOk = false;
	private int playActiveStatus;

	int video_w,video_h;
	public static final int CAM_MAX = 64;
	private String camCID;
	public Bitmap bitmap;
	public int bitmapCnt;
	private boolean[] threadRun;
	public CamInfo camInfo = new CamInfo();
	public static String[] alarmListStrArray;
	/**
	 * Up to 32 alarms; run() refills column 0 with epoch seconds in ascending order.
	 */
	public static int[][] alarmListIntArray = new int[32][2];
	public static int alarmEnable() {		
		return 1;
	}
	
	public String getAviFileFolder() {
		return strRecordPath;
	}
	
	/**
	 * Reads a byte as unsigned: for 0xFF (-1), b & 0x7f is 127, and the sign adds 128, giving 255.
	 */
	private static int ubyteToInt(byte b)
	{
		int v = b & 0x7f;
		if(b<0)
			v += 128;
		return v;
	}

	private Net() {
		// Record path is taken once from CFile's filePath when the singleton is built.
		strRecordPath = CFile.getInstance().filePath;
	}
	
	public static Net getHns() {
		// Returns null until getInstance has run once.
		return singleton;
	}
	
	public static Net getInstance() {
		// The alarm string array is allocated only here, so ProcessAlarmList needs getInstance to
		// have been called first.
		if(singleton == null) {
			netInitOk = false;
			singleton = new Net();
			Net.alarmListStrArray = new String[32];
			Log.i("tcp", "new net");
			alarmCnt = 0;
		}			
		return singleton;
	}
	public int getLocalIp(Context context) {
		WifiManager mWifiManager = (WifiManager) context
			.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		gatewayIp = dhcpInfo.gateway;
		localIp = mWifiInfo.getIpAddress();
		
		Log.i("net", String.format("local ip:%x gateway:%x", localIp, gatewayIp));
		return localIp;
	}
	
	/**
	 * Closing the socket makes a blocked receive() in run() throw, which ends the loop. Clearing
	 * netok lets a later netInit bind a new port and start a new thread.
	 */
	public void exit() {
		if(!udpsock.isClosed())
			udpsock.close();
		theradRun = false;
		netok = false;
	}
	
	/**
	 * Starts the socket, native init and receive thread once, until exit(); returns true.
	 */
	public boolean netInit(Context context) throws SocketException {
		int port;
		ctx = context;	
		// Refreshes localIp and gatewayIp on every call, though they reach native code only on the
		// first.
		getLocalIp(context);
		
		if(!netok) {
			port = UdpComInit();
			GCObjInit(port, localIp, gatewayIp);
			thread = new Thread(this);		
			thread.start();
			netok = true;
		}			
		return true;
	}
	
	// binds the first free UDP port from 10000 upwards, 0 if none
	private int UdpComInit() throws SocketException {
		int i = 10000;
		for( ; i<60000; i++) {
			try {
				udpsock = new DatagramSocket(i);
			} catch (SocketException e1) {
				e1.printStackTrace();
				continue;
			}
			return i;
		}
		return 0;
	}
	
	/**
	 * Runs the native CObjRun on a new thread so the caller is not blocked; the return value is
	 * always 1.
	 */
	public int CObjRuning(final int obj) {
		new Thread(){
			public void run() {
				CObjRun(obj);
			}
		}.start();
		
		return 1;
	}
	
	/**
	 * Little-endian: bytes[offset+3] ends up most significant, so 02 00 00 00 gives 2. Reads
	 * offset..offset+3.
	 */
	public static int byteArrayToInt(byte[] bytes, int offset)
	{
		int value = 0;
		for (int i = 3; i >= 0; i--) {			
			value = value << 8 | ubyteToInt(bytes[i+offset]);
		}
		
		return value;
	}

	/**
	 * Big-endian: bytes[offset] ends up most significant, so 00 00 00 02 gives 2.
	 */
	public static int byteArrayToIntRev(byte[] bytes, int offset)
	{
		int value = 0;
		for (int i = 0; i < 4; i++) {			
			value = value << 8 | ubyteToInt(bytes[i+offset]);
		}
		
		return value;
	}


	public static int alarmCnt = 0;
	/**
	 * Reads 32 big-endian words spaced 16 bytes apart from offset; with offset 8 the last read
	 * ends at byte 8+31*16+4 = 508, inside run()'s 768-byte buffer. The words are sorted
	 * ascending, and only positive entries are kept, as epoch seconds, so rows 0..alarmCnt-1 hold
	 * alarms oldest first. Rows past alarmCnt keep earlier values.
	 */
	public int ProcessAlarmList(byte[] param, int offset) {
			int j = 0;
			alarmCnt = 0;
			int []tList = new int[32];
			for(int i=0; i<32; i++) {
				
				tList[i] = byteArrayToIntRev(param, i*16+offset);
			}
			
			Arrays.sort(tList);
			for(int i=0; i<32; i++) {
				int sec = tList[i];
				if(sec > 0) {
					long s = sec;
					GregorianCalendar gc = new GregorianCalendar();
					// Seconds are widened to long before multiplying by 1000, so the millisecond
					// value does not overflow int.
					gc.setTimeInMillis(1000*s);
					SimpleDateFormat ftd = new SimpleDateFormat("yyyy-MM-dd    HH:mm:ss");
					alarmListStrArray[j]=ftd.format(gc.getTime());
					alarmListIntArray[j][0] = sec;
					alarmCnt+=1;
					j+=1;
				}
			}
			return 0;
	}
	
	public void run() {
		theradRun = true;
		int msgidx = 0;
		while(theradRun) {
			// A fresh buffer for each packet, because the array is handed to the Handler and must
			// not be overwritten by the next receive.
			byte[] buf = new byte[768];
			DatagramPacket dp = new DatagramPacket(buf, buf.length);		
			try {
				// Any IOException, including the one caused by exit() closing the socket, stops
				// the loop.
				udpsock.receive(dp);
			} catch (IOException e) {
				theradRun = false;
				continue;
			}
			// Without a Handler, packets are received and dropped.
			if(ahandler != null) {
				int cmd = byteArrayToInt(buf, 0);
				// A positive first word is handled here and never reaches the UI; only 2, the
				// alarm list, does anything.
				if(cmd > 0) {
					if(cmd == 0x02) {
						ProcessAlarmList(buf, 0x08);
					}
					continue;
				}
				msgidx ++;
				Bundle bundle = new Bundle();
				// The bundle key is msgidx in hex, and arg1 carries the same number, so the
				// receiver rebuilds the key with String.format("%x", arg1). getData() returns the
				// whole 768-byte buffer, not only the received length.
				bundle.putByteArray(String.format("%x", msgidx), dp.getData());
				Message message = ahandler.obtainMessage();
				message.what = 152;		
				message.arg1 = msgidx;
				message.setData(bundle);
				ahandler.sendMessage(message);
				try {
					// A 10 ms pause after each forwarded packet limits how fast messages reach the
					// Handler.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		if(!udpsock.isClosed())
			udpsock.close();
		Log.i("net", "net exit");
	}
	
	/**
	 * These are implemented in native code; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private native int GCObjInit(int lanPort, int localIp, int gateway);
	private native int CObjRun(int obj);
	public native int CObjNew(int obj);
	public native int CObjGet(String cid);
	public native int CObjFree(int obj);
	public native int CObjCmd(int obj, int cmd);
	public native int CObjModify(int obj, String ssid, String ssidkey);
	public native int CObjAdjView(int obj, int dir, int rate);
	public native int CObjUpdateSts(int obj);
	public native int CObjSyncTimes(int obj, int times);
	public native int CObjRecord(int obj, String path);
	public static native int getMotionCntFromServer(String cid, String pwd);
	public static native int AlarmOpen();
	public static native int AlarmGet(int handle, String pwd, String cid);
	public static native int AlarmClose(int handle);
	public native int CObjGetAlarmList(int obj);	
	private native int setAlarmEnable(int id, int enable);
	private native int getAlarmEnable(int id);
	private native int getAlarmList(int id, int []list);
	public native int CObjAlarmEnable(int obj, int enable);
	public native int CObjCloudView(int obj, int mode);
	private native int netLinkProcess(int modify);
	private native boolean CreateAvi(String path);
	public native int setInfoToCam(int obj, byte[] camInfo);
	public native int getInfoOfCam(int obj, byte[] camInfo);
	public native int getCamStatus(String cid);
	public native int getRecordStatus(String fullName);
	public native int openRecordFile(String fullName, String fileName);
	public native void CloseTcpSocket(int sock);
	public native int CreateTcpSocket();
	private native int nativeInit();
	private native int initNet();
	private native int initLan(int port, int ip, int gateway);
	private native int setEncoderParam(int width, int height, int rate, int frate, int gop, int mode);
	private native int dumpFile(String path);
	public native int closeRecordFile(String fullName);
	private native int dumpFileClose();
	private native int sendCommand(String cid, int port, int cmd, int p0);
	public native int getThreadId(String str);
	private native int registerThread(String str, String str1);
	private native int startRecordAvi(String aviName);
	private native int closeAviFile();
	public native int getWirteAviFileStatus();
	public native int calNetInit();
	public native int getCloudInfo(int id, int[] param);
	public native int calGetTick();
}
