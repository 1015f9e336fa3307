/*
 * Passes frames through without unpacking: the output queue is the input queue itself, and every
 * lifecycle method does nothing, so no thread runs.
 */
package weltatro;

import dataqueue.QueueBase;

public class NoUnPack extends UnPackBase {

    @Override
    public void setInSourceQueue(QueueBase aInQueue) {
        super.setInSourceQueue(aInQueue);
        mOutQueue = mInQueue;
    }

    @Override
    public void start() {

    }

    @Override
    public void Init() {

    }

    @Override
    public void Stop() {

    }

    public void Restart() {

    }

    @Override
    public void Release() {

    }
}
