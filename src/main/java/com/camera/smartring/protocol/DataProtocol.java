/*
 * Builds the text messages the app sends over an RTSP-style control channel. Each one is a first
 * line, a User-Agent header, a fixed CSeq number, any extra fields and a blank line that ends the
 * message. Two of the builders produce status replies rather than requests. A device ID can be
 * stored in a static field and read back, so every caller in the process shares one value.
 */
package com.camera.smartring.protocol;

public class DataProtocol
{
	public static int mSeq = 1;

	public static String mDeviceid = null;

	public static String MakeLoginRequest(String aUserName, String aPwd)
	{
		// The two %s slots take the user name and then the password, and each is inserted exactly
		// as given.
		String nFormatStr = "POST MobileLogin RTSP/1.0\r\nUser-Agent: Android\r\nCSeq: 1\r\nMobile: %s\r\nPassword: %s\r\n\r\n";
		String nLoginStr = String.format(nFormatStr, aUserName, aPwd);
	  return nLoginStr; 
	}

	public static String videoRequest(String deviceid)
	{
		// Each builder writes its own fixed CSeq: 130 here, and 21, 131, 151, 128, 100 or 66 in
		// the others, so repeated calls produce identical text.
		return ("GET DeviceRealtimeStream RTSP/1.0\r\n" +
				"User-Agent: Android\r\n" + 
				"CSeq: 130"
				+"\r\n"+"DeviceID: "+ deviceid
				+ "\r\n\r\n");		
	}

	public static String  recordListQuery(String date){
		return ("GET QueryOpenRecord RTSP/1.0\r\n"+ 
			 "User-Agent: Android\r\n"+ 
			  "CSeq: 21"
			  +"\r\n"+"QueryDate: "+ date
			  + "\r\n\r\n");	
	}
	
	public static String  videoListQuery(String date){
		return ("GET QueryStream RTSP/1.0\r\n"+ 
			 "User-Agent: Android\r\n"+ 
			  "CSeq: 131"
			  +"\r\n"+"QueryDate: "+ date
			  + "\r\n\r\n");	
	}
	public static String  DeviceListQuery(){
		return ("POST QueryDeviceList RTSP/1.0\r\n"+ 			  
			 "User-Agent: Android\r\n"+ 	
			 "CSeq: 151"
			  + "\r\n\r\n");  
	}

	public static String OpenDoorRequest(String deviceid)
	{
		return ("POST Open RTSP/1.0\r\n" +
                "User-Agent: Android\r\n" +
                "CSeq: 128"
                +"\r\n"+"DeviceID: "+ deviceid
                + "\r\n\r\n");
	}

	public static String CallResponse()
	{
		return ("RTSP/1.0 200 OK\r\n" +
                "User-Agent: Android\r\n" +
                "CSeq: 100\r\n\r\n");
	}
	public static String HangupResponse()
	{
		return ("RTSP/1.0 403 Forbidden\r\n" +
                "User-Agent: Android\r\n" +
                "CSeq: 100\r\n\r\n");
	}

	public static String HeartRequest()
	{
		return ("GET Heartbeat RTSP/1.0\r\n" +
				"User-Agent: Android\r\n" +
				"CSeq: 66"
				+ "\r\n" + "OriginateTimestamp: "+ System.currentTimeMillis()
				+ "\r\n\r\n");
	}

	public static void SetDeviceid(String aDeviceId)
	{
		mDeviceid = aDeviceId;
	}

	public static String GetDeviceid()
	{
		return mDeviceid;
	}
}
