/*
 * Receives UDP datagrams of up to Read_per_size bytes on the port given to Init, and queues those
 * sent from mIP as DataBuffers in mOutQueue; Release closes the socket.
 */
package input;

import android.util.Log;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import nettrans.UDPClient;

public class UdpReceiver extends InputBase{

	public String mIP;
	public int mPort;
	public UDPClient mClient;
	public int Read_per_size=2*1024;
	public InetSocketAddress socketAddress;
	public UdpReceiver()
	{
		mOutQueue =new QueueBase();
	}
	public void Init(String aIp,int aPort)
	{
		mIP=aIp;
		mPort=aPort;
		mClient=new UDPClient(mPort);	
		socketAddress=new InetSocketAddress(mIP, mPort);
	}
	@Override
	public void OnRun() {
		try {
			
			DatagramPacket packet=mClient.receivePkg(Read_per_size);
			Log.e("UdpReceive", "receive to "+packet.getAddress().getHostAddress()+":"+mPort+" "+packet.getLength());
			// The sender's address text is compared with mIP, so mIP must be a literal address in
			// the same form for packets to pass, and all others are dropped.
			if(packet.getAddress().getHostAddress().equalsIgnoreCase(mIP)){
				
				DataBuffer nData=new DataBuffer();
				// The DataBuffer takes the packet's own array, with mBufferLen marking how much of
				// it is valid.
				nData.mBuffer=packet.getData();
				nData.mBufferLen=packet.getLength();
				
				mOutQueue.in(nData);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void Release() {
		super.Release();
		if(mClient!=null)
		{
			try {
				mClient.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mClient=null;
		}
	}
}
