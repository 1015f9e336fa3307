/*
 * Runs a decoding loop on its own thread: start spawns a worker that takes frames from the input
 * queue and passes each one to OnRun, which subclasses override. Call setInSourceQueue before
 * start, because the worker reads mInQueue directly; InitEncoder creates the output queue. Stop
 * ends the loop, and Release also discards the output queue.
 */
package decoder;

import android.content.ContentValues;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

public class DecoderBase {
    public interface DecoderObserver {
        public void onHandlerDecoder(int width);
    }

    public String TAG = this.getClass().getSimpleName();
    public QueueBase mInQueue;
    public QueueBase mOutQueue;
    public boolean mIsRunning = false;
    public Thread mDecoderThread;
    public DecoderObserver mObserver;

    public void setListener(DecoderObserver aObserver) {
        mObserver = aObserver;
    }

    public void InitEncoder(ContentValues aValues) {
        mOutQueue = new QueueBase();
    }

    public void setInSourceQueue(QueueBase aInQueue) {
        mInQueue = aInQueue;
    }

    public QueueBase getOutQueue() {
        return mOutQueue;
    }

    public void start() {
        mIsRunning = true;

        if (mDecoderThread != null) {
            mDecoderThread = null;
        }

        mDecoderThread = new Thread("DecoderThread") {
            @Override
            public void run() {
                super.run();
                // The flag is checked only between frames; a worker blocked in out is woken by the
                // interrupt from Stop, gets null, and then sees the flag as false.
                while (mIsRunning) {
                    DataBuffer nBuffer = mInQueue.out();
                    if (nBuffer != null) {

                        OnRun(nBuffer);
                    }

                }
            }
        };
        mDecoderThread.start();
    }

    public void OnRun(DataBuffer aBuffer) {

    }

    public void Stop() {
        mIsRunning = false;
        if (mOutQueue != null) {
            mOutQueue.Stop();
            mOutQueue.ReStart();
        }

        if (mDecoderThread != null) {
            mDecoderThread.interrupt();
            try {
                // Waits at most 500 ms, then forgets the thread even if OnRun is still running.
                mDecoderThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDecoderThread = null;
        }
    }

    public void Release() {
        Stop();
        if (mOutQueue != null) {
            mOutQueue.release();
            mOutQueue = null;
        }
    }

}
