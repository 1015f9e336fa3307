/*
 * Exercises, under Robolectric, the app's command-link client, its list parsers, its Wi-Fi check
 * and its video download against local sockets and a loopback HTTP server. Before each test the
 * app is started through AppLauncher, the test waits for the video folder to exist, and a fresh
 * HTTP server is opened on a free loopback port. The download tests register their handlers on
 * that server, and it is stopped after every test. The socket tests play the device side with a
 * ServerSocket on port 0: they write bytes or reset links, then wait on the client's public fields
 * through AppLauncher.runUntil with a timeout in milliseconds.
 */
package com.camera.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.camera.smartring.entity.Record;
import com.camera.smartring.entity.Video;
import com.camera.smartring.protocol.DataResponse;
import com.camera.smartring.utils.TCPClient;
import com.camera.smartring.utils.Tools;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import launcher.AppLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Record and video lists, and a video download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListsTest {
	/**
	 * Created fresh for every test by startApp and stopped by stopHttp; download adds one context
	 * per file name, so each name may be used once per test.
	 */
	HttpServer http;

	@Before
	public void startApp() throws Exception {
		AppLauncher.startApp();
		// The download tests look for files in Tools.getVideoPath, so the folder must exist first;
		// the wait fails the test after 5000 ms.
		assertTrue(AppLauncher.runUntil(() -> new File(Tools.getVideoPath()).isDirectory(), 5000));
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 leaves the queue length to the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.start();
	}

	@After
	public void stopHttp() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		http.stop(0);
	}

	@Test
	public void listRepliesOverSeveralReadsAreParsedWhole() throws Exception {
		// The observer may be called from a thread other than the test's, so the list is
		// copy-on-write.
		List<DataResponse> responses = new CopyOnWriteArrayList<>();
		// A backlog of 1 is enough because only this one client connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TCPClient client = new TCPClient();
			// Registered before connect, so no reply can arrive before the observer is in place.
			client.AddReceiveObserver(responses::add);
			client.connect(new Handler(Looper.getMainLooper()), "127.0.0.1", server.getLocalPort());
			try (Socket link = server.accept()) {
				OutputStream out = link.getOutputStream();
				for (String part : new String[]{"RTSP/1.0 200 OK\r\nCSeq: 131\r\n\r\n<StreamList>",
						"<Stream id=\"1\" channel=\"0\" start_time=\"2026-12-01 08:00:00\" end_time=\"2026-12-01 08:01:00\">http://127.0.0.1/v1.mp4</Stream>",
						"<Stream id=\"2\" channel=\"0\" start_time=\"2026-12-01 09:00:00\" end_time=\"2026-12-01 09:02:00\">http://127.0.0.1/v2.mp4</Stream></StreamList>",
						"RTSP/1.0 200 OK\r\nCSeq: 21\r\n\r\n<RecordList><Item id=\"7\" channel=\"0\" open_type=\"\" open_user=\"13800000000\""
								+ " card=\"\" devicename=\"Front door\" open_time=\"2026-12-01 08:00:05\" thumbnail=\"http://127.0.0.1/t7.png\"/>",
						"</RecordList>"}) {
					out.write(part.getBytes(StandardCharsets.UTF_8));
					out.flush();
					Thread.sleep(100);
				}
				// A response handed over before its body was complete would still count toward the
				// two, and the body checks below would then fail.
				assertTrue(AppLauncher.runUntil(() -> responses.size() == 2, 5000));
			} finally {
				// Closed in finally, so a failed wait still closes the client's link.
				client.close();
			}
		}
		// The CSeq value of each reply comes back as mResonseReq, so 131 marks the stream list and
		// 21 marks the record list.
		assertEquals(131, responses.get(0).mResonseReq);
		// The body is stored under RtspBody in mValues; parseVideo must find both Stream elements
		// even though they arrived in separate chunks.
		List<Video> videos = Tools.parseVideo(responses.get(0).mValues.getAsString("RtspBody"));
		assertEquals(2, videos.size());
		// The second stream is the one checked because it arrived in the same chunk that closed
		// the list.
		assertEquals("2026-12-01 09:00:00", videos.get(1).getStart_time());
		assertEquals("2026-12-01 09:02:00", videos.get(1).getEnd_time());
		assertEquals("http://127.0.0.1/v2.mp4", videos.get(1).getVideo_url());
		assertEquals(21, responses.get(1).mResonseReq);
		List<Record> records = Tools.parseRecord(responses.get(1).mValues.getAsString("RtspBody"));
		assertEquals(1, records.size());
		Record record = records.get(0);
		// The reply carries an empty open_type, and parseRecord is expected to turn it into this
		// fixed label rather than leave it empty.
		assertEquals("[开门类型] 手机开门", record.getOpen_type());
		assertEquals("13800000000", record.getopen_user());
		assertEquals("Front door", record.getdevicename());
		assertEquals("2026-12-01 08:00:05", record.getOpen_time());
		assertEquals("http://127.0.0.1/t7.png", record.getThumbnail());
	}

	@Test
	public void resetLinkEndsReadLoopAndReConnectReplacesIt() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Each accept waits at most 2000 ms, so a client that never connects fails the test
			// instead of hanging it.
			server.setSoTimeout(2000);
			TCPClient client = new TCPClient();
			client.connect(new Handler(Looper.getMainLooper()), "127.0.0.1", server.getLocalPort());
			try (Socket first = server.accept()) {
				first.setSoLinger(true, 0);
			}
			// The second connect is made only after mIsRunning has dropped, so it starts from the
			// stopped state.
			assertTrue(AppLauncher.runUntil(() -> !client.mIsRunning, 5000));
			client.connect(new Handler(Looper.getMainLooper()), "127.0.0.1", server.getLocalPort());
			try (Socket second = server.accept()) {
				// The receive thread is taken only once isConnected is true, so it belongs to the
				// second link that reConnect must replace.
				assertTrue(AppLauncher.runUntil(client::isConnected, 5000));
				Thread receiving = client.mReceiveThread;
				client.reConnect();
				// The earlier link and its receive thread end, and exactly one new link is opened.
				assertFalse(receiving.isAlive());
				second.setSoTimeout(2000);
				// Reading -1 within 2000 ms shows that reConnect closed the second link rather
				// than leaving it open.
				assertEquals(-1, second.getInputStream().read());
				// The one new link that reConnect opens is accepted here and closed at once.
				server.accept().close();
				// Any further connection within 500 ms would be a duplicate link, so the accept
				// must time out instead.
				server.setSoTimeout(500);
				assertThrows(SocketTimeoutException.class, server::accept);
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void sendAfterAFailedConnectWritesNothing() throws Exception {
		int port;
		// The port comes from a server socket that is closed again at once, so nothing listens on
		// it and connect fails.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		TCPClient client = new TCPClient();
		client.connect(new Handler(Looper.getMainLooper()), "127.0.0.1", port);
		assertTrue(AppLauncher.runUntil(() -> !client.mIsRunning, 5000));
		// With no peer and mIsRunning false, send must return without throwing; that is the whole
		// check.
		client.send("GET Heartbeat RTSP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void wifiEnabledButNotJoinedIsNotConnected() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The fourth argument, true, marks the Wi-Fi network as available, but its state is
		// DISCONNECTED, so isWifiConnected must still say false.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Tools.isWifiConnected(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Collects the download callbacks, which may come from another thread: the latch opens on
	 * complete, and percents keeps every loadPercent value in the order it arrived.
	 */
	class Progress implements Tools.downloadCallBack {
		final List<Double> percents = new CopyOnWriteArrayList<>();
		final CountDownLatch completed = new CountDownLatch(1);

		@Override
		public void complete() {
			completed.countDown();
		}

		@Override
		public void loadPercent(double percent) {
			percents.add(percent);
		}
	}

	/**
	 * Serves content under /name with a declared length that may differ from the size of content,
	 * starts Tools.download on that URL and waits up to 5 s for complete.
	 */
	Progress download(String name, byte[] content, long length) throws Exception {
		http.createContext("/" + name, exchange -> {
			// In HttpServer a length of 0 selects chunked encoding with no Content-Length header;
			// downloadWithoutLengthLeavesNoFile relies on this.
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
		Progress progress = new Progress();
		Tools.download("http://127.0.0.1:" + http.getAddress().getPort() + "/" + name, progress).start();
		// complete must be called even when nothing is saved, or the await times out and the test
		// fails.
		assertTrue(progress.completed.await(5, TimeUnit.SECONDS));
		return progress;
	}

	@Test
	public void downloadSavesVideoWithProgress() throws Exception {
		// 10000 random bytes from seed 19 make the saved file checkable byte for byte, and the
		// declared length matches, so progress can reach 100.
		byte[] content = new byte[10000];
		new Random(19).nextBytes(content);
		Progress progress = download("v1.mp4", content, content.length);
		// The saved file takes its name from the last path segment of the URL and goes in the
		// video folder.
		assertArrayEquals(content, Files.readAllBytes(new File(Tools.getVideoPath(), "v1.mp4").toPath()));
		// Progress values must never go down, and the last one must be exactly 100.0.
		for (int i = 1; i < progress.percents.size(); i++) {
			assertTrue(progress.percents.get(i) >= progress.percents.get(i - 1));
		}
		assertEquals(100.0, progress.percents.get(progress.percents.size() - 1), 0);
	}

	@Test
	public void downloadWithoutLengthLeavesNoFile() throws Exception {
		// A length of 0 makes the server send the body chunked; the download must still call
		// complete, but save no file and report no progress.
		Progress progress = download("v2.mp4", new byte[500], 0);
		assertFalse(new File(Tools.getVideoPath(), "v2.mp4").exists());
		assertTrue(progress.percents.isEmpty());
	}
}
