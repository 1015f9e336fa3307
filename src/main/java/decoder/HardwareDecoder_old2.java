/*
 * Decodes compressed video frames from an input queue with an Android MediaCodec that draws to a
 * Surface, using two threads: a feeding thread fills input buffers and a render thread drains
 * output buffers. InitDecoder must run before start, which starts the codec, caches its buffer
 * arrays, starts the render thread and then the feeding thread. The feeding thread stores each
 * dequeued input index in mCurrEmptyIndex, which OnRun reads to fill that buffer. Stop clears
 * mIsRunning, stops the codec and joins the render thread; Release frees the codec.
 */
package decoder;

import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import dataqueue.DataBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HardwareDecoder_old2 extends DecoderBase{

	public MediaCodec mDecoder;
	public ByteBuffer[] inputBuffers;
	public ByteBuffer[] outputBuffers;
	public MediaFormat mMediaFormat;
	/**
	 * Shared by the render thread and Render; each dequeueOutputBuffer call overwrites it.
	 */
	public MediaCodec.BufferInfo mInfo= null;
	
	private Thread renderThread=null;
	/**
	 * Written by the feeding thread right before OnRun reads it.
	 */
	public int mCurrEmptyIndex;
	/**
	 * MediaCodec dequeue timeouts are in microseconds, so Render waits 50 µs per attempt.
	 */
	public static final int mTimeOut=50;
	public Surface mSurface;
	
	public boolean mIsRendering=false;
    String nInFileName=Environment.getExternalStorageDirectory()+"/test/";
	
	/**
	 * aValues must hold mime_type, width and height, the keys DeviceInfo.getVideoParams writes; a
	 * missing width or height fails when unboxed.
	 */
	public void InitDecoder(ContentValues aValues,Surface aSurface)
	{
		mInfo= new MediaCodec.BufferInfo();
		mSurface=aSurface;
		String nMIMEType=aValues.getAsString("mime_type");
		int nWidth=aValues.getAsInteger("width");
		int nHeight=aValues.getAsInteger("height");
		MediaFormat format =MediaFormat.createVideoFormat(nMIMEType,nWidth,nHeight);
		// Half the pixel count, e.g. 1080×720 = 777600 >> 1 = 388800 bytes per input buffer.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,(nWidth * nHeight) >> 1);
        try {
			mDecoder = MediaCodec.createDecoderByType(nMIMEType);
		} catch (IOException e) {
			e.printStackTrace();
		}
        // No crypto and flags 0 configure a decoder rather than an encoder.
        mDecoder.configure(format, aSurface, null, 0);
	}

	@Override
	public void start()
	{
		mDecoder.start();
		// Indexes returned by dequeueInputBuffer are positions in this array.
		inputBuffers = mDecoder.getInputBuffers();
        outputBuffers = mDecoder.getOutputBuffers();
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // The render thread starts before mIsRunning is set and before the feeding thread.
        startRender();
		mIsRunning=true;
		this.mDecoderThread=new Thread()
		{
			public void run() 
			{
				super.run();
				while((mDecoderThread!=null)&&(!mDecoderThread.isInterrupted())&&(mIsRunning))
				{
					// Waits 50 µs; a negative result means no free buffer and the loop tries
					// again.
					mCurrEmptyIndex= mDecoder.dequeueInputBuffer(50);
                    if(mCurrEmptyIndex>=0)
                    {
                    	// An empty queue still consumes the dequeued buffer, filled with the fixed
                    	// frame from createEmptyFrame.
                    	if(mInQueue.isEmpty())
                    	{
                    		// 队列为空时送入一个空帧
                    		OnRun(createEmptyFrame(0));
                    	}
                    	else
                    	{
                      		DataBuffer nDataBuffer=mInQueue.out();
                            if(nDataBuffer!=null)
                            {
                            	OnRun(nDataBuffer);
                            }
                    	}
                    }
				}
			}
			
		};
		
		mDecoderThread.start();

		
	}

	private void startRender()
	{
		 renderThread=new Thread("render Thread")
		{
			public void run() 
			{
				super.run();
				mIsRendering=true;
				try
				{
					// Ends on interrupt, on mIsRendering being cleared, on a codec error, or (below)
					// once Stop has cleared mIsRunning.
					while((mDecoder!=null)&&(!Thread.interrupted())&&(mIsRendering))
					{
						try
						{
					    	// Waits up to 80 µs for decoded output.
					    	int outIndex = mDecoder.dequeueOutputBuffer(mInfo,80);
					    	long nPTS=mInfo.presentationTimeUs;
					    	if(outIndex>=0)
					    	{
					    		Log.e(TAG," Render.dequeueOutputBuffer over outIndex="+outIndex+" pts:"+nPTS);
					    	}
							// Checked after each dequeue, so the loop ends soon after Stop clears
							// mIsRunning.
							if(!mIsRunning)
							{
								break;
							}
				              switch (outIndex) 
				              {
				                  case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				                      outputBuffers = mDecoder.getOutputBuffers();
				                      break;
				                  case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				                      mMediaFormat = mDecoder.getOutputFormat();
				                      if(mMediaFormat!=null)
				                      {
				                    	  Log.e(TAG,"============================"+mMediaFormat.toString());
				                      }
				                      break;
				                  case MediaCodec.INFO_TRY_AGAIN_LATER:
				                      break;
				                  case -10:
				                	  Log.e(TAG,"dequeueOutputBuffer error!");
				                	  break;
				                  default: 
				                          if(mIsRunning)
				                          {
				                              // Output whose timestamp is 0 or less is released
				                              // without being drawn to the surface.
				                              mDecoder.releaseOutputBuffer(outIndex, (mInfo.presentationTimeUs > 0));
				                              Log.e(TAG,"Render pts:"+mInfo.presentationTimeUs);
				                          }
				                          break;
				            }
						}
						catch(Exception e)
						{
							// The codec failed or was stopped: it yields no more output.
							e.printStackTrace();
							break;
						}
					}
				}
				catch(Exception e) 
				{
					e.printStackTrace();

				}
				finally
				{
					// Runs on every exit; flush may throw once the codec is stopped, so it is
					// caught.
					mIsRendering=false;
					try
					{
						mDecoder.flush();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}			
				}
				
			}

			
		};
		
		renderThread.start();
	}
	
	/**
	 * 取出解码后的输出缓冲并渲染，渲染一帧或连续失败3次后返回
	 */
	public void Render()
	{
		// Counts try-again and -10 results, each followed by a 10 ms sleep; three of them end the
		// call.
		int nFailCount=0;
		while(mDecoder!=null)
		{
			try
			{
		    	int outIndex = mDecoder.dequeueOutputBuffer(mInfo,mTimeOut);
		    	long nPTS=mInfo.presentationTimeUs;
		    	if(outIndex<0)
		    	{
		    		// Zeroed only for the log line, since no buffer carries a timestamp.
		    		nPTS=0;
		    	}
				Log.e(TAG," mDecoder.dequeueOutputBuffer over outIndex="+outIndex+" pts:"+nPTS);
				if(!mIsRunning)
				{
					break;
				}
	             switch (outIndex) 
	             {
	                  case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
	                      outputBuffers = mDecoder.getOutputBuffers();
	                      break;
	                  case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
	                      mMediaFormat = mDecoder.getOutputFormat();
	                      if(mMediaFormat!=null)
	                      {
	                    	  Log.e(TAG,"============================"+mMediaFormat.toString());
	                      }
	                      break;
	                  case MediaCodec.INFO_TRY_AGAIN_LATER:
	                	  nFailCount++;
	                      Thread.sleep(10);
	                      break;
	                  case -10:
	                	  Log.e(TAG,"dequeueOutputBuffer error!");
	                	  nFailCount++;
	                      Thread.sleep(10);
	                	 break;
	                  default: 
	                          if(mIsRunning)
	                          {
	                              mDecoder.releaseOutputBuffer(outIndex, true);
	                              Log.e(TAG,"Render pts:"+mInfo.presentationTimeUs);
	                          }

	                          // Setting the count to 3 makes the check below end the loop after
	                          // one rendered frame.
	                          nFailCount=3;
	                          break;
	            }
			}
			catch(Exception e)
			{
				e.printStackTrace();

			}
             if(nFailCount>=3)
             {
            	 break;
             }
            if(!mIsRunning)
            {
            	break;
            }
		}
	}

	public DataBuffer createEmptyFrame(long aPts)
	{
		DataBuffer nBuffer=new DataBuffer();
		// The length below must match this array's 8 bytes.
		nBuffer.mBuffer=new byte[]{0,0,0,1,10,(byte)0x80,0,0}; 
		nBuffer.mBufferLen=8;		
		// PTS 0 means the render thread releases this frame's output without drawing it.
		nBuffer.mPTS=0;
		return nBuffer;
	}
	

	@Override
	public void OnRun(DataBuffer aBuffer)
	{
		try
		{
	          // Valid only when called from the feeding thread right after a successful
	          // dequeueInputBuffer.
	          ByteBuffer inputBuffer = inputBuffers[mCurrEmptyIndex];
	          inputBuffer.clear();
	          // A frame longer than the buffer throws BufferOverflowException, caught below, and
	          // the frame is not queued.
	          inputBuffer.put(aBuffer.mBuffer, 0, aBuffer.mBufferLen);
	    	  mDecoder.queueInputBuffer(mCurrEmptyIndex, 0, aBuffer.mBufferLen, aBuffer.mPTS, 0);
	    	if(mObserver!=null)
	    	{
	    		// Notified with the byte count only after the buffer was queued.
	    		mObserver.onHandlerDecoder(aBuffer.mBufferLen);
	    	}

	    	Log.e(TAG,"decoder pts:"+aBuffer.mPTS+" mCurrEmptyIndex="+mCurrEmptyIndex+" >>>");			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	@Override
	public void Stop()
	{
		// Cleared first so both loops stop at their next check.
		mIsRunning=false;
		try
		{
			// Stopping the codec makes pending dequeues in the render thread throw, which ends its
			// loop.
			mDecoder.stop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.Stop();
		
		if(renderThread!=null)
		{
			renderThread.interrupt();
			try {
				// Waits at most 2 s; the thread may still be running afterwards.
				renderThread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			renderThread=null;
		}
	}
	
	@Override
	public void Release()
	{
		if(mDecoder!=null)
		{
			mDecoder.release();
			// Nulling it ends the render loop condition and makes Render return.
			mDecoder=null;
		}
		super.Release();
	}

}
