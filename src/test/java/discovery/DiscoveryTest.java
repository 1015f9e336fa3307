package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscoveryTest {

	/** Job 17: a DeviceInfo multicast every 2 s is received whole, until Stop. */
	@Test
	public void deviceInfoSentIsReceived() throws Exception {
		LinkedBlockingQueue<DeviceInfo> received = new LinkedBlockingQueue<>();
		DiscoveryUtils discovery = new DiscoveryUtils(new BaseReceiver.BaseReceiveListener() {
			@Override
			public void onReceiveMsg(byte[] msg) {
				received.add(DeviceInfo.ParseDevInfo(msg));
			}

			@Override
			public void onReceiveStarted() {
			}
		});
		discovery.startReceiver();
		DeviceInfo sent = new DeviceInfo();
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
		assertNotNull(received.poll(3, TimeUnit.SECONDS));
		discovery.Stop();
		Thread.sleep(600);
		received.clear();
		assertNull(received.poll(2500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void messageUnder12BytesGivesNull() {
		assertNull(DeviceInfo.ParseDevInfo(new byte[11]));
	}
}
