/*
 * Reads media frames from a file on InputBase's thread. Each OnRun call reads a 32-byte header,
 * parses it with MediaHeader, reads the frame body it describes and queues it in mOutQueue. Init
 * must open the file before start(), and any short read, bad header length or exception stops the
 * loop.
 */
package input;

import android.util.Log;

import com.camera.smartring.protocol.MediaHeader;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ReadFile extends InputBase {
	public FileInputStream mInputStream;
	public int Read_per_size = 128 * 2 * 1024;
	public byte[] mHead = new byte[32];

	public ReadFile() {
		mOutQueue = new QueueBase(max_pkt_count);
	}

	public int Init(String aInFileName) {
		super.Init();
		int nResult = -1;
		File nFile = new File(aInFileName);
		if (nFile.exists()) {
			try {
				mInputStream = new FileInputStream(aInFileName);
				nResult = 0;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	public int ReadFullBytes(InputStream aIs, byte[] aDatas, int aOffset,
			int aLen) {
		// Returns 0 only when exactly aLen bytes were read. End of file before that returns -1,
		// and an exception also stops the input thread.
		int nResult = -1;
		int nOffset = 0;
		while (true) {
			try {
				int nLen = aIs.read(aDatas, nOffset + aOffset, aLen - nOffset);
				if (nLen < 0) {
					Log.e("ReadFile", "ReadFullBytes nLen="+nLen);
					break;
				}
				nOffset += nLen;
				if (nOffset >= aLen)
					break;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ReadFile", "ReadFullBytes Stop()");
				Stop();
				break;
			}
		}

		if (nOffset == aLen)
			nResult = 0;
		return nResult;
	}

	@Override
	public void OnRun() {
		try {
			int nErr = ReadFullBytes(mInputStream, mHead, 0, mHead.length);
			if (nErr == 0) {
				MediaHeader nHeader = MediaHeader.FindHeadSample(mHead, 0);
				if (nHeader != null) {
					// Bytes left after the header. For example, a 1000-byte file at position 32
					// leaves 968, so a frame length of 1000 or a negative length stops reading.
					long nRemain = mInputStream.getChannel().size()
							- mInputStream.getChannel().position();
					if (nHeader.mFrameLen < 0 || nHeader.mFrameLen > nRemain) {
						Log.e("ReadFile", "Read full bytes error");
						Stop();
						return;
					}
					DataBuffer nData = new DataBuffer();
					nData.mHeader = nHeader;
					nData.mBuffer = new byte[nHeader.mFrameLen];
					nData.mBufferLen = nHeader.mFrameLen;
					if (ReadFullBytes(mInputStream, nData.mBuffer, 0,
							nHeader.mFrameLen) == 0) {
						mOutQueue.in(nData);
					} else {
						Log.e("ReadFile", "Read full bytes error");
						Stop();
					}
				}
			} else {
				Log.e("ReadFile", "Read full bytes error");
				Stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ReadFile", "Read File Exception error");
			Stop();
		}
	}

	@Override
	public void Release() {
		// The thread is stopped before the stream is closed, so OnRun is not left reading a closed
		// stream.
		super.Release();
		if(mInputStream!=null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream=null;
		}
	}
}
