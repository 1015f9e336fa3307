package com.camera.smartring;

import intercom.IntercomServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The clip the stand-in server streams, and what a picture of it shows. */
final class Clip {
	/** Luma of the clip's still colour bars on row 120: x, then its value, in every frame. */
	private static final int[][] BARS = {{200, 106}, {280, 41}, {360, 210}, {440, 145}, {600, 235}};

	static List<byte[]> frames() throws IOException {
		return IntercomServer.splitFrames(Files.readAllBytes(Paths.get("stubs/intercom/clip.h264")));
	}

	/** Frames from, to (exclusive) with their 32-byte headers, as recorded and streamed. */
	static byte[] recorded(List<byte[]> frames, int from, int to) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			byte[] frame = frames.get(i);
			out.write(IntercomServer.header(IntercomServer.isKeyFrame(frame) ? "00dc" : "01dc", frame.length, i, i * 100L), 0, 32);
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** Whether a 640x480 I420 picture shows the clip's colour bars. */
	static boolean showsClip(byte[] yuv) {
		if (yuv == null) {
			return false;
		}
		for (int[] bar : BARS) {
			if (Math.abs((yuv[120 * 640 + bar[0]] & 0xff) - bar[1]) > 6) {
				return false;
			}
		}
		return true;
	}
}
