/*
 * Checks device discovery over multicast under Robolectric: DiscoveryUtils sending and receiving a
 * DeviceInfo, BaseReceiver starting again after a failed start, and DeviceInfo rejecting short
 * messages. The listeners put each message on a blocking queue, and the test polls that queue with
 * timeouts, so a missing message fails the test within seconds instead of hanging it.
 */
package discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscoveryTest {

	/** A DeviceInfo multicast every 2 s is received whole, until Stop. */
	@Test
	public void deviceInfoSentIsReceived() throws Exception {
		LinkedBlockingQueue<DeviceInfo> received = new LinkedBlockingQueue<>();
		DiscoveryUtils discovery = new DiscoveryUtils(new BaseReceiver.BaseReceiveListener() {
			@Override
			public void onReceiveMsg(byte[] msg) {
				// Parsing happens in the listener; a null from ParseDevInfo would make add throw.
				received.add(DeviceInfo.ParseDevInfo(msg));
			}

			@Override
			public void onReceiveStarted() {
			}
		});
		discovery.startReceiver();
		DeviceInfo sent = new DeviceInfo();
		// Every field is set, including a negative mPhoneProfile, so the toString comparison
		// covers the whole round trip.
		sent.mTransMode = DeviceInfo.TCP_TRANS;
		sent.mPort = 24803;
		sent.mIP = "192.168.1.23";
		sent.mScreenWidth = 1080;
		sent.mScreenHeight = 1920;
		sent.mPhoneProfile = -128;
		sent.setCodecMode("video/3gpp");
		sent.mVideoWidth = 640;
		sent.mVideoHeight = 480;
		discovery.sendMulticast(sent);
		DeviceInfo got = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals(sent.toString(), got.toString());
		// The next burst follows after 2 s.
		received.clear();
		// The 3 s poll leaves room beyond the 2 s interval between bursts.
		assertNotNull(received.poll(3, TimeUnit.SECONDS));
		discovery.Stop();
		// The 600 ms pause lets any burst already under way finish before the queue is cleared;
		// after that, nothing may arrive for 2500 ms, which is longer than the interval.
		Thread.sleep(600);
		received.clear();
		assertNull(received.poll(2500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void restartAfterAFailedStartReceivesEachDatagramWithItsLength() throws Exception {
		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		BaseReceiver receiver = new BaseReceiver(new BaseReceiver.BaseReceiveListener() {
			@Override
			public void onReceiveMsg(byte[] msg) {
				received.add(msg);
			}

			@Override
			public void onReceiveStarted() {
			}
		});
		// Not a multicast group: joining fails.
		receiver.setIP("127.0.0.1");
		// The first start uses an address that is not a multicast group and fails; the receiver
		// must still accept a second start.
		receiver.start();
		Thread.sleep(500);
		// The group the datagrams below are sent to, on Constants.DEFAULT_PORT.
		receiver.setIP(Constants.DEFAULT_SERVER_IP);
		receiver.start();
		Thread.sleep(500);
		try (MulticastSocket socket = new MulticastSocket()) {
			InetAddress group = InetAddress.getByName(Constants.DEFAULT_SERVER_IP);
			// A 100-byte datagram, then a 3-byte one: the second must come out as exactly 3 bytes,
			// not padded to the length of the first.
			socket.send(new DatagramPacket(new byte[100], 100, group, Constants.DEFAULT_PORT));
			socket.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, group, Constants.DEFAULT_PORT));
		}
		assertEquals(100, received.poll(5, TimeUnit.SECONDS).length);
		assertArrayEquals(new byte[]{1, 2, 3}, received.poll(5, TimeUnit.SECONDS));
		receiver.stop();
	}

	@Test
	public void messageUnder12BytesGivesNull() {
		// Eleven bytes is one fewer than twelve, so the parser gives null.
		assertNull(DeviceInfo.ParseDevInfo(new byte[11]));
	}
}
