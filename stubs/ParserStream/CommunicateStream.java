/*
 * Stand-in for the native stream bridge through which the native side hands a live stream to
 * Java. The native side (or a test) hands frames in with PutStreamBuffer; each frame is its
 * 32-byte frame header followed by its payload.
 */
package ParserStream;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommunicateStream {
	private static final CommunicateStream sObj = new CommunicateStream();
	private final LinkedBlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<byte[]>();
	private volatile int mPlayOffset = -1;

	public static CommunicateStream GetObj() {
		return sObj;
	}

	/**
	 * Hands one frame (header and payload) over to the Java side.
	 */
	public void PutStreamBuffer(byte[] frame) {
		mFrames.add(frame);
		mPlayOffset = Math.max(mPlayOffset, 0) + frame.length;
	}

	/**
	 * The next frame handed over, or null when none comes within 100 ms.
	 */
	public byte[] GetStreamBuffer() {
		try {
			return mFrames.poll(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Bytes handed over so far, or -1 while nothing has been handed over.
	 */
	public int GetPlayOffset() {
		return mPlayOffset;
	}
}
