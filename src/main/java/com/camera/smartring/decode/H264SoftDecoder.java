/*
 * Runs native H.264 decoding into an RGB_565 bitmap and draws that bitmap scaled into the view's
 * destination rectangle. InitDecoder stores the base state, creates the bitmap at the given size
 * and initialises the native channel. decodeData then decodes each frame, and callBackJni paints
 * the current bitmap when mCanShow allows.
 */
package com.camera.smartring.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceView;

import com.camera.smartring.videodata.VideoViewEx;

public class H264SoftDecoder extends H264Decoder {
	public Rect mRect;
	public boolean mIsGetBmp = false;
	public boolean mIsGetting = false;
	public boolean mIsDecodeStop = false;

	public native int init(int defaultChannel);

	public native int decoder(byte[] buff, short len, Bitmap bit, int nChan);

	public native int decoderYUV(byte[] dat, byte[] frame, int length,
			int nChannel);

	public native void release(int defaultChannel);

	public native void InitRender(int nChannel, int mode);

	public native void SetVideoRect(int l, int t, int r, int b);

	public native void FillYUVData(byte[] y, byte[] u, byte[] v);

	public native void RenderFrame();

	public native int IsWaitting();

	public native void InitGL();

	public boolean mWHIsOk = true;

	public native void H264SoftDecoder();

	private byte[] LastIFrame;

	static {
		try {
			// Loads the ffmpeg library before the decoder library, once, when the class is first
			// used.
			System.loadLibrary("ffmpeg-armv7-neon");
			System.loadLibrary("decoder");
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void InitDecoder(Handler handler, int channelID,
			SurfaceView surfaceView, int W, int H) {
		System.gc();
		mWHIsOk = true;
		super.InitDecoder(handler, channelID, surfaceView, W, H);
		mRect = ((VideoViewEx) mSurfaceView).mDst;
		mDecodeBmp = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);

		init(channelID);
	}

	public void InitDecoder(int channelID) {
	}

	@Override
	public int decodeData(byte[] frameData, int length, long timestamp,
			boolean isIFrame) {
		int ret = 1;
		try {
			// The length is narrowed to short, so it must be at most 32767. After a successful
			// decode (ret 1), a native size that differs from the initial one, such as 1280x720
			// against 640x480, sets mIsDecodeStop, which skips this check from then on. Any
			// exception also yields 1.
			ret = decoder(frameData, (short) length, mDecodeBmp, mChannelID);
			if (ret == 1 && !mIsDecodeStop) {
				if (mWidth != GetVideoWidth(mChannelID)
						|| mHeight != GetVideoHeight(mChannelID)) {
					mIsDecodeStop = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = 1;
		}
		return ret;
	}

	public int decodeData(byte[] frameData, short length, Bitmap bit,
			int nChan) {
		int ret = 1;
		try {
			// Decodes into the caller's bitmap and channel instead of the stored ones. The result
			// is 1 when an exception occurs.
			ret = decoder(frameData, length, bit, nChan);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void releaseDecoder() {
		isRealStop = true;
		super.releaseDecoder();
	}

	public native int GetVideoWidth(int nChan);

	public native int GetVideoHeight(int nChan);
	

	public void callBackJni() {
		MyDraw();
	}

	protected void MyDraw() {

		if (mCanShow && mDecodeBmp != null && !mDecodeBmp.isRecycled()) {
			// lockCanvas returns null while the surface is unavailable, and the frame is then
			// skipped. The null source rectangle scales the whole bitmap into mRect.
			Canvas nCanvas = mSurfaceView.getHolder().lockCanvas();
			if (nCanvas != null) {
				nCanvas.drawBitmap(mDecodeBmp, null, mRect, null);
				mSurfaceView.getHolder().unlockCanvasAndPost(nCanvas);
			}
		}
	}

}
