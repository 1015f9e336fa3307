/*
 * Holds one device's connection and video parameters and converts them to and from a little-endian
 * packet that starts with three fixed marker bytes. With a 4-byte address the packet is 30 bytes:
 * marker 3, mode 1, port 4, address 4, screen size 8, profile 1, codec 1, video size 8. It also
 * maps the codec mode to a MIME type and to the ContentValues a decoder is set up from.
 */
package discovery;

import android.content.ContentValues;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceInfo {
	/**
	 * Values compared against mTransMode.
	 */
	public static int UDP_TRANS=0;
	public static int TCP_TRANS=1;
	public static int WriteFile=2;
	public byte mCodecMode=0;
	public int mVideoWidth=1080;
	public int mVideoHeight=720;
	public int mTransMode;
	public int mPort;
	public String mIP;
	public String mMac;
	public int mScreenWidth;
	public int mScreenHeight;
	public byte mPhoneProfile;
	
	/**
	 * Values stored in mCodecMode; getMineType maps each to a MIME type.
	 */
	public static byte H264=0;
	public static byte H263=1;
	public static byte MPEG4=2;
    
	public static DeviceInfo ParseDevInfo(byte[] aMsg)
	{
		DeviceInfo nInfo=null;
		// Only 12 bytes are required although the layout needs 30; fields past the message's end
		// read as 0 from the zero-filled buffer.
		if((aMsg==null)||(aMsg.length<12))
		{
			return null;
		}
		nInfo=new DeviceInfo();
		ByteBuffer nPkg = ByteBuffer.allocate(256);
		nPkg.order(ByteOrder.LITTLE_ENDIAN);
		// Bytes beyond 256 are ignored.
		nPkg.put(aMsg, 0, Math.min(aMsg.length, 256));
		nPkg.position(0);
		byte nC1=nPkg.get();
		byte nC2=nPkg.get();
		byte nC3=nPkg.get();
		// A wrong marker still returns a DeviceInfo, holding defaults such as 1080×720 and codec
		// 0, not null.
		if(nC1==(byte)0xFF&&(nC2==(byte)0x55)&&(nC3==(byte)0x55))
		{

			nInfo.mTransMode=nPkg.get();
			nInfo.mPort=nPkg.getInt();
			byte[] nIPs=new byte[4];
			nPkg.get(nIPs);
			nInfo.mIP=IPv4Util.bytesToIp(nIPs);
			nInfo.mScreenWidth=nPkg.getInt();
			nInfo.mScreenHeight=nPkg.getInt();
			nInfo.mPhoneProfile=nPkg.get();
			nInfo.mCodecMode=nPkg.get();
			nInfo.mVideoWidth=nPkg.getInt();
			nInfo.mVideoHeight=nPkg.getInt();
		}

		return nInfo;
		
	}
	
	/**
	 * The match ignores case; an unknown type leaves mCodecMode unchanged.
	 */
	public void setCodecMode(String aMineType)
	{
		if(aMineType.equalsIgnoreCase("video/avc"))
		{
			mCodecMode=H264;
		}
		else if(aMineType.equalsIgnoreCase("video/3gpp"))
		{
			mCodecMode=H263;
		}
		else if(aMineType.equalsIgnoreCase("video/mp4v-es"))
		{
			mCodecMode=MPEG4;
		}
	}
	
	public String getMineType()
	{
		// Any mode other than H263 or MPEG4, including unknown values, maps to video/avc.
		String nMineType="video/avc";
		if(mCodecMode==H263)
		{
			nMineType="video/3gpp";
		}
		else if(mCodecMode==MPEG4)
		{
			nMineType="video/mp4v-es";
		}
		return nMineType;
	}
	
	public ContentValues getVideoParams()
	{
		ContentValues nValues=new ContentValues();
		String nMineType="video/avc";
		if(mCodecMode==H263)
		{
			nMineType="video/3gpp";
		}
		else if(mCodecMode==MPEG4)
		{
			nMineType="video/mp4v-es";
		}
		// These keys are the ones HardwareDecoder_old2.InitDecoder reads.
		nValues.put("mime_type", nMineType);
		nValues.put("width", mVideoWidth);
		nValues.put("height", mVideoHeight);	
		return nValues;
	}
	
	public byte[] toArray()
	{
		ByteBuffer nPkg = ByteBuffer.allocate(256);
		nPkg.order(ByteOrder.LITTLE_ENDIAN);
		nPkg.position(0);
		nPkg.put((byte)0xFF);
		nPkg.put((byte)0x55);
		nPkg.put((byte)0x55);
		nPkg.put((byte)mTransMode);
		nPkg.putInt(mPort);
		nPkg.put(IPv4Util.ipToBytesByReg(mIP));
		nPkg.putInt(mScreenWidth);
		nPkg.putInt(mScreenHeight);
		nPkg.put(mPhoneProfile);
		nPkg.put(mCodecMode);
		nPkg.putInt(mVideoWidth);
		nPkg.putInt(mVideoHeight);
		// The write position is the packet length, e.g. 30 with a 4-byte address.
		int nLen=nPkg.position();
		nPkg.position(0);
		byte[] nDatas=new byte[nLen];
		nPkg.get(nDatas);
		return nDatas;
	}
	
	@Override
	public String toString()
	{
		// Fields are joined without separators.
		return "mIP="+mIP
				+"mPort="+mPort
				+"mMAC="+mMac
				+"mTransMode="+mTransMode
				+"mScreenWidth="+mScreenWidth
				+"mScreenHeight="+mScreenHeight
				+"mPhoneProfile="+mPhoneProfile
				+"mCodecMode="+mCodecMode
				+"mVideoWidth="+mVideoWidth
				+"mVideoHeight="+mVideoHeight;
	}

}
