/*
 * Drives the players, the receivers and talk-back under Robolectric on the frames from Clip, and
 * checks what reaches the decoders, queues and sockets. Each test starts the app and loads the
 * clip's frames. Recorded files are written into a TemporaryFolder from Clip.recorded, which puts
 * a 32-byte header before each frame. The soft-decoder tests look into the H264OpenglDecoder
 * inside FFmpegSoftDecoder and wait until its mYUV shows the clip. The Surface test registers a
 * ShadowMediaCodec decoder that records each input buffer. The remaining tests set fields of
 * TCPReceiver, ReadFile and UnPackBase directly to reach edge cases: partial data, read errors and
 * restarts.
 */
package com.camera.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.camera.smartring.decode.H264OpenglDecoder;
import com.camera.smartring.protocol.MediaHeader;
import com.camera.smartring.utils.ByteOpUtils;
import com.camera.smartring.utils.Tools;
import com.camera.smartring.videodata.VideoViewEx;
import com.zmodo.zsight.decode.G711;

import ParserStream.CommunicateStream;
import Player.PlayerBase;
import Player.PlayerFromFile;
import Player.PlayerFromUDP;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import decoder.FFmpegSoftDecoder;

import input.AudioRecorder;
import input.LiveStreamReceiver;
import input.ReadFile;
import input.TCPReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import launcher.AppLauncher;

