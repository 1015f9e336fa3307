/*
 * Keeps one TCP connection to a remote host, reads from it on a background thread, passes what
 * arrives to registered observers, and writes outgoing bytes. connect records the host, port and
 * Handler and calls start. start spawns the receive thread, which opens the socket if none is
 * connected and posts message 0 on success or 1 on failure to the Handler after one second, then
 * loops on reads. Replies containing <StreamList> or <RecordList> are gathered until the closing
 * tag and delivered as one DataResponse, and other chunks are delivered as read. close stops the
 * loop by closing the socket and waiting for the thread, and reConnect reopens the socket
 * synchronously before start. The observer list serves as its own lock, and SendData writes while
 * locked on the output stream.
 */
package com.camera.smartring.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.camera.smartring.protocol.DataResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class TCPClient {

    private Socket socket;
    /**
     * Milliseconds allowed for Socket.connect.
     */
    private int connectTimeout = 3000;
    public InetSocketAddress socketAddress;
    /**
     * Read timeout in milliseconds, applied through setSoTimeout. Changes take effect only at the
     * next connection.
     */
    private int inputStreamTimeout = 5000;
    private DataInputStream input;
    private DataOutputStream output;
    public String mCurrRemoteIP = "";
    public int mCurrRemotePort = 0;
    Handler mHandle = null;
    public Thread mReceiveThread;
    /**
     * Set by SendData and send. IsFree and CheckIsHeat compare it against a 200 ms gap.
     */
    public long mLastSendDataTime = 0;
    public int mCurrTTL = 15;
    /**
     * Guards the receive loop. close clears it, and the receive thread clears it when the loop
     * ends or the connection fails.
     */
    public boolean mIsRunning = false;
    public static final int BUFFSIZE = 512 * 1024;
    public static final int RECVFRAMELEN = 256 * 1024;
    public static final int CMD_SET_FRAMEINTER = 60;

    public int mIndex = 0;
    public int mOffset = 0;


    /**
     * The observer list, also used as the lock for adding, removing and dispatching.
     */
    public List<MReceiveObserver> mObserverList;

    public TCPClient() {
        if (mObserverList == null) {
            mObserverList = new ArrayList<MReceiveObserver>();
        }
    }

    public void setIndex(int aIndex) {
        mIndex = aIndex;
    }

    /**
     * The Handler must not be null, because the receive thread posts to it on both success and
     * failure.
     */
    public void connect(Handler hander, String ip, int port) {
        if (!TextUtils.isEmpty(ip) || port != 0) {
            Log.e("connect", "socket ip=" + ip + " port=" + port);
            mCurrRemoteIP = ip;
            mCurrRemotePort = port;
            mHandle = hander;
            // A link opened earlier, and its receive thread, end first.
            if (mReceiveThread != null)
                close();
            start();
        }
    }

    /**
     * Uses socketAddress from an earlier start, so an earlier connect must have built it, or
     * Socket.connect throws. Connection errors reach the caller here, unlike in start.
     */
    public void reConnect() throws SocketException, Exception {
        // The earlier link and its receive thread end first; start() then keeps the socket opened here.
        close();
        socket = new Socket();
        socket.setReuseAddress(true);
        socket.connect(socketAddress, connectTimeout);
        socket.setSoTimeout(inputStreamTimeout);
        mIsRunning = true;
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
        start();
    }

    /**
     * 添加接收数据观察者
     */
    public void AddReceiveObserver(MReceiveObserver aObserver) {
        synchronized (mObserverList) {
            System.out.println("mObserverList" + mObserverList);
            // contains uses equals, so adding the same observer twice keeps one entry. The call
            // blocks while the receive thread is dispatching.
            if (!mObserverList.contains(aObserver)) {
                mObserverList.add(aObserver);
            }
        }
    }

    /**
     * 删除接收数据观察者
     */
    public void RemoveReceiveObserver(MReceiveObserver aObserver) {
        synchronized (mObserverList) {
            if (mObserverList.contains(aObserver)) {
                mObserverList.remove(aObserver);
            }
        }
    }

    public boolean IsFree() {
        // Example: last send at 1000 ms and now 1250 ms gives 250 > 200, so the result is true.
        return ( (System.currentTimeMillis() - mLastSendDataTime) > 200);
    }

    public int getTTL() {
        return mCurrTTL;
    }

    public void SendHeatPkg() throws IOException {
    }

    public void SendCmd(int aCmd, byte[] aParams) throws IOException {
    }

    public void SendData(byte[] aParams, int aOffset, int aLen) {
        // The time is stamped before the write, even when the write then fails. Before any
        // connection the stream is null, and the resulting exception is caught and printed.
        try {
            mLastSendDataTime = System.currentTimeMillis();
            synchronized (output) {
                output.write(aParams, aOffset, aLen);
                output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SendCmdEx(int aCmd, byte[] aParams) {
    }

    public boolean CheckIsHeat() {
        long nCurrMills = System.currentTimeMillis();
        // Uses the same 200 ms rule as IsFree.
        if (nCurrMills - mLastSendDataTime > 200) {
            return true;
        } else {
            return false;
        }
    }

    private void start() {
        mIsRunning = true;
        mReceiveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // A socket already opened by reConnect is kept, and only a missing or closed
                    // one is rebuilt from mCurrRemoteIP and mCurrRemotePort.
                    if (!isConnected()) {
                        socketAddress = new InetSocketAddress(mCurrRemoteIP, mCurrRemotePort);
                        socket = new Socket();
                        socket.setReuseAddress(true);
                        socket.connect(socketAddress, connectTimeout);
                        socket.setSoTimeout(inputStreamTimeout);
                        input = new DataInputStream(socket.getInputStream());
                        output = new DataOutputStream(socket.getOutputStream());
                    }
                    mIsRunning = true;
                    System.out.println("socket-->connect-" + isConnected());
                    Log.e("###TCPClient", "connect server success");
                    mHandle.sendEmptyMessageDelayed(0, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsRunning = false;
                    Log.e("####TCPClient", "connect server error");
                    // mIsRunning was cleared just above, so after a failed connect the read loop
                    // does not run.
                    mHandle.sendEmptyMessageDelayed(1, 1000);
                }
                // Collects a <StreamList>/<RecordList> reply that spans several reads
                String sBuf = "";
                int RecvEnd = 0;

                while (!mReceiveThread.isInterrupted() && mIsRunning) {
                    try {
                        // Each read takes at most 2048 bytes into a fresh array.
                        byte[] nData = new byte[2048];
                        // Blocks at most inputStreamTimeout. A timeout arrives as IOException,
                        // is caught below, and the loop then rechecks interruption and mIsRunning;
                        // any other read error ends the loop.
                        int nLen = input.read(nData);

                        if (nLen < 0) {
                            break;
                        } else if (nLen == 0) {
                            continue;
                        } else {
                            String sData = new String(nData, 0, nLen);
                            Log.e("read-----1", "len:" + sData.indexOf("<StreamList>") + "RecvEnd:" + RecvEnd + ",nLen:" + nLen + "\r\n" + sData);
                            // Example: chunk 1 holds "<StreamList>..." with no close, so it is
                            // buffered with RecvEnd 1 and the loop continues. Chunk 2 holds
                            // "...</StreamList>", so it is appended and the whole buffer replaces
                            // nData. If both tags fall in one chunk, it is delivered at once.
                            if (RecvEnd == 1 || sData.indexOf("<StreamList>") >= 0 || sData.indexOf("<RecordList>") >= 0) {
                                sBuf += sData;
                                RecvEnd = 1;
                            }
                            // A closing tag with no collection in progress turns nData into the
                            // empty buffer, giving nLen 0, and the chunk is not delivered.
                            if (sData.indexOf("</StreamList>") >= 0 || sData.indexOf("</RecordList>") >= 0) {
                                nData = sBuf.getBytes();
                                nLen = nData.length;
                                sBuf = "";
                                RecvEnd = 0;
                            }
                            if (RecvEnd == 1) {
                                continue;
                            }
                        }

                        if (nLen > 0) {
                            // Dispatch the received data to every observer
                            try {
                                synchronized (mObserverList) {
                                    // Each non-null observer gets its own DataResponse over the
                                    // same array. The catch sits outside the loop, so an observer
                                    // that throws stops delivery of that chunk to the observers
                                    // after it.
                                    for (int i = 0; i < mObserverList.size(); i++) {
                                        if (mObserverList.get(i) != null) {
                                            String aResponseStr = new String(nData, 0, nLen);
                                            Log.e("TCPClient Recv:", aResponseStr);
                                            mObserverList.get(i).onHandle(new DataResponse(nData, 0, nLen));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A read timeout keeps the loop going, and any other IOException, such as
                        // the one from close, ends it.
                        if (!(e instanceof SocketTimeoutException)) {
                            break;
                        }
                    }
                }
                mIsRunning = false;
                Log.e("TCPClient", mIndex + " Client over mIsRunning=" + mIsRunning);
            }
        };
        mReceiveThread.start();
    }

    public void shutdownInput() {
        if (socket != null) {
            try {
                if (socket.isConnected() && !socket.isInputShutdown()) {
                    // After an input shutdown, reads see end of stream, so the receive loop exits
                    // through the nLen < 0 branch.
                    socket.shutdownInput();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void shutdownOutput() {
        if (socket != null) {
            try {
                if (socket.isConnected() && !socket.isOutputShutdown()) {
                    // Sends end of stream to the peer while this side keeps reading.
                    socket.shutdownOutput();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        // A blocked read does not react to interrupt, so the streams and socket close first; the
        // read then fails and the loop ends before join, which waits at most 2 s. If no thread was
        // ever started, the exception is caught and printed.
        mIsRunning = false;
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            mReceiveThread.interrupt();
            mReceiveThread.join(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after close, which is why isClosed is also checked.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void send(byte[] data) throws IOException {
        String aRequestStr = new String(data, 0, data.length);
        mLastSendDataTime = System.currentTimeMillis();
        // Before a connection has made an output stream nothing is written, but the send time is
        // still updated. Unlike SendData, write errors (a closed link included) reach the caller.
        if (null != data && null != output) {
            output.write(data);
            output.flush();
        }
    }

    public DataInputStream getInputStream() {
        // The receive thread reads this same stream, so bytes taken by any other reader never
        // reach the observers.
        return input;
    }

    public DataOutputStream getOutputStream() throws IOException {
        return output;
    }

    public void setInputStremTimeout(int timeout) {
        this.inputStreamTimeout = timeout;
    }

    /**
     * Like the read timeout, this applies only at the next connect.
     */
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public static interface MReceiveObserver {
        /**
         * Runs on the receive thread while the observer list lock is held. A slow handler delays
         * the next read and blocks Add and Remove calls from other threads.
         */
        public void onHandle(DataResponse aDataResponse);
    }
}
