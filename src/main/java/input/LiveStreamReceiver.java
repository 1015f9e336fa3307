/*
 * Splits incoming stream buffers from CommunicateStream into 32-byte media headers and payloads.
 * Everything is discarded until the first video I-frame. After that, audio frames go to an
 * AudioPlayer created by start(), and all other frames go to mOutQueue. Any exception in OnRun
 * calls stop(), which ends the loop and the player.
 */
package input;

import ParserStream.CommunicateStream;

import android.util.Log;

import com.camera.smartring.protocol.MediaHeader;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

public class LiveStreamReceiver {
	public Thread mInputThread;
	public byte[] mHead = new byte[32];
	public boolean mIsWaitIFrame = true;
	public boolean mIsRunning = false;
	public QueueBase mOutQueue = new QueueBase();
	public AudioPlayer mAudioPlayer;

	public QueueBase getQueue() {
		return mOutQueue;
	}

	public void start() {
		try {
			mIsRunning = true;
			mAudioPlayer = new AudioPlayer();
			mInputThread = new Thread() {
				int playstatus = 0;
				@Override
				public void run() {
					while (mInputThread != null && !mInputThread.isInterrupted()
							&& mIsRunning) {
						byte[] stream = CommunicateStream.GetObj().GetStreamBuffer();
						playstatus = CommunicateStream.GetObj().GetPlayOffset();
						// A negative play offset only adds a 1 s pause. The buffer is still passed
						// to OnRun afterwards.
						if (playstatus < 0)
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						OnRun(stream);
					}

				}
			};
			mInputThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void OnRun(byte[] resource) {
		try {
			if(resource!=null && resource.length >= 32) {
				for(int i = 0; i<= 31; i++){
					mHead[i] = resource[i];
				}

				//判断帧类型
				MediaHeader nHeader = MediaHeader.FindHeadSample(mHead, 0);
				if (nHeader != null) {
					DataBuffer nData = new DataBuffer();
					nData.mHeader = nHeader;
					// The length comes from the header, not the payload copy. AudioPlayer later
					// uses it as its decode length.
					nData.mBufferLen = nHeader.mFrameLen;

					// 读取相应数据
					byte[] temp = new byte[resource.length - 32];
					for(int i = 32; i<resource.length; i++){
						temp[i-32] = resource[i];
					}

					nData.mBuffer = temp;
					// Audio arriving before the first I-frame is dropped too, so both playback and
					// video start from a decodable frame.
					if (mIsWaitIFrame) {
						if (nHeader.mFrameType == MediaHeader.VideoIFrame) {
							mIsWaitIFrame = false;
							mOutQueue.in(nData);
						}
					} else {//音频单独处理
						if (nHeader.mFrameType == MediaHeader.AudioFrame)
						{
							if(mAudioPlayer!=null){
								mAudioPlayer.AddDataPacket(nData);
							}
						}else{
							mOutQueue.in(nData);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TCPReceiver", "Read File Exception error");
			stop();
		}
	}
	

	public void stop() {
		mIsRunning = false;
		mInputThread.interrupt();
		mAudioPlayer.stop();
	}
}
