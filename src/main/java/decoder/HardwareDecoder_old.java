/*
 * Decodes compressed video frames with an Android MediaCodec that draws onto a Surface, using a
 * decoder thread and a render thread. InitDecoder configures the codec from the mime type, width
 * and height. start() starts it, pauses the caller for one second and then launches the render
 * thread. It also launches a decoder thread that takes each DataBuffer from mInQueue and passes it
 * to OnRun, which waits for a free input slot and queues the bytes. The render thread shows every
 * decoded frame; Stop() clears mIsRunning, stops the codec and joins the render thread, and
 * Release() frees the codec.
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

public class HardwareDecoder_old extends DecoderBase {

    /**
     * Input dequeue timeout in microseconds, the unit MediaCodec uses.
     */
    public static final int mTimeOut = 50;

    public MediaCodec mDecoder;
    public MediaCodec.BufferInfo mInfo = null;

    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public MediaFormat mMediaFormat;

    public Surface mSurface;

    private Thread renderThread = null;
    public boolean mIsRendering = false;

    String nInFileName = Environment.getExternalStorageDirectory() + "/test/";
    /**
     * Pts, in microseconds, last seen by the render loop; it is used only to log when the value
     * changes.
     */
    public long mLastPts = 0L;

    public void InitDecoder(ContentValues aValues, Surface aSurface) {
        mInfo = new MediaCodec.BufferInfo();

        mSurface = aSurface ;

        String nMIMEType = aValues.getAsString("mime_type");
        int nWidth = aValues.getAsInteger(MediaFormat.KEY_WIDTH);
        int nHeigth = aValues.getAsInteger(MediaFormat.KEY_HEIGHT);

        MediaFormat nFormat = MediaFormat.createVideoFormat(nMIMEType, nWidth, nHeigth);
        // Half the pixel count in bytes: 640x480 gives 307200 >> 1 = 153600.
        nFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, nWidth * nHeigth >> 1 );

        try {
            mDecoder = MediaCodec.createDecoderByType(nMIMEType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The Surface given here receives each frame released with render set to true.
        mDecoder.configure(nFormat, aSurface, null, 0);
    }

    @Override
    public void start() {
        mDecoder.start();

        inputBuffers = mDecoder.getInputBuffers();
        outputBuffers = mDecoder.getOutputBuffers();

        try {
            // Blocks the calling thread for one second after the codec starts and before any
            // thread is launched; an interrupt cuts the wait short and is only logged.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Set before the render thread starts, so its first mIsRunning check already passes.
        mIsRunning = true ;
        startRender();

        mDecoderThread = new Thread() {
            @Override
            public void run() {
                super.run();


                // Ends when Stop clears mIsRunning or the thread is interrupted; with an empty
                // queue it keeps polling mInQueue.
                while (mDecoderThread != null && !mDecoderThread.isInterrupted() && mIsRunning) {
                    DataBuffer nDataBuffer = mInQueue.out();
                    if (nDataBuffer != null) {
                        OnRun(nDataBuffer);
                    }
                }
            }
        };

        mDecoderThread.start();

    }

    private void startRender() {
        renderThread = new Thread("render Thread") {
            @Override
            public void run() {
                super.run();
                mIsRendering = true ;
                int bufferIndex = -1 ;
                try {
                    while (mDecoder != null) {
                        try {

                            // Reads mInfo before the dequeue below, so the logged pts belongs to
                            // the buffer dequeued on the previous pass.
                            if (mLastPts != mInfo.presentationTimeUs ){
                                Log.e(TAG, " Render.dequeueOutputBuffer >>last  pts:" + mInfo.presentationTimeUs);
                                mLastPts = mInfo.presentationTimeUs ;
                            }

                            // Waits up to 50 µs for a decoded frame.
                            bufferIndex = mDecoder.dequeueOutputBuffer(mInfo, 50);
                            long pts = mInfo.presentationTimeUs ;

                            if (bufferIndex >= 0) {
                                Log.e(TAG, " Render dequeueOutputBuffer over outIndex=" + bufferIndex + " pts:" + pts);
                            }

                            // Checked after every dequeue, not only when a frame arrives, so
                            // clearing mIsRunning ends the loop within one timeout.
                            if (!mIsRunning) {
                                break;
                            }

                            switch (bufferIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    outputBuffers = mDecoder.getOutputBuffers();
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    mMediaFormat = mDecoder.getOutputFormat();
                                    if (mMediaFormat != null) {
                                        Log.e(TAG, "" + "============================" + mMediaFormat.toString());
                                    }

                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    break;
                                case -10:
                                    Log.e(TAG, "dequeueOutputBuffer error!");
                                    break;
                                default:
                                    if (mIsRunning) {
                                        // Every decoded frame is drawn to the Surface, with no pts
                                        // spacing.
                                        mDecoder.releaseOutputBuffer(bufferIndex, true);
                                        Log.e(TAG, "Render pts:" + mInfo.presentationTimeUs);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            // The codec failed or was stopped: it yields no more output.
                            e.printStackTrace();
                            break;
                        }

                        try {
                            // The static interrupted() tests and clears the render thread's own
                            // flag, so Stop's interrupt ends the loop here.
                            if (renderThread.interrupted() || !mIsRendering) {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                finally {
                    mIsRendering = false ;

                    try {
                        // If Stop has already stopped the codec, flush throws and the catch logs
                        // it.
                        mDecoder.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        renderThread.start();

    }



    @Override
    public void OnRun(DataBuffer aBuffer) {
        try {
            // Waits on in 50 µs steps while running, so the buffer already taken from mInQueue is
            // not dropped for want of a free slot.
            int inIndex = mDecoder.dequeueInputBuffer(mTimeOut);
            while (inIndex < 0 && mIsRunning) {
                inIndex = mDecoder.dequeueInputBuffer(mTimeOut);
            }
            Log.e("Decoder", "mDecoder.dequeueInputBuffer " + inIndex + " aBuffer.mBufferLen=" + aBuffer.mBufferLen);

            // If Stop clears mIsRunning during the wait, inIndex stays negative and the buffer
            // taken from the queue is not queued.
            if (inIndex >= 0) {
                // inIndex comes from this call's own dequeue, so no shared field carries the slot
                // between threads.
                ByteBuffer inputBuffer = inputBuffers[inIndex];
                inputBuffer.clear();
                // If mBufferLen exceeds the slot's capacity, put throws, the catch logs it and the
                // frame is dropped.
                inputBuffer.put(aBuffer.mBuffer, 0, aBuffer.mBufferLen);
                mDecoder.queueInputBuffer(inIndex, 0, aBuffer.mBufferLen, aBuffer.mPTS, 0);

                if (mObserver != null) {
                    mObserver.onHandlerDecoder(aBuffer.mBufferLen);
                }

                Log.e(TAG, "decoder pts:" + aBuffer.mPTS + " >>>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Stop() {
        mIsRunning = false ;

        try {
            // The codec is stopped before super.Stop(); the render thread's next dequeue then
            // throws, and its loop ends through the catch.
            mDecoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.Stop();

        if (renderThread != null){
            renderThread.interrupt();
            try {
                // Waits at most 2 s, then drops the reference either way.
                renderThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null ;
        }

    }

    @Override
    public void Release() {


        // The codec is released and nulled before super.Release(); the render loop's mDecoder !=
        // null test stops it once the field is null, and a repeated Release skips this block.
        if (mDecoder != null){
            mDecoder.release();
            mDecoder = null ;
        }

        super.Release();
    }

}
