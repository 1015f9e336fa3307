/*
 * Multicasts a byte message over UDP on a repeating schedule. sendMessage replaces any running
 * Timer with a new one that, every DEFAULT_DEVICE_HEART_BEAT ms (2000), posts a burst to a
 * HandlerThread; the burst sends DEFAULT_SEND_COUNT_FOR_ONCE (5) datagrams 100 ms apart to
 * mIP:mPort. The socket is created lazily on the handler thread and kept for later bursts. The
 * listener hears of each sent datagram and of one failure per burst that throws. stop cancels the
 * timer, quits the looper and closes the socket.
 */
package discovery;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseSender {

	/**
	 * Starting at MIN_VALUE makes the first token MIN_VALUE + 1; after MAX_VALUE it wraps to
	 * MIN_VALUE.
	 */
	private static final AtomicInteger mTokenSequence = new AtomicInteger(
			Integer.MIN_VALUE);

    public BaseSender( ) {
        // Starting the handler thread here lets sendMessageForOnce post at once.
        start();
    }

	public static int generateToken() {
		return mTokenSequence.incrementAndGet();
	}

	private MulticastSocket mSendSocket;
	private Handler mHandler;
	private BaseSendListener mListener;
	private Timer timer;
	private int mPort = Constants.DEFAULT_PORT;
	private String mIP = Constants.DEFAULT_SERVER_IP;

	private void start() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread(this.getClass()
					.getName(), Process.THREAD_PRIORITY_FOREGROUND);
			thread.start();
			mHandler = new Handler(thread.getLooper());
		}
	}


	public void setSendListener(BaseSendListener listener) {
		this.mListener = listener;

	}

	/**
	 * 设置Port
	 *
	 * @param port
	 */
	public void setPort(int port) {
		this.mPort = port;
	}

	/**
	 * 设置IP地址
	 *
	 * @param ip
	 */
	public void setIP(String ip) {
		this.mIP = ip;
	}

	/**
	 * 获取IP地址
	 *
	 * @return
	 */
	public String getIP() {
		return mIP;
	}

	/**
	 * 获取端口
	 *
	 * @return
	 */
	public int getPort() {
		return mPort;
	}

	public static interface BaseSendListener {
		void onSendSuccessed(int token);
		void onSendFailed(int token);
	}

	/**
	 * 停止广播心跳包消息
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// After quit, Handler.post returns false and posted bursts are not run.
		mHandler.getLooper().quit();
		// Closing leaves the group too.
		if (mSendSocket != null) {
			mSendSocket.close();
			mSendSocket = null;
		}
	}


    public void sendMessage(final byte[] msg, final int token) {
        if(timer!=null){
            timer.cancel();
            timer.purge();
        }
        // 已取消的Timer不能再调度任务，每次都重新创建
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            public void run()  {
                sendMessageForOnce(msg, token, Constants.DEFAULT_SEND_COUNT_FOR_ONCE);
            }
        };
        // First burst at once, then one every 2000 ms until the timer is cancelled.
        timer.schedule(task, 0, Constants.DEFAULT_DEVICE_HEART_BEAT);
    }

	/**
	 * 发送消息
	 *
	 * @param msg
	 */
	public void sendMessageForOnce(final byte[] msg, final int token, final int times) {

		// The send loop runs on the handler thread, so bursts run one after another, never
		// overlapping.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					for(int i=0;i<times;i++){
						// The address and port are read on each send, so setIP and setPort affect
						// later bursts; the socket keeps the port it was created with.
						InetAddress group = InetAddress.getByName(mIP);
						if (mSendSocket == null) {
							mSendSocket = new MulticastSocket(mPort);
							mSendSocket.joinGroup(group);
							// True asks the socket to disable local loopback of its own datagrams.
							mSendSocket.setLoopbackMode(true);
						}
						DatagramPacket p = new DatagramPacket(msg, msg.length,
								group, mPort);
						// 发送心跳包
						mSendSocket.send(p);
						
						if(mListener!=null){
							mListener.onSendSuccessed(token);
						}
						// Five sends 100 ms apart take about 500 ms, inside the 2000 ms period.
						Thread.sleep(100);
					}
				} catch (Exception e) {
					// One failure is reported for the burst and its remaining sends are skipped.
					if (mListener != null) {
						mListener.onSendFailed(token);
					}
					e.printStackTrace();
				}
			}
		});
	}
}
