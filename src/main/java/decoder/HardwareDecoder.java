/*
 * Decodes compressed video frames with an Android MediaCodec that draws its output onto a Surface,
 * using two threads. InitDecoder creates and configures the codec from the mime type, width and
 * height held in a ContentValues. start() starts the codec and launches the render thread. It then
 * launches a decoder thread that waits for a free input slot, takes the next DataBuffer from
 * mInQueue and hands it to OnRun to copy in and queue. The render thread drains decoded frames and
 * shows one only when its pts is far enough past the last one shown. Stop() clears mIsRunning,
 * stops the codec and joins the render thread, and Release() frees the codec.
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

public class HardwareDecoder extends DecoderBase {

    /**
     * Dequeue timeout in microseconds, the unit MediaCodec takes, so each wait is 50 µs rather
     * than 50 ms.
     */
    public static final int mTimeOut = 50;

    public MediaCodec mDecoder;
    /**
     * Shared output metadata, overwritten by each dequeueOutputBuffer, so presentationTimeUs read
     * right after a call belongs to the buffer just dequeued.
     */
    public MediaCodec.BufferInfo mInfo = null;

    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public MediaFormat mMediaFormat;

    /**
     * Input slot the decoder thread last dequeued; OnRun reads it to pick the ByteBuffer, so it
     * must hold a non-negative index whenever OnRun runs.
     */
    public int mCurrEmptyIndex;

    public Surface mSurface;

    private Thread renderThread = null;
    /**
     * Set true when the render thread starts and false in its finally block, so it shows whether
     * the render loop is live; clearing it from outside ends the loop at its next check.
     */
    public boolean mIsRendering = false;

    String nInFileName = Environment.getExternalStorageDirectory() + "/test/";
    /**
     * Pts, in microseconds, of the last frame the render thread showed; because it starts at 0,
     * the first frame is shown only if its pts is at least 30000.
     */
    public long mLastPts = 0L;

    public void InitDecoder(ContentValues aValues, Surface aSurface) throws IOException {
        mInfo = new MediaCodec.BufferInfo();

        mSurface = aSurface ;

        // If width or height is absent, getAsInteger returns null and unboxing it into an int
        // throws NullPointerException.
        String nMIMEType = aValues.getAsString("mime_type");
        int nWidth = aValues.getAsInteger(MediaFormat.KEY_WIDTH);
        int nHeigth = aValues.getAsInteger(MediaFormat.KEY_HEIGHT);

        MediaFormat nFormat = MediaFormat.createVideoFormat(nMIMEType, nWidth, nHeigth);
        // Multiplication binds before the shift, so the input cap is half the pixel count in
        // bytes: 1280x720 gives 921600 >> 1 = 460800.
        nFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, nWidth * nHeigth >> 1 );

        try {
            mDecoder = MediaCodec.createDecoderByType(nMIMEType);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so configure below is never reached without a codec.
            throw e;
        }
        // With a Surface given, releaseOutputBuffer(index, true) draws the frame there; there is
        // no crypto, and flags 0 selects decoding.
        mDecoder.configure(nFormat, aSurface, null, 0);
    }

    @Override
    public void start() {
        mDecoder.start();

        // The arrays are fetched only after start(), and OnRun indexes inputBuffers by the slot
        // the codec returns.
        inputBuffers = mDecoder.getInputBuffers();
        outputBuffers = mDecoder.getOutputBuffers();

        // The render thread may start while mIsRunning is still false; its loop reads the flag
        // only after a buffer arrives.
        startRender();
        mIsRunning = true ;

        if (mDecoderThread != null){
            mDecoderThread = null ;
        }

        mDecoderThread = new Thread() {
            @Override
            public void run() {
                super.run();


                // Ends once Stop clears mIsRunning or the thread is interrupted; each pass waits
                // up to 50 µs for a slot, so an idle codec makes this loop spin.
                while (mDecoderThread != null && !mDecoderThread.isInterrupted() && mIsRunning) {

                    mCurrEmptyIndex = mDecoder.dequeueInputBuffer(mTimeOut);
                    if (mCurrEmptyIndex >= 0) {
                        // out() may return null when nothing is waiting, and then OnRun is skipped
                        // for this pass.
                        DataBuffer nDataBuffer = mInQueue.out();
                        if (nDataBuffer != null) {
                            OnRun(nDataBuffer);
                        }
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
                            // Waits up to 20 µs; a negative result is one of MediaCodec's info
                            // codes and skips the frame handling.
                            bufferIndex = mDecoder.dequeueOutputBuffer(mInfo, 20);
                            long pts = mInfo.presentationTimeUs ;

                            if (bufferIndex >= 0) {
                                Log.e(TAG, " Render.dequeueOutputBuffer over outIndex=" + bufferIndex + " pts:" + pts);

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
                                            // show a frame only if at least 30 ms of pts passed since the last shown one
                                            boolean nIsRender = false ;
                                            if ( (mInfo.presentationTimeUs - mLastPts) >= 30000L ){
                                                nIsRender = true ;
                                            }

                                            if (nIsRender){
                                                mLastPts = mInfo.presentationTimeUs ;
                                            }

                                            // Releasing with false still returns the buffer to the
                                            // codec without drawing it, so skipped frames do not
                                            // hold output slots; for example, with mLastPts 100000
                                            // a frame at 120000 is dropped and one at 135000 is
                                            // shown.
                                            mDecoder.releaseOutputBuffer(bufferIndex, nIsRender);
                                            Log.e(TAG, "Render pts:" + mInfo.presentationTimeUs + "  mLastPts=" + mLastPts);
                                        }

                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // The codec failed or was stopped: it yields no more output.
                            e.printStackTrace();
                            break;
                        }

                        try {
                            // interrupted() is the static Thread method, so it tests and clears
                            // the flag of the calling thread, here the render thread itself;
                            // Stop's interrupt ends the loop this way.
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
                        // If Stop has already stopped the codec, flush throws and the catch only
                        // logs it.
                        mDecoder.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        renderThread.start();

    }

    /**
     * Runs on the caller's thread and shows every decoded frame without the 30 ms spacing,
     * recording each pts in mLastPts. An exception in one pass is logged and the loop goes on, and
     * it returns only once mIsRunning is false or the codec is nulled.
     */
    public void Render(){
        try {
            while (mDecoder != null) {
                try {
                    int bufferIndex = mDecoder.dequeueOutputBuffer(mInfo, mTimeOut);
                    long pts = mInfo.presentationTimeUs ;

                    if (bufferIndex >= 0) {
                        Log.e(TAG, " mDecoder.dequeueOutputBuffer over outIndex=" + bufferIndex + " pts:" + pts);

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
                                    mDecoder.releaseOutputBuffer(bufferIndex, true);
                                    mLastPts = pts;

                                    Log.e(TAG, "Render pts:" + mInfo.presentationTimeUs);
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!mIsRunning) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed 8-byte DataBuffer; the length is taken from the array, so it always matches
     * the bytes.
     */
    public DataBuffer createEmptyFrame(long aPts) {
        DataBuffer nBuffer = new DataBuffer() ;
        byte [] nBytes = { 0, 0, 0, 1, 0x0a, (byte) 0x80, 0x00, 0 } ;
        nBuffer.mBuffer = nBytes ;
        nBuffer.mBufferLen = nBytes.length ;
        nBuffer.mPTS = 0 ;

        return nBuffer ;
    }

    @Override
    public void OnRun(DataBuffer aBuffer) {
        try {
            // clear() resets position to 0 and limit to capacity before the copy; if mBufferLen
            // exceeds the slot's capacity, put throws BufferOverflowException, the catch logs it
            // and the frame is never queued.
            ByteBuffer inputBuffer = inputBuffers[mCurrEmptyIndex];
            inputBuffer.clear();
            inputBuffer.put(aBuffer.mBuffer, 0, aBuffer.mBufferLen);
            // Queued with offset 0, the frame's pts in microseconds and no flags; the slot then
            // belongs to the codec until it is dequeued again.
            mDecoder.queueInputBuffer(mCurrEmptyIndex, 0, aBuffer.mBufferLen, aBuffer.mPTS, 0);

            if (mObserver != null) {
                // The observer gets the byte count only after queueing succeeds.
                mObserver.onHandlerDecoder(aBuffer.mBufferLen);
            }

            Log.e(TAG, "decoder pts:" + aBuffer.mPTS + "getCount()=" + mInQueue.getCount() + " mCurrEmptyIndex=" + mCurrEmptyIndex + " >>>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Stop() {
        // Cleared first so both the decoder and render loops stop taking new work, and the decoder
        // thread, whose dequeue has no try around it, is ended before the codec stops.
        mIsRunning = false ;

        super.Stop();

        try {
            // Stopping the codec makes the render thread's pending or next dequeueOutputBuffer
            // throw, which ends its loop through the catch.
            mDecoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (renderThread != null){
            renderThread.interrupt();
            try {
                // Waits at most 2 s, and the reference is dropped even if the thread is still
                // running.
                renderThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null ;
        }

    }

    @Override
    public void Release() {

        // The threads are stopped before the codec is released and nulled under them.
        super.Release();

        if (mDecoder != null){
            mDecoder.release();
            // Nulling makes a second Release do nothing.
            mDecoder = null ;
        }
    }

}
