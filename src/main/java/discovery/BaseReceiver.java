package discovery;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

/**
 * 用于组播接收的java事物框架类
 */
public class BaseReceiver implements Handler.Callback {
	private static final int START_RECEIVE = 0;

	private Handler mHandler;
	private volatile boolean mIsReceiving;
	private String mIP = Constants.DEFAULT_SERVER_IP;
	private int mPort = Constants.DEFAULT_PORT;
	private int mSize = Constants.DEFAULT_RECEIVE_PACKET_SIZE;
	private MulticastSocket mMulticastSocket;
	private BaseReceiveListener mListener;
	private boolean isStarted = false;

	public BaseReceiver(BaseReceiveListener listener) {
		this.mListener = listener;
	}

	public void start() {
		HandlerThread thread = new HandlerThread(this.getClass().getName(),
				Process.THREAD_PRIORITY_FOREGROUND);
		thread.start();
		mHandler = new Handler(thread.getLooper(), this);
		mHandler.sendEmptyMessage(START_RECEIVE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case START_RECEIVE:
			// The flag keeps a second START_RECEIVE from starting another receive loop.
			if (!mIsReceiving) {
				mIsReceiving = true;
				receive();
			}
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * 停止接收端
	 */
	public void stop() {
		// Quitting the looper does not interrupt the blocking receive: closing the socket ends it.
		mIsReceiving = false;
		if (mHandler != null) {
			mHandler.getLooper().quit();
		}
		MulticastSocket socket = mMulticastSocket;
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * 设置组播IP地址
	 * 
	 * @param ip组播地址
	 */
	public void setIP(String ip) {
		this.mIP = ip;
	}

	/**
	 * 设置端口
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.mPort = port;
	}

	/**
	 * 设置接受的数据包的大小
	 * 
	 * @param size
	 */
	public void setPacketSize(int size) {
		this.mSize = size;
	}

	/**
	 * 获取组播IP地址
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

	/**
	 * 循环接收心跳包
	 */
	private void receive() {
		try {
			InetAddress group = InetAddress.getByName(mIP);
			// The socket is created once per loop, so IP and port changes apply only to the next
			// start.
			if (mMulticastSocket == null) {
				mMulticastSocket = new MulticastSocket(mPort);
				mMulticastSocket.joinGroup(group);
			}
			// One buffer is reused for every packet. The listener gets a copy of the datagram's
			// own bytes.
			byte[] rev = new byte[mSize];
			while (mIsReceiving) {
				DatagramPacket pack = new DatagramPacket(rev, rev.length);
				// Fires once per instance; isStarted is never reset.
				if (!isStarted) {
					mListener.onReceiveStarted();
					isStarted = true;
				}
				mMulticastSocket.receive(pack);
				byte[] msg = Arrays.copyOf(pack.getData(), pack.getLength());
				if ((msg != null) && (msg.length > 0)) {
					if (this.mListener != null) {
						this.mListener.onReceiveMsg(msg);
					}
				}
			}
			if (mMulticastSocket != null) {
				mMulticastSocket.leaveGroup(group);
				mMulticastSocket.close();
				mMulticastSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The socket is dropped and the flag cleared, so that a later start can receive again.
			if (mMulticastSocket != null) {
				mMulticastSocket.close();
				mMulticastSocket = null;
			}
			mIsReceiving = false;
		}
	}

	/**
	 * 接收广播信集合
	 */
	public static interface BaseReceiveListener {
		/**
		 * 接收到广播消息的回调
		 * 
		 * @param msg
		 */
		void onReceiveMsg(byte[] msg);

		void onReceiveStarted();
	}
}
