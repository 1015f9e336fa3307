/*
 * Decodes H.264 frames through native code into a YUV buffer of 1.5 bytes per pixel and hands each
 * frame to the view's YUV renderer rather than to a bitmap. InitDecoder must run first. It
 * initialises the native channel, sizes the buffer, and takes the renderer and destination
 * rectangle from the view, which must be both a GLSurfaceView and a VideoViewEx. decodeData then
 * passes each decoded frame to UpdateScreen until a stop flag is set.
 */
package com.camera.smartring.decode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.camera.smartring.videodata.VideoViewEx;
import com.camera.smartring.videodata.YUVRender;

public class H264OpenglDecoder extends H264SoftDecoder {

	public GLSurfaceView mGLSurfaceView;
	public byte[] mYUV;
	public YUVRender mYUVRender;
	public boolean mIsGetBmp = false;
	public boolean mIsGetting = false;
	public boolean mIsDecodeStop = false;

	@Override
	public void InitDecoder(Handler handler, int channelID,
			SurfaceView surfaceView, int W, int H) {
		System.gc();
		isRealStop = false;
		init(channelID);

		mIsStop = false;
		mHandler = handler;
		mChannelID = channelID;
		mSurfaceView = surfaceView;
		mWidth = W;
		mHeight = H;
		// At 1.5 bytes per pixel, 640x480 needs 307200 * 3 / 2 = 460800 bytes.
		int newlength = W * H;
		mYUV = new byte[newlength * 3 >> 1];
		mGLSurfaceView = (GLSurfaceView) surfaceView;
		((VideoViewEx) mSurfaceView).SetRenderWH();
		mYUVRender = ((VideoViewEx) mSurfaceView).mYUVRender;
		mRect = ((VideoViewEx) mSurfaceView).mDst;
	}

	public void InitDecoder(SurfaceView surfaceView) {
		System.gc();
		isRealStop = false;
		init(0);

		mIsStop = false;
		mChannelID = 0;
		mSurfaceView = surfaceView;
		mWidth = 640;
		mHeight = 480;
		// The width is rounded up to a multiple of 16 before sizing; 640 stays 640, so the buffer
		// is 640 * 480 * 3 / 2 = 460800 bytes.
		int newlength = (((mWidth + 0xf) & ~0xf) * mHeight);
		mYUV = new byte[newlength * 3 >> 1];
		mGLSurfaceView = (GLSurfaceView) surfaceView;
		((VideoViewEx) mSurfaceView).SetRenderWH();
		mYUVRender = ((VideoViewEx) mSurfaceView).mYUVRender;
		mRect = ((VideoViewEx) mSurfaceView).mDst;
	}

	@Override
	public Bitmap getCurrDecodeBmp() {
		Bitmap nBitmap = null;
		if (!mIsStop) {
			mDecodeBmp = null;
			mIsGetting = false;
			mIsGetBmp = true;
			long nTime = System.currentTimeMillis();
			// Yields in a busy loop until a bitmap is stored or mIsGetBmp is cleared; after 3000
			// ms the flag drops and the method returns null.
			do {
				Thread.yield();
				if (System.currentTimeMillis() - nTime > 3000) {
					mIsGetBmp = false;
				}
			} while (mDecodeBmp == null && mIsGetBmp);
			mIsGetBmp = false;
			nBitmap = mDecodeBmp;
		}
		return nBitmap;
	}

	public void UpdateScreen(byte[] yuv) {
		try {
			// A frame that arrives while the renderer is waiting is dropped, not queued.
			if (mYUVRender.IsWaitting()) {
				return;
			}

			mYUVRender.setYUVData(yuv);
			mGLSurfaceView.requestRender();
			callBackJni();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int decodeData(byte[] frameData, int length, long timestamp,
			boolean isIFrame) {
		int nBufferYUV = 1;
		try {
			if (mIsDecodeStop == true)
				return 1;
			if (mIsStop) {
				return 1;
			}

			nBufferYUV = decoderYUV(frameData, mYUV, length, mChannelID);
			// Checked again so that a stop set during the native decode prevents drawing.
			if (mIsStop) {
				return 1;
			}

			if (nBufferYUV > 0 && !mIsDecodeStop){
				UpdateScreen(mYUV);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	@Override
	public void releaseDecoder() {
		super.releaseDecoder();
		mYUV = null;
		isRealStop = true;
	}

	@Override
	public void stopDecoder() {
		// Sets only isRealStop; mIsStop, which decodeData checks, is left unchanged.
		isRealStop = true;
		Log.e("devuser", "==================stopDecoder=====================");
	}
}
