/*
 * Receives framed media over TCP, where each frame is a 32-byte header parsed by
 * MediaHeader.FindHeadSample followed by mFrameLen payload bytes, and wraps each frame in a
 * DataBuffer. start() connects on a worker thread, sends a call response over the application's
 * command client, optionally creates an AudioRecorder on the same client, then calls OnRun()
 * repeatedly while mIsRunning holds. OnRun drops frames until a video I-frame arrives, then sends
 * audio frames to the AudioPlayer and all other frames to mOutQueue. waitIFame and
 * HandleRemainData offer a byte-level path: scan for an I-frame, keep the bytes from it in mOs,
 * then parse frames out of that buffer and fill any shortfall from the socket.
 */
package input;

import android.util.Log;

import com.camera.smartring.SmartRingApplication;
import com.camera.smartring.protocol.DataProtocol;
import com.camera.smartring.protocol.MediaHeader;
import com.camera.smartring.utils.ByteOpUtils;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import nettrans.TCPClient;

public class TCPReceiver extends InputBase {
	/**
	 * Holds one frame header and is reused for every frame, so reading and parsing a header must
	 * stay on one thread.
	 */
	public byte[] mHead=new byte[32];
	public TCPClient mClient;
	public  InputStream mReadStream;
	public String mIP;
	public int mPort;
	public AudioPlayer mAudioPlayer;
	public AudioRecorder mAudioRecorder;
	public int Read_per_size=20*1024*20;
	
    public long mFirstPts=0;
    public long mLastPts=0;
	/**
	 * Reset to true by start() before the loop, and cleared by OnRun once the first video I-frame
	 * is queued.
	 */
	public boolean mIsWaitIFrame=true;
	
	public TCPReceiver()
	{
		mOutQueue=new QueueBase();
		mOs=new ByteArrayOutputStream();
	}
	
	public void Init(String aIp,int aPort)
	{
		mIP=aIp;
		mPort=aPort;
		// Only creates the client, because the connection is made on the worker thread in start(),
		// so Init must run before start.
		mClient=new TCPClient();
		
	}
	@Override
	public void Stop()
	{
		super.Stop();
		// Clearing the flag ends the loop in start()'s thread once the current OnRun returns.
		mIsRunning=false;
		if(mAudioRecorder!=null)
		{
			mAudioRecorder.Release();
		}
		if(mClient!=null)
		{
			mClient.close();
		}
	}

