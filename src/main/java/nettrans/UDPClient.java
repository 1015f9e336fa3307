package nettrans;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * UDP socket bound to a local port, receiving one datagram at a time.
 */
public class UDPClient {
	private DatagramSocket mSocket;

	public UDPClient(int port) {
		try {
			mSocket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks for the next datagram and returns it in a fresh buffer of size bytes.
	 */
	public DatagramPacket receivePkg(int size) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[size], size);
		mSocket.receive(packet);
		return packet;
	}

	public void close() {
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
