/*
 * Wraps a LinkedBlockingQueue of DataBuffer so producer and consumer threads can hand frames over:
 * in blocks while a bounded queue is full, and out blocks until a frame arrives. Interrupts are
 * caught and printed, so out returns null and in drops the frame instead of throwing.
 */
package dataqueue;

import java.util.concurrent.LinkedBlockingQueue;

public class QueueBase {
    public String TAG = this.getClass().getSimpleName();

    public LinkedBlockingQueue<DataBuffer> mDataBuffers;

    public QueueBase() {
        super();
        mDataBuffers = new LinkedBlockingQueue<DataBuffer>();
    }

    /**
     * aCount is the capacity; once reached, in blocks until a consumer takes a frame.
     */
    public QueueBase(int aCount) {// 当创建Queue时就要指定所要创建的长度
        super();
        mDataBuffers = new LinkedBlockingQueue<>(aCount);
    }

    //add到数据队列中
    public void in(DataBuffer aBuffer) {

        try {
            mDataBuffers.put(aBuffer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        int nCount = 0;
        try {
            nCount = mDataBuffers.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nCount;
    }

    public boolean isEmpty() {
        boolean bIsEmpty = true;

        try {
            bIsEmpty = mDataBuffers.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bIsEmpty;
    }

    //阻塞取出数据
    public DataBuffer out() {

        DataBuffer nItem = null;
        try {
            // An interrupt, such as the one sent by a decoder's Stop, ends the wait here and
            // yields null, which callers must skip.
            nItem = mDataBuffers.take();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return nItem;
    }

    public void ReStart() {
        mDataBuffers.clear();
    }

    /**
     * Leaves the calling thread's interrupt alone: callers include the UI thread, where a pending
     * interrupt makes GLSurfaceView's exit wait spin forever.
     */
    public void Stop() {
    }

    public void release() {
        Stop();
        if (mDataBuffers != null) {
            mDataBuffers.clear();
            mDataBuffers = null;
        }
    }

}