	@Override
	public void start()
	{
		mAudioPlayer=new AudioPlayer();
		mInputThread=new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					// Stays false if connect, receive or the send throws, so neither the recorder
					// nor the read loop runs.
					mIsRunning=false;
					mClient.connect(mIP, mPort);
					mReadStream=mClient.receive();
					String nResponse=DataProtocol.CallResponse();
					SmartRingApplication.getInstance().mCmdClient.send(nResponse.getBytes());
					mIsRunning=true;
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Talk-back only over a connected link.
				if(needSendVoice&&mIsRunning)
				{
					mAudioRecorder=new AudioRecorder(mClient);
				}
				
				mIsWaitIFrame=true;
				while(mInputThread!=null&&!mInputThread.isInterrupted()&&mIsRunning)
				{										
					OnRun();
				}
			}
		};
		mInputThread.start();
		
	}
    /**
     * Holds bytes from the start of the I-frame found by waitIFame, which HandleRemainData then
     * parses.
     */
    ByteArrayOutputStream mOs;
    public void HandleRemainData()
    {
    	int nSize=mOs.size();
    	if(nSize>0)
    	{
    		
    		try {
				ByteArrayInputStream nIs=new ByteArrayInputStream(mOs.toByteArray());
				// With more than one header's worth buffered, frames are parsed until the buffer
				// is empty, and a header or payload that runs past its end is completed from the
				// socket. For example, with 40 buffered bytes the header takes 32, and a 100-byte
				// frame then reads 8 bytes from the buffer and 92 from mReadStream.
				if(nIs.available()>mHead.length)
				{
					do
					{
						if(nIs.available()>=mHead.length)
						{
							ByteOpUtils.ReadFullBytes(nIs, mHead, 0, mHead.length);
						}
						else
						{
							int nBuffered=nIs.available();
							ByteOpUtils.ReadFullBytes(nIs, mHead, 0, nBuffered);
							ByteOpUtils.ReadFullBytes(mReadStream, mHead, nBuffered, mHead.length-nBuffered);
					    }
						MediaHeader nHeader=MediaHeader.FindHeadSample(mHead, 0);
						// An unrecognised header is skipped, and the loop goes on with the bytes
						// after it.
						if(nHeader!=null)
						{
							DataBuffer nData=new DataBuffer();
							nData.mHeader=nHeader;
							nData.mBuffer=new byte[nHeader.mFrameLen];
							nData.mBufferLen=nHeader.mFrameLen;
							
							int nErr=0;
							if(nIs.available()>=nHeader.mFrameLen)
							{
							   ByteOpUtils.ReadFullBytes(nIs, nData.mBuffer, 0, nHeader.mFrameLen);
							}
							else
							{
								int nBuffered=nIs.available();
								if(nBuffered>0)
								{
									ByteOpUtils.ReadFullBytes(nIs, nData.mBuffer, 0, nBuffered);
								}
								nErr=ByteOpUtils.ReadFullBytes(mReadStream, nData.mBuffer, nBuffered, nHeader.mFrameLen-nBuffered);
							}
							if(nErr==0)
							{
								mOutQueue.in(nData);
							}
							else
							{
								Log.e("TCPReceiver", "Read full bytes error");	
								Stop();
							}
						}
					}while(nIs.available()>0);
					
				}
				else
				{
					// The count is taken before the read below empties the buffered data.
					int nBuffered=nIs.available();
					ByteOpUtils.ReadFullBytes(nIs, mHead, 0, nBuffered);
					// With exactly 32 bytes buffered, no socket read is needed for the header, and
					// the payload always comes wholly from the socket.
					if(nBuffered<mHead.length)
					{
						ByteOpUtils.ReadFullBytes(mReadStream, mHead, nBuffered, mHead.length-nBuffered);
					}
					MediaHeader nHeader=MediaHeader.FindHeadSample(mHead, 0);
					if(nHeader!=null)
					{
						DataBuffer nData=new DataBuffer();
						nData.mHeader=nHeader;
						nData.mBuffer=new byte[nHeader.mFrameLen];
						nData.mBufferLen=nHeader.mFrameLen;
						int nErr=ByteOpUtils.ReadFullBytes(mReadStream, nData.mBuffer, 0, nHeader.mFrameLen);
						if(nErr==0)
						{
							mOutQueue.in(nData);
						}
						else
						{
							Log.e("TCPReceiver", "Read full bytes error");
							Stop();
						}
					}
				}
				nIs.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TCPReceiver", "Read File Exception error");
				Stop();
			}
    		
    	}
    	else
    	{
    		Log.e("TCPReceiver", "HandleRemainData() size error");
    	}
    }
    
    public void waitIFame()
    {
    	Log.e("TCPReceiver","waitIFame");
    	// A 100 KB scan buffer; each read fills it after any bytes carried over from the last
    	// read.
    	byte[] nData=new byte[100*1024];
    	int nOffset=0;
    	while(mInputThread!=null&&!mInputThread.isInterrupted()&&mIsRunning)
		{	
    		try {
    			int nLen=mReadStream.read(nData, nOffset, nData.length-nOffset);
    			if(nLen>0)
    			{
    				// the bytes kept from the last read count too
    				nLen+=nOffset;
    				nOffset=0;
    				int nRetOffset=0;
    				int nRet=0;
    				do
    				{
					    // A result of -6 makes the scan retry one byte further on, and each
					    // attempt is logged.
					    nRet=MediaHeader.FindIFrame(nData,nRetOffset,nLen);
					    Log.e("TCPReceiver","nRetOffset="+nRetOffset+" nLen="+nLen);
					    nRetOffset=nRetOffset+1;
    				}while(nRet==-6);
    				
    				
				    // Any other negative result means no I-frame start was found in this read; -1
				    // to -3 keep that many last bytes, and lower codes drop the whole read.
				    if(nRet<0)
				    {
				    	// keep the trailing bytes of a partial match for the next read
				    	if(nRet>-4)
				    	{
				    		if(nRet ==  -1)
				    		{
				    			nData[0]=nData[nLen - 1];
								nOffset = 1;	
				    		}
				    		else if(nRet==-2)
				    		{
				    			nData[0]=nData[nLen - 2];
								nData[1]=nData[nLen - 1];
								nOffset = 2;
				    		}
				    		else if(nRet==-3)
				    		{	
								nData[0]=nData[nLen-3];
								nData[1]=nData[nLen-2];
								nData[2]=nData[nLen-1];
								nOffset = 3;
				    		}
				    	}
				    	
				    }
				    else
				    {
				    	Log.e("TCPReceiver","Found I Fame");
				    	// A non-negative result is the offset where the I-frame starts, and the
				    	// bytes from there to the end of the read replace whatever mOs held.
				    	mOs.reset();
				    	mOs.write(nData, nRet, nLen-nRet);
				    	return;
				    }
				}
    			else
    			{
    				// A read of 0 or end of stream (-1) ends the scan.
    				return;
    			}
				
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		
    	}
    }
	@Override
	public void OnRun() {
			try {
				// A nonzero result from ReadFullBytes is treated as failure and stops the
				// receiver.
				int nErr=ByteOpUtils.ReadFullBytes(mReadStream, mHead, 0, mHead.length);
				if(nErr==0)
				{
					MediaHeader nHeader=MediaHeader.FindHeadSample(mHead, 0);
					// An unrecognised header is dropped without its payload being read.
					if(nHeader!=null)
					{
						DataBuffer nData=new DataBuffer();
						nData.mHeader=nHeader;
						nData.mBuffer=new byte[nHeader.mFrameLen];
						nData.mBufferLen=nHeader.mFrameLen;
						nErr=ByteOpUtils.ReadFullBytes(mReadStream, nData.mBuffer, 0, nHeader.mFrameLen);
						if(nErr==0)
						{
							// Until the first video I-frame, every other frame, audio included, is
							// read and discarded, so the first frame queued is an I-frame.
							if(mIsWaitIFrame)
							{
								// video I-frame
								if(nHeader.mFrameType == MediaHeader.VideoIFrame)
								{
									mIsWaitIFrame=false;
								    mOutQueue.in(nData);
								}
							}
							else
							{
								// audio frame
								if(nHeader.mFrameType == MediaHeader.AudioFrame)
								{
									// Audio frames go to the player rather than mOutQueue, and are
									// dropped once Release has cleared the player.
									if(mAudioPlayer!=null)
									{
										mAudioPlayer.AddDataPacket(nData);
									}
								}
								else
								{
									mOutQueue.in(nData);
								}
							}
							
						}
						else
						{
							Log.e("TCPReceiver", "Read full bytes error");
							Stop();
						}
					}
				}
				else
				{
					Log.e("TCPReceiver", "Read full bytes error");
					Stop();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TCPReceiver", "Read File Exception error");
				Stop();
			}
	}
	@Override
	public void Release() {
		// Each resource is nulled after it is closed, so a second Release skips it.
		super.Release();
		if(mAudioPlayer!=null)
		{
			mAudioPlayer.stop();
			mAudioPlayer=null;
		}
		if(mAudioRecorder!=null)
		{
			mAudioRecorder.StopTalk();
			mAudioRecorder.Release();
			mAudioRecorder=null;
		}
		if(mClient!=null)
		{
			try {
				mClient.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mClient=null;
		}
		if(mOs!=null)
		{
			try {
				mOs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mOs=null;
		}
	}
}
