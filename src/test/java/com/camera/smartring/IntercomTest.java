/*
 * Robolectric tests that run the app against an IntercomServer, started fresh before each test and
 * stopped after it. Before each test, the app's server port is pointed at that server and the
 * stored device id is cleared. Each test then drives the app through AppLauncher: logIn stores the
 * user and sends the login broadcast, loggedIn waits until the device list has been fetched, and
 * call makes the server ring a device and waits for the call screen. Assertions read the lines the
 * server counted and printed, the app's own fields, and Robolectric's shadows for sound,
 * vibration, audio and toasts.
 */
package com.camera.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;

import cn.com.quarolin.efangpartner.R;
import cn.com.quarolin.videolock.ServerVideolock;

import com.camera.smartring.decode.H264OpenglDecoder;
import com.camera.smartring.protocol.DataProtocol;
import com.camera.smartring.service.SmartRingService;
import com.camera.smartring.utils.ByteOpUtils;
import com.camera.smartring.utils.SharedPreferencesUtil;
import com.camera.smartring.utils.TCPClient;
import com.camera.smartring.utils.Tools;

import decoder.FFmpegSoftDecoder;

import input.TCPReceiver;

import intercom.IntercomServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.AppLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Login, calls and door opening over the command link, through the app as it runs, against the
 * stand-in intercom server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IntercomTest {
	static final String MOBILE = "13800000000";
	static final String PASSWORD = "123456";
	/**
	 * Short enough for two heartbeats to arrive within one 5-second wait.
	 */
	static final long HEARTBEAT_MS = 1500;

	IntercomServer server;
	SmartRingApplication app;

	@Before
	public void startServerAndApp() throws Exception {
		Properties settings = new Properties();
		// Port 0 lets the system choose free ports; getPort and getMediaPort report the ones the
		// server got.
		settings.setProperty("port", "0");
		settings.setProperty("media.port", "0");
		settings.setProperty("http.port", "0");
		settings.setProperty("heartbeat.interval", String.valueOf(HEARTBEAT_MS));
		// Each account key maps a mobile to its password; each device key lists the owning mobile
		// first, so door1 belongs to MOBILE and gate9 to the other account.
		settings.setProperty("account." + MOBILE, PASSWORD);
		settings.setProperty("device.door1", MOBILE + ",Front door,Sunny Garden");
		settings.setProperty("account.13900000000", "654321");
		settings.setProperty("device.gate9", "13900000000,Gate,Hill Park");
		server = new IntercomServer(settings);
		server.start();
		// DataProtocol keeps the device id statically, which outlives a single test, so it is
		// cleared before the app starts.
		DataProtocol.SetDeviceid(null);
		app = AppLauncher.startApp();
		// Set after startApp so that the app's connections go to this test's server.
		app.mserverport = server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the Qt side does: store the user, then ask ServerVideolock to log in. */
	void logIn(String mobile, String password) {
		// A null mobile stores nothing, so the app starts its login with no stored user.
		if (mobile != null) {
			SharedPreferencesUtil.write(app, "username", mobile);
			SharedPreferencesUtil.write(app, "pwd", password);
		}
		AppLauncher.startService(new Intent(app, ServerVideolock.class));
		AppLauncher.hostBroadcast(new Intent("action222").putExtra("name", 75));
	}

	void loggedIn() {
		logIn(MOBILE, PASSWORD);
		// Both device list queries answered and read: the app reads each chunk that arrives as one
		// message, so the tests send announcements while the link is quiet.
		assertTrue(AppLauncher.runUntil(() -> DataProtocol.GetDeviceid() != null
				&& server.count("device list") == 2, 5000));
		AppLauncher.runFor(200);
	}

	boolean serverSees(String text) {
		return AppLauncher.runUntil(() -> server.count(text) > 0, 5000);
	}

	/** The level the server printed for the first 50 talk-back frames. */
	int talkBackLevel() {
		// get throws when the server printed no such line, so callers wait with serverSees first.
		String line = server.printed().stream().filter(l -> l.startsWith("talk-back: 50 frames")).findFirst().get();
		// The level is the number after "level " to the end of the line, so a line ending "level
		// 4243" gives 4243.
		return Integer.parseInt(line.substring(line.indexOf("level ") + 6));
	}

	MainActivity call(String device) {
		server.command("call " + device);
		assertTrue(AppLauncher.runUntil(() -> AppLauncher.callScreen() != null, 5000));
		return AppLauncher.callScreen();
	}

	@Test
	public void logInFetchesDeviceListAndStartsService() {
		loggedIn();
		assertEquals("door1", DataProtocol.GetDeviceid());
		assertTrue(server.count("login " + MOBILE + " accepted") > 0);
		assertNotNull(AppLauncher.service(SmartRingService.class));
	}

	@Test
	public void heartbeatFollowsLoginThenTheServersInterval() {
		loggedIn();
		assertEquals(0, server.count("heartbeat from"));
		// Moves the paused main-looper clock 10 s on at once, so a heartbeat scheduled after login
		// runs without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(serverSees("heartbeat from " + MOBILE));
		long first = System.currentTimeMillis();
		assertTrue(AppLauncher.runUntil(() -> server.count("heartbeat from") >= 2, 5000));
		// The second heartbeat follows the server's interval in real time, with 100 ms of slack.
		assertTrue(System.currentTimeMillis() - first >= HEARTBEAT_MS - 100);
	}

	@Test
	public void incomingCallOpensRingingVibratingCallScreen() {
		loggedIn();
		MainActivity screen = call("door1");
		// The call screen's static receive address comes from the call: the server on loopback and
		// its media port.
		assertEquals("127.0.0.1", MainActivity.mCurrRevIP);
		assertEquals(server.getMediaPort(), MainActivity.mCurrRevPort);
		assertEquals("door1", screen.mDeviceid);
		SoundPool pool = ReflectionHelpers.getField(screen, "pool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dlj));
		Vibrator vibrator = (Vibrator) screen.getSystemService(Service.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Android's pattern alternates wait and buzz lengths in milliseconds, starting with a
		// wait.
		assertArrayEquals(new long[]{100, 400, 100, 400}, shadowOf(vibrator).getPattern());
		// The thumbnail comes from the server and replaces the loading image.
		ImageView thumbnail = screen.findViewById(R.id.call_img);
		assertTrue(serverSees("thumbnail served"));
		assertTrue(AppLauncher.runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& isThumbnailColour(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1)), 5000));
	}

	/** The thumbnail's teal (#00897B, loaded as RGB 565), not the grey loading image. */
	static boolean isThumbnailColour(int pixel) {
		// Tolerances allow for 565 rounding, which keeps 5 bits of red, 6 of green and 5 of blue.
		return Color.red(pixel) < 0x10 && Math.abs(Color.green(pixel) - 0x89) < 8 && Math.abs(Color.blue(pixel) - 0x7B) < 8;
	}

	@Test
	public void answerShowsVideoPlaysAudioAndSendsMicrophone() {
		// A 16-sample period at 8000 samples a second is a 500 Hz sine.
		AppLauncher.microphone(n -> (int) (6000 * Math.sin(2 * Math.PI * n / 16)));
		List<byte[]> played = new CopyOnWriteArrayList<>();
		// Records each buffer the app writes to an AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		loggedIn();
		MainActivity screen = call("door1");
		screen.findViewById(R.id.answer_photo).performClick();
		assertTrue(serverSees("call answered (CSeq 100)"));
		// Reaches through the player to the soft decoder's last decoded I420 picture.
		H264OpenglDecoder decoder = ((FFmpegSoftDecoder) screen.mPlayer.mDecoder).mDecoder;
		assertTrue(AppLauncher.runUntil(() -> Clip.showsClip(decoder.mYUV), 5000));
		// The server's 1 kHz tone, 8000 high: 8 samples a period, each frame starting a period.
		assertTrue(AppLauncher.runUntil(() -> !played.isEmpty(), 5000));
		short[] tone = ByteOpUtils.byteArray2ShortArray(played.get(0));
		// 160 samples are 20 ms at 8000 a second, which is 20 periods of the 8-sample tone.
		assertEquals(160, tone.length);
		for (int i = 0; i < tone.length; i++) {
			// Each sample must match within 300, which checks phase as well as level.
			assertEquals(8000 * Math.sin(2 * Math.PI * i / 8), tone[i], 300);
		}
		// The microphone's 500 Hz sine, 6000 high, has an RMS level of 4243.
		assertTrue(serverSees("talk-back: 50 frames"));
		assertEquals(4243, talkBackLevel(), 150);
		// 60 s after answering the call ends by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// idleFor only runs the looper; pump then tears down the finished screen, which clears
		// callScreen.
		AppLauncher.pump();
		assertTrue(screen.isFinishing());
		assertNull(AppLauncher.callScreen());
	}

	@Test
	public void hangUpReleasesMediaAndCloses() {
		AppLauncher.microphone(n -> 0);
		loggedIn();
		MainActivity screen = call("door1");
		screen.findViewById(R.id.answer_photo).performClick();
		TCPReceiver input = (TCPReceiver) screen.mPlayer.mInput;
		// The recorder comes up some time after answering, so the test waits for it before reading
		// the threads.
		assertTrue(AppLauncher.runUntil(() -> input.mAudioRecorder != null, 5000));
		// The input, decoding, playback and talk-back threads are kept so they can still be
		// checked after the player is dropped.
		List<Thread> threads = Arrays.asList(input.mInputThread, screen.mPlayer.mDecoder.mDecoderThread,
				input.mAudioPlayer.mPlayer, input.mAudioRecorder.mStartTalk);
		screen.onBackPressed();
		AppLauncher.pump();
		// Back during an answered call leaves the screen open and only shows a toast.
		assertFalse(screen.isFinishing());
		assertTrue(ShadowToast.showedToast("请挂机后再退出"));
		screen.findViewById(R.id.answer_handup_photo).performClick();
		// Hang-up finishes the screen and drops mPlayer at once; the media link and the threads
		// close later, hence the waits that follow.
		assertTrue(screen.isFinishing());
		assertNull(screen.mPlayer);
		assertTrue(serverSees("media link closed"));
		assertTrue(AppLauncher.runUntil(() -> threads.stream().noneMatch(Thread::isAlive), 5000));
	}

	@Test
	public void openDoorFromCallScreen() {
		loggedIn();
		MainActivity screen = call("door1");
		screen.findViewById(R.id.unlock_photo).performClick();
		assertTrue(serverSees("door door1 opened"));
		// The toast follows the server's reply, so it is waited for on its own.
		assertTrue(AppLauncher.runUntil(() -> ShadowToast.showedToast("开门成功"), 5000));
	}

	@Test
	public void rejectSends403AndCloses() {
		loggedIn();
		MainActivity screen = call("door1");
		screen.findViewById(R.id.reject_photo).performClick();
		// The server logs the rejection against the call's CSeq, 100, just as it logs an answer.
		assertTrue(serverSees("call rejected (CSeq 100)"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelledCallClosesRingingScreen() {
		loggedIn();
		MainActivity screen = call("door1");
		server.command("cancel door1");
		assertTrue(AppLauncher.runUntil(screen::isFinishing, 5000));
	}

	@Test
	public void kickoutClosesCommandLink() {
		loggedIn();
		server.command("kickout");
		assertTrue(serverSees("command link closed"));
		// The app drops its command client once the server has closed the link.
		assertNull(app.mCmdClient);
	}

	@Test
	public void hostOpensDoor() {
		loggedIn();
		// Name 76 with a deviceid extra is the same request the launcher's opendoor command sends.
		AppLauncher.hostBroadcast(new Intent("action222").putExtra("name", 76).putExtra("deviceid", "door1"));
		assertTrue(serverSees("door door1 opened"));
	}

	@Test
	public void networkChangeReconnectsAndLogsInAgain() {
		loggedIn();
		// A second start of SmartRingService is how the launcher's netchange command stands for a
		// network change; the app reconnects and logs in again, which gives two logins and two
		// opened links.
		AppLauncher.startService(new Intent(app, SmartRingService.class));
		assertTrue(AppLauncher.runUntil(() -> server.count("login " + MOBILE + " accepted") == 2, 5000));
		assertEquals(2, server.count("command link opened"));
	}

	@Test
	public void networkChangeWhileServerIsDownEndsItsWait() throws Exception {
		loggedIn();
		TCPClient before = app.mCmdClient;
		// Binding a free loopback port and closing it at once leaves a port with no listener, so
		// the app's reconnect is refused.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			app.mserverport = probe.getLocalPort();
		}
		app.sendBroadcast(new Intent("com.camera.smartring.net_change"));
		// Until the new link's connect has failed.
		assertTrue(AppLauncher.runUntil(() -> app.mCmdClient != null && app.mCmdClient != before
				&& app.mCmdClient.socketAddress != null && !app.mCmdClient.mIsRunning, 10000));
		// Back up: the next network change logs in once more, and only once.
		app.mserverport = server.getPort();
		app.sendBroadcast(new Intent("com.camera.smartring.net_change"));
		assertTrue(AppLauncher.runUntil(() -> server.count("login " + MOBILE + " accepted") == 2, 10000));
		AppLauncher.runFor(1000);
		// Another second later the count is still 2, so the recovery logged in only once.
		assertEquals(2, server.count("login " + MOBILE + " accepted"));
		String[] crashLogs = new File(Tools.getLogPath()).list();
		// list returns null when the log folder does not exist; either way no crash was logged
		// while connecting failed.
		assertTrue(crashLogs == null || crashLogs.length == 0);
	}

	@Test
	public void destroyedServiceTakesNoMoreRequests() {
		loggedIn();
		// Calling onDestroy directly keeps the instance in the launcher's map, so the test sees
		// whether the destroyed service still acts on a broadcast.
		AppLauncher.service(ServerVideolock.class).onDestroy();
		AppLauncher.hostBroadcast(new Intent("action222").putExtra("name", 76).putExtra("deviceid", "door1"));
		AppLauncher.runFor(1000);
		assertEquals(0, server.count("door door1 opened"));
	}

	@Test
	public void wrongPasswordGetsNoDeviceList() {
		logIn(MOBILE, "wrong");
		assertTrue(serverSees("login " + MOBILE + " refused"));
		// Half a second more, so a device list request that came late would still be counted.
		AppLauncher.runFor(500);
		assertEquals(0, server.count("device list"));
		assertNull(DataProtocol.GetDeviceid());
	}

	@Test
	public void noStoredUserSendsNoLogin() {
		logIn(null, null);
		assertTrue(serverSees("command link opened"));
		AppLauncher.runFor(1500);
		// Nothing counted for "login" in 1.5 s after the command link opened.
		assertEquals(0, server.count("login"));
	}

	@Test
	public void openForDeviceNotInListGetsNoToast() {
		loggedIn();
		call("door1");
		AppLauncher.hostBroadcast(new Intent("action222").putExtra("name", 76).putExtra("deviceid", "gate9"));
		// gate9 belongs to the other account, so the server refuses it; the door1 call screen is
		// open, but no success toast may appear.
		assertTrue(serverSees("open gate9 refused"));
		AppLauncher.runFor(300);
		assertFalse(ShadowToast.showedToast("开门成功"));
	}
}
