/*
 * Holds one blocking TCP connection. connect opens it with a time limit and keeps its output
 * stream, receive hands out the socket's input stream, send writes and flushes each array whole,
 * and close ends the socket. receive and send need a connect that succeeded.
 */
package nettrans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Blocking TCP link for media: connect, read through receive(), write through send().
 */
public class TCPClient {
	/**
	 * Milliseconds that connect waits before it fails.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private Socket mSocket;
	private OutputStream mOutput;

	public void connect(String ip, int port) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
		mOutput = socket.getOutputStream();
		// Assigned only after connect returns, so a failed connect leaves the fields as they were.
		mSocket = socket;
	}

	public InputStream receive() throws IOException {
		return mSocket.getInputStream();
	}

	public void send(byte[] data) throws IOException {
		mOutput.write(data);
		mOutput.flush();
	}

	public void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