import weltatro.UnPackBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/** The players and talk-back, on the clip the stand-in server streams. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerTest {
	/**
	 * Each recording goes into its own file, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SmartRingApplication app;
	/**
	 * The clip's frames with index 0 first; decoded and queued payloads are compared against
	 * these.
	 */
	List<byte[]> frames;

	@Before
	public void setUp() throws Exception {
		app = AppLauncher.startApp();
		frames = Clip.frames();
	}

	/**
	 * Codec settings passed to each player's Init: AVC at 640 by 480.
	 */
	static ContentValues videoParams() {
		ContentValues values = new ContentValues();
		values.put("mime_type", "video/avc");
		values.put("width", 640);
		values.put("height", 480);
		return values;
	}

	File recording(byte[] content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * The cast throws ClassCastException if the player picked a decoder other than
	 * FFmpegSoftDecoder, so this is only used with VideoViewEx targets.
	 */
	static H264OpenglDecoder softDecoder(PlayerBase player) {
		return ((FFmpegSoftDecoder) player.mDecoder).mDecoder;
	}

	/** A recorded file on a VideoViewEx: the soft decoder shows the recorded clip. */
	@Test
	public void fileOnVideoView() throws Exception {
		PlayerFromFile player = new PlayerFromFile(app);
		// The whole clip, from frame 0 to the end, is recorded into one file.
		player.Init(videoParams(), recording(Clip.recorded(frames, 0, frames.size())).getPath(), new VideoViewEx(app));
		player.start(false);
		assertTrue(AppLauncher.runUntil(() -> Clip.showsClip(softDecoder(player).mYUV), 5000));
		player.stop();
		player.Release();
	}

	/** A recorded file on a Surface: the hardware decoder is fed the recorded frames in order. */
	@Test
	public void fileOnSurface() throws Exception {
		List<byte[]> decoded = new CopyOnWriteArrayList<>();
		// Input and output buffers of 640 * 480 bytes each; the callback copies the remaining
		// bytes of each input buffer, so the order in which frames were fed can be checked.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480, 640 * 480, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			decoded.add(frame);
		}));
		PlayerFromFile player = new PlayerFromFile(app);
		player.Init(videoParams(), recording(Clip.recorded(frames, 0, frames.size())).getPath(),
				new Surface(new SurfaceTexture(0)));
		player.start(false);
		// Three frames are enough to show the order; the loop below compares however many arrived,
		// starting from the first.
		assertTrue(AppLauncher.runUntil(() -> decoded.size() >= 3, 5000));
		player.stop();
		player.Release();
		// Every frame in order: one taken while the codec had no free input buffer waits for one.
		for (int i = 0; i < decoded.size(); i++) {
			assertArrayEquals(frames.get(i), decoded.get(i));
		}
	}

	/** UDP: datagrams from the given address are shown, from another they are dropped. */
	@Test
	public void udpFromTheGivenAddressOnly() throws Exception {
		int port;
		// A free UDP port is found by binding a socket and closing it again; the player then
		// listens on that port.
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		PlayerFromUDP player = new PlayerFromUDP(app);
		// The address given here names the only sender whose datagrams are shown: 127.0.0.1.
		player.Init(videoParams(), "127.0.0.1:" + port, new VideoViewEx(app));
		player.start(false);
		sendClip("127.0.0.2", port);
		// If no clip is shown after 500 ms of running, the datagrams from the other address were
		// dropped.
		AppLauncher.runFor(500);
		assertFalse(Clip.showsClip(softDecoder(player).mYUV));
		sendClip("127.0.0.1", port);
		assertTrue(AppLauncher.runUntil(() -> Clip.showsClip(softDecoder(player).mYUV), 5000));
		player.stop();
		player.Release();
	}

	/**
	 * Sends every frame in datagrams of at most 1400 bytes, from the given local address to the
	 * loopback port. A 3000-byte frame goes out as 1400, 1400 and 200 bytes, and the 2 ms pause
	 * after each frame spaces the frames out.
	 */
	void sendClip(String from, int port) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			for (byte[] frame : frames) {
				for (int offset = 0; offset < frame.length; offset += 1400) {
					int length = Math.min(1400, frame.length - offset);
					socket.send(new DatagramPacket(frame, offset, length, InetAddress.getLoopbackAddress(), port));
				}
				Thread.sleep(2);
			}
		}
	}

	/** A live stream handed over from its P-frames on is queued from its first I-frame. */
	@Test
	public void liveStreamFromItsFirstIFrame() {
		LiveStreamReceiver receiver = new LiveStreamReceiver();
		receiver.start();
		// Frame 0 is skipped, so the stream opens on P-frames. The expected count, frames.size() -
		// 10, means frames 1 to 9 are dropped and queueing starts at frame 10.
		for (int i = 1; i < frames.size(); i++) {
			CommunicateStream.GetObj().PutStreamBuffer(Clip.recorded(frames, i, i + 1));
		}
		assertTrue(AppLauncher.runUntil(() -> receiver.getQueue().getCount() == frames.size() - 10, 5000));
		// The head of the queue must carry an I-frame header.
		assertEquals(MediaHeader.VideoIFrame, receiver.getQueue().mDataBuffers.peek().mHeader.mFrameType);
		PlayerBase player = new PlayerBase(app);
		// PlayerBase reads the receiver's queue directly, with no file or socket in between.
		player.Init(new VideoViewEx(app), receiver.getQueue());
		player.start();
		assertTrue(AppLauncher.runUntil(() -> Clip.showsClip(softDecoder(player).mYUV), 5000));
		receiver.stop();
		player.stop_new();
		player.Release();
	}

	/** Talk-back: the microphone reaches the server as G.711 frames. */
	@Test
	public void talkSendsMicrophoneAsG711() throws Exception {
		// The fake microphone gives a sine of amplitude 6000 with a 16-sample period; sample n is
		// 6000 sin(2 pi n / 16), so sample 4 is 6000.
		AppLauncher.microphone(n -> (int) (6000 * Math.sin(2 * Math.PI * n / 16)));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			// No start call follows, and the accept below waits up to 5000 ms, so the recorder is
			// expected to connect as it is built.
			AudioRecorder recorder = new AudioRecorder("127.0.0.1", server.getLocalPort());
			try (Socket link = server.accept()) {
				// One frame is 164 bytes: a 4-byte header and 160 one-byte samples, read whole
				// with readFully.
				byte[] frame = new byte[164];
				DataInputStream in = new DataInputStream(link.getInputStream());
				in.readFully(frame);
				// The third header byte is half the sample count: 80 for 160 samples.
				assertArrayEquals(new byte[]{0, 1, 80, 0}, Arrays.copyOf(frame, 4));
				byte[] pcm = new byte[320];
				// Decoding gives 160 16-bit samples, which is 320 bytes.
				assertEquals(320, G711.G711ToPCMMulti(frame, pcm, frame.length));
				short[] samples = ByteOpUtils.byteArray2ShortArray(pcm);
				for (int i = 0; i < samples.length; i++) {
					// The tolerance of 250 allows for A-law rounding: near 6000 the encoded levels
					// are 256 apart.
					assertEquals(6000 * Math.sin(2 * Math.PI * i / 16), samples[i], 250);
				}
				// Talk stopped and started again goes on sending.
				recorder.StopTalk();
				recorder.startTalk();
				link.setSoTimeout(5000);
				// After the restart, sixty more frames must arrive, each within the 5000 ms read
				// timeout.
				for (int i = 0; i < 60; i++) {
					in.readFully(frame);
				}
			} finally {
				// stop is in finally, so the recorder ends even when an assertion fails.
				recorder.stop();
			}
			// The UI thread stops talk-back too: an interrupt left on it would hang GLSurfaceView.
			assertFalse(Thread.interrupted());
		}
	}

	@Test
	public void bufferedMediaDataIsReadOnFromTheLink() throws Exception {
		byte[] two = Clip.recorded(frames, 0, 2);
		// first is the offset where the second frame's 32-byte header starts, since the first
		// frame is its header plus its payload.
		int first = 32 + frames.get(0).length;
		// Buffered data ending inside the second header, inside the first frame, and inside the first header.
		for (int buffered : new int[]{first + 10, first - 100, 20}) {
			TCPReceiver receiver = new TCPReceiver();
			ReflectionHelpers.<ByteArrayOutputStream>getField(receiver, "mOs").write(two, 0, buffered);
			// The stream resumes exactly where the buffered bytes stop, so together they hold the
			// two frames once.
			receiver.mReadStream = new ByteArrayInputStream(two, buffered, two.length - buffered);
			receiver.HandleRemainData();
			// When buffered is above first, the whole first frame is buffered and both frames must
			// come out; otherwise only the first is checked. For example, with first + 10
			// buffered, 10 bytes of the second header are in mOs and the other 22 come from the
			// stream.
			for (int i = 0; i < (buffered > first ? 2 : 1); i++) {
				// poll waits at most 1 s; a missing frame yields null, and reading mBuffer then
				// fails the test.
				assertArrayEquals(frames.get(i), receiver.getOutQueue().mDataBuffers.poll(1, TimeUnit.SECONDS).mBuffer);
			}
		}
	}

	@Test
	public void waitingForAnIFrameEndsOnAReadError() throws Exception {
		// The expected result when the buffer holds only the four tag bytes and both count
		// arguments are 4.
		assertEquals(-4, MediaHeader.FindIFrame(new byte[]{'0', '0', 'd', 'c'}, 4, 4));
		TCPReceiver receiver = new TCPReceiver();
		// These fields make waitIFame run as if its receiver were started, reading from a stream
		// whose every read throws.
		receiver.mIsRunning = true;
		receiver.mInputThread = new Thread();
		receiver.mReadStream = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("link broken");
			}
		};
		Thread waiting = new Thread(receiver::waitIFame);
		waiting.start();
		waiting.join(2000);
		// waitIFame must return on the IOException instead of looping; join bounds the wait at
		// 2000 ms.
		assertFalse(waiting.isAlive());
	}

	@Test
	public void unpackerStoppedDuringASlowPackEndsWithoutCrash() throws Exception {
		List<DataBuffer> packed = new CopyOnWriteArrayList<>();
		UnPackBase unpacker = new UnPackBase() {
			@Override
			public void onPack(DataBuffer aBuffer) {
				// The 800 ms spin keeps each worker inside onPack long enough for the next start
				// or Stop to happen during it.
				long end = System.currentTimeMillis() + 800;
				while (System.currentTimeMillis() < end) {
					Thread.onSpinWait();
				}
				packed.add(aBuffer);
			}
		};
		QueueBase in = new QueueBase();
		// Init, setInSourceQueue and start are called in this order, before any data is queued.
		unpacker.Init();
		unpacker.setInSourceQueue(in);
		unpacker.start();
		in.in(new DataBuffer());
		// The 100 ms pause lets the first worker take its buffer and enter onPack.
		Thread.sleep(100);
		Thread first = unpacker.mPackThread;
		// Started again, then stopped, each while a worker is still in onPack past the 500 ms wait.
		unpacker.start();
		in.in(new DataBuffer());
		Thread.sleep(100);
		Thread second = unpacker.mPackThread;
		// Stop comes while the second worker is still spinning; both workers must finish their
		// buffer and then end.
		unpacker.Stop();
		first.join(2000);
		second.join(2000);
		assertFalse(first.isAlive() || second.isAlive());
		// Both buffers were packed, so neither the restart nor Stop lost one.
		assertEquals(2, packed.size());
		// A missing or empty log folder means nothing was logged while the workers ended.
		String[] crashLogs = new File(Tools.getLogPath()).list();
		assertTrue(crashLogs == null || crashLogs.length == 0);
	}

	@Test
	public void fileEndingInsideAFrameStopsTheReader() throws Exception {
		// Two recorded frames with the last 10 bytes cut off, so the file ends inside the second
		// frame.
		byte[] twoFrames = Clip.recorded(frames, 0, 2);
		ReadFile reader = new ReadFile();
		reader.Init(recording(Arrays.copyOf(twoFrames, twoFrames.length - 10)).getPath());
		reader.start();
		// The reader must stop on its own, clearing both mIsRunning and mInputThread, after
		// queuing only the complete first frame.
		assertTrue(AppLauncher.runUntil(() -> !reader.mIsRunning && reader.mInputThread == null, 5000));
		assertEquals(1, reader.getOutQueue().getCount());
	}
}
