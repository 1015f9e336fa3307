/*
 * Base for input sources that run a subclass's OnRun repeatedly on one thread and publish results
 * through mOutQueue. start() launches the loop; Stop() clears the flag, interrupts the thread and
 * waits up to 2 s for it to end.
 */
package input;

import dataqueue.QueueBase;

public class InputBase {
	public Thread mInputThread;
	public boolean mIsRunning = false;
	public QueueBase mOutQueue;
	public int max_pkt_count = 30;
	public boolean needSendVoice = true;
	public String TAG = getClass().getSimpleName();
	public QueueBase getOutQueue() {
		return mOutQueue;
	}
	
	public void setSendVoice(boolean value) {
		needSendVoice = value;
	}
	
	public void Init() {
	}
	
	public void start() {
		mIsRunning = true;
		mInputThread = new Thread() {
			@Override
			public void run() {
				super.run();
				// OnRun is called back to back with no pause, so a subclass must block or do work
				// in each call. The loop ends on Stop, an interrupt, or a cleared mInputThread.
				while (mInputThread!=null&&!mInputThread.isInterrupted()&&mIsRunning) {
					OnRun();
				}
			}
		};
		mInputThread.start();
	}

	public void OnRun() {

	}
	
	public void Stop() {
		mIsRunning = false;
		if (mInputThread != null) {
			mInputThread.interrupt();
			try {
				// 等待输入线程结束
				mInputThread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mInputThread = null;
		}
	}
	
	public void Release() {
		Stop();		
	}
}
