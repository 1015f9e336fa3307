/*
 * Shows decoded YUV video on an OpenGL ES 2.0 surface drawn by YUVRender, redrawn only when a
 * render is requested. The view is measured as a square as wide as the screen, and onLayout stores
 * its full bounds in mDst. A stream size set with SetVideoSize reaches the renderer, together with
 * mDst, only when SetRenderWH is called. That call runs the update on the GL thread.
 */
package com.camera.smartring.videodata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class VideoViewEx extends GLSurfaceView {
	public YUVRender mYUVRender;
	public int streamWidth = 640;
	public int streamHeight = 480;
	public Rect mDst;//显示的区域
	private SurfaceHolder mHolder;
	public int mScreenW;
	public int mScreenH;
	public int mVideoType = 6;
	private Handler mDecodeHandler;

	public static final int INITOKMSG = 10;

	public VideoViewEx(Context context) {
		super(context);
		Init();
	}

	public VideoViewEx(Context context,  AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	/**
	 * The measure specs are ignored: on a 1080-pixel-wide screen the view is always 1080 by 1080,
	 * whatever the parent allows.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// 计算视频显示区域：宽高都取屏幕宽度
		int ImageW = mScreenW;

		setMeasuredDimension(ImageW, ImageW);
	}

	@SuppressLint("NewApi")
	private void Init(){
		System.out.println("VideoViewEx--init");

		mScreenW = this.getResources().getDisplayMetrics().widthPixels;
		mScreenH = this.getResources().getDisplayMetrics().heightPixels;
		mHolder = getHolder();
		// The client version has to be set before setRenderer, because GLSurfaceView refuses it
		// once a renderer is set.
		setEGLContextClientVersion(2);
		mHolder.setFormat(PixelFormat.RGB_565);
		mYUVRender = new YUVRender(getContext());
		setRenderer(mYUVRender);
		// In this mode, frames are drawn only when requestRender is called.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		mDst = new Rect();

	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mDst.top = 0;
		mDst.left = 0;
		mDst.right = getWidth();
		mDst.bottom = getHeight();
	}

	public void SetVideoSize(int aVideoW,int aVideoH){
		streamWidth = aVideoW;
		streamHeight = aVideoH;

		if(mDecodeHandler!= null){
			mDecodeHandler.sendEmptyMessage(1);
		}
	}


	public void SetRenderWH() {
		if(mYUVRender!=null){
			// queueEvent runs the update on the GL thread, where the renderer's GL state lives.
			// streamWidth, streamHeight and mDst are read when the event runs, not when it is
			// queued.
			this.queueEvent(new Runnable(){
				@Override
				public void run() {
					if(mYUVRender !=null){
					mYUVRender.SetRenderWH(streamWidth,streamHeight,mDst);
					}
				}});
		}


	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {

		// Exceptions from the surface callbacks are printed and swallowed, so a surface error does
		// not crash the view.
		try {
			super.surfaceChanged(holder, format, w, h);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try{
			super.surfaceCreated(holder);
		}catch (Exception e){
			e.printStackTrace();
		}


	}


	@Override
	protected void onDetachedFromWindow() {
		try{
			super.onDetachedFromWindow();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
