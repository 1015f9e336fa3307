package weltatro;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

public class UnPackBase {
    public QueueBase mInQueue;
    public QueueBase mOutQueue;
    public String TAG;
    public boolean mIsRunning = false;
    public Thread mPackThread;

    public UnPackBase() {
        super();
        TAG = this.getClass().getSimpleName();
    }

    public void Init() {
        mOutQueue = new QueueBase();
    }

    public void setInSourceQueue(QueueBase aInQueue) {
        mInQueue = aInQueue;
    }

    public void start() {
        // Stopping first ends any previous worker before a new one is created. Stop also clears
        // mIsRunning, so the flag must be set afterwards.
        Stop();
        mIsRunning = true;
        mPackThread = new Thread() {
            @Override
            public void run() {
                super.run();
                //若没停止
                // and only while still the current worker: Stop may drop it, or start replace it, during onPack.
                while (mPackThread == this && !isInterrupted() && mIsRunning) {
                    //取出一个包
                    DataBuffer nBuffer = mInQueue.out();

                    // out() returns null after an interrupt. take() clears the interrupt flag when
                    // it throws, so the loop ends through mIsRunning being false.
                    if (nBuffer != null) {
                        //执行包操作
                        onPack(nBuffer);
                    }
                }
            }
        };

        mPackThread.start();
    }

    //由子类重写的包处理
    public void onPack(DataBuffer aBuffer) {

    }

    public QueueBase getOutQueue() {

        return mOutQueue;
    }

    public void Stop() {
        mIsRunning = false;
        if (mOutQueue != null) {
            mOutQueue.Stop();
            mOutQueue.ReStart();
        }

        if (mPackThread != null) {
            mPackThread.interrupt();
            try {
                // Waits at most 500 ms. The reference is dropped even if the thread is still
                // running; that thread then ends after its current onPack.
                mPackThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPackThread = null;
        }

    }

    public void Release() {
        Stop();
        if (mOutQueue != null) {
            mOutQueue.Stop();
            mOutQueue.release();
            mOutQueue = null;
        }
    }

}
