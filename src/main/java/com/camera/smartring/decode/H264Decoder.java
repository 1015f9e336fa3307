/*
 * Base decoder state: a Handler, channel, target view, frame size, stop flags and playback
 * position, all set through InitDecoder. decodeData here returns 0 without decoding, and
 * subclasses override it. The size getters and IsHD report the stored width and height, and
 * releaseDecoder frees the frame bitmap.
 */
package com.camera.smartring.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceView;

public class H264Decoder {

	public Handler mHandler;
	public int mChannelID = 0;
	public boolean mCanShow = false;
	public boolean mIsStop = false;
	public Bitmap mDecodeBmp;
	public SurfaceView mSurfaceView;
	public int mWidth;
	public int mHeight;

	public int mCurrPlayTime = 0;
	public int mCurrPercent = 0;

	public boolean isRealStop = false;

	public void InitDecoder(Handler handler, int channelID,
			SurfaceView surfaceView, int W, int H) {
		mHandler = handler;
		mChannelID = channelID;
		mSurfaceView = surfaceView;
		mWidth = W;
		mHeight = H;
		isRealStop = false;
	}

	public int decodeData(byte[] frameData, int length, long timestamp,
			boolean isIFrame) {
		return 0;
	}

	/**
	 * Assumes a four-byte start code before the first NAL unit and treats NAL type 7 (sequence
	 * parameter set) as a key frame; the array needs at least five bytes.
	 */
	public boolean isIFrame(byte[] frameData) {
		if ((frameData[4] & 0x1f) == 0x07)
			return true;
		else
			return false;
	}

	public int GetVideoHeight() {
		return mHeight;
	}

	public boolean IsHD() {
		// Only the height decides, so 1280x720 gives true and 640x480 false.
		return GetVideoHeight() >= 720;
	}

	public int GetVideoWidth() {
		return mWidth;
	}

	public String GetVideoSize() {
		return "";
	}

	public Bitmap getCurrDecodeBmp() {
		return mDecodeBmp;
	}

	public void releaseDecoder() {
		if(mDecodeBmp != null){
			// The lock keeps recycling from overlapping any block synchronized on the same bitmap.
			// Clearing the field makes getCurrDecodeBmp return null afterwards.
			synchronized (mDecodeBmp) {
				if (!mDecodeBmp.isRecycled()){
					mDecodeBmp.recycle();
				}
				mDecodeBmp = null;
			}
		}
	}

	public void SetPlayTime(int playTime, int percent) {
		mCurrPlayTime = playTime;
		mCurrPercent = percent;
	}

	public void stopDecoder() {
		mIsStop = true;
	}

	public void clear() {
		if (mHandler != null) {
			// drop any pending message with what == 11
			if (mHandler.hasMessages(11)) {
				mHandler.removeMessages(11);
			}
		}
	}

	public void PlayOver() {
	}
}
