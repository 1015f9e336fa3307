/*
 * Stand-in for the native mobile echo canceller (a JNI library not available here). It keeps the
 * members AudioPlayer and AudioRecorder call and hands the near-end samples through unchanged.
 */
package audioAEC;

public class MobileAEC {

	public static final class SamplingFrequency {
		public SamplingFrequency(long frequency) {
		}
	}

	public enum AggressiveMode {
		MOST_AGGRESSIVE
	}

	public MobileAEC(SamplingFrequency frequency) {
	}

	public MobileAEC setAecmMode(AggressiveMode mode) {
		return this;
	}

	public MobileAEC prepare() {
		return this;
	}

	/**
	 * Takes the far-end (played) samples; the stand-in cancels nothing, so it keeps none.
	 */
	public void farendBuffer(short[] farend, int length) {
	}

	/**
	 * Copies nrOfSamples near-end samples to out unchanged.
	 */
	public void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out,
			short nrOfSamples, short msInSndCardBuf) {
		System.arraycopy(nearendNoisy, 0, out, 0, nrOfSamples);
	}
}
