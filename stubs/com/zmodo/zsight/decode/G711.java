/*
 * Stand-in for the vendor's G.711 codec library: a working G.711 A-law codec. A frame is a 4-byte
 * header 00 01 n/2 00 followed by n A-law bytes, one per 16-bit little-endian sample.
 */
package com.zmodo.zsight.decode;

public class G711 {
	private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

	/**
	 * Encodes n samples of pcm (16-bit little-endian) into out as one frame; returns its length.
	 */
	public static int PCMToG711(byte[] pcm, byte[] out, int n) {
		out[0] = 0;
		out[1] = 1;
		out[2] = (byte) (n / 2);
		out[3] = 0;
		for (int i = 0; i < n; i++) {
			short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			out[4 + i] = linearToAlaw(sample);
		}
		return n + 4;
	}

	/**
	 * Decodes the frames found in the first len bytes of in into out as 16-bit little-endian
	 * samples; returns the number of bytes written.
	 */
	public static int G711ToPCMMulti(byte[] in, byte[] out, int len) {
		int read = 0;
		int written = 0;
		while (read + 4 <= len && in[read] == 0 && in[read + 1] == 1) {
			int n = (in[read + 2] & 0xff) * 2;
			if (read + 4 + n > len || written + 2 * n > out.length) {
				break;
			}
			for (int i = 0; i < n; i++) {
				short sample = alawToLinear(in[read + 4 + i]);
				out[written++] = (byte) sample;
				out[written++] = (byte) (sample >> 8);
			}
			read += 4 + n;
		}
		return written;
	}

	static byte linearToAlaw(short pcm) {
		int value = pcm >> 3;
		int mask;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			value = -value - 1;
		}
		int segment = 0;
		while (segment < 8 && value > SEGMENT_END[segment]) {
			segment++;
		}
		if (segment >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int alaw = segment << 4;
		alaw |= segment < 2 ? (value >> 1) & 0x0F : (value >> segment) & 0x0F;
		return (byte) (alaw ^ mask);
	}

	static short alawToLinear(byte alaw) {
		int value = (alaw & 0xff) ^ 0x55;
		int t = (value & 0x0F) << 4;
		int segment = (value & 0x70) >> 4;
		if (segment == 0) {
			t += 8;
		} else {
			t += 0x108;
			t <<= segment - 1;
		}
		return (short) ((value & 0x80) != 0 ? t : -t);
	}
}
