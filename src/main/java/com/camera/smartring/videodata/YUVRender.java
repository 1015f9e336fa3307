/*
 * Draws I420 video frames through OpenGL ES 2. SetRenderWH sizes three plane buffers and the
 * destination rectangle. On the caller's thread, setYUVData copies a frame into those buffers and
 * raises mWaitting. On the GL thread, onDrawFrame uploads the planes as three luminance textures
 * when a frame waits, then draws a quad whose fragment shader turns YUV into RGB. SetRenderWH,
 * setYUVData and onDrawFrame all lock this object, so a frame is never uploaded half-copied.
 * SetRenderWH must run first, since setYUVData drops frames while the buffers are null.
 */
package com.camera.smartring.videodata;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 renderer for I420 frames: Y, U and V go up as three luminance textures and a shader
 * turns them into RGB inside the destination rectangle.
 */
public class YUVRender implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";
	/**
	 * Each plane is read from the red channel of a luminance texture, and U and V are centred by
	 * subtracting 0.5 before the full-range BT.601 mix; for example y 0.5 with u and v at 0.5
	 * gives grey (0.5, 0.5, 0.5).
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D yTexture;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform sampler2D vTexture;\n" +
			"void main() {\n" +
			"  float y = texture2D(yTexture, vTexCoord).r;\n" +
			"  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
			"  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
			"}\n";
	/**
	 * The four corners of clip space in triangle-strip order: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	/**
	 * Pairs with VERTICES but with t flipped, t 1 at the bottom, because the first uploaded row is
	 * the frame's top row and GL puts texture row 0 at t 0.
	 */
	private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	private final FloatBuffer mVertices = floatBuffer(VERTICES);
	private final FloatBuffer mTextureCoords = floatBuffer(TEXTURE_COORDS);
	private final int[] mTextures = new int[3];
	private final Rect mDst = new Rect();
	private int mProgram;
	private int mSurfaceHeight;
	private int mWidth;
	private int mHeight;
	private ByteBuffer mY, mU, mV;
	/**
	 * True once the textures hold a frame, which every later draw repeats until a new one is
	 * uploaded.
	 */
	private boolean mHasFrame = false;
	/**
	 * Set when a new frame sits in the buffers but is not uploaded yet; volatile lets IsWaitting
	 * read it without the lock.
	 */
	private volatile boolean mWaitting = false;

	public YUVRender(Context context) {
	}

	/**
	 * Sets the frame size and the area of the surface the frame is drawn into.
	 */
	public synchronized void SetRenderWH(int w, int h, Rect dst) {
		mWidth = w;
		mHeight = h;
		mDst.set(dst);
		// I420 sizes: a full Y plane and U, V planes at half width and half height, so 640x480
		// gives 307200 bytes and then 76800 bytes each.
		mY = ByteBuffer.allocateDirect(w * h);
		mU = ByteBuffer.allocateDirect(w * h / 4);
		mV = ByteBuffer.allocateDirect(w * h / 4);
		// Old textures no longer match the new size, so nothing is drawn until a frame of the new
		// size is uploaded.
		mHasFrame = false;
		mWaitting = false;
	}

	/**
	 * Takes a copy of one w*h*3/2 I420 frame, to be drawn by the next onDrawFrame.
	 */
	public synchronized void setYUVData(byte[] yuv) {
		if (mY == null) {
			return;
		}
		// yuv must hold at least w*h*3/2 bytes laid out Y, then U, then V; for 640x480, U starts
		// at 307200 and V at 384000.
		int ySize = mWidth * mHeight;
		mY.clear();
		// flip sets the limit to the bytes just written and the position back to 0, where
		// glTexImage2D starts reading.
		mY.put(yuv, 0, ySize).flip();
		mU.clear();
		mU.put(yuv, ySize, ySize / 4).flip();
		mV.clear();
		mV.put(yuv, ySize + ySize / 4, ySize / 4).flip();
		mWaitting = true;
	}

	/**
	 * True while a frame handed over has not been drawn yet.
	 */
	public boolean IsWaitting() {
		return mWaitting;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		// Textures 0, 1 and 2 hold Y, U and V; upload and bindTexture index mTextures the same
		// way.
		GLES20.glGenTextures(3, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Chroma rows are w/2 bytes, which need not be a multiple of the default 4-byte alignment;
		// alignment 1 makes GL read the rows tightly packed.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		mHasFrame = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Only the height is kept, for the viewport in onDrawFrame.
		mSurfaceHeight = height;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Uploads only when setYUVData left a new frame; otherwise the textures from the last
		// upload are drawn again.
		if (mWaitting) {
			upload(0, mY, mWidth, mHeight);
			upload(1, mU, mWidth / 2, mHeight / 2);
			upload(2, mV, mWidth / 2, mHeight / 2);
			mHasFrame = true;
		}
		if (mHasFrame) {
			// GL counts rows from the bottom of the surface, the Rect from the top.
			GLES20.glViewport(mDst.left, mSurfaceHeight - mDst.bottom, mDst.width(), mDst.height());
			GLES20.glUseProgram(mProgram);
			bindTexture(0, "yTexture");
			bindTexture(1, "uTexture");
			bindTexture(2, "vTexture");
			int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
			int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
			GLES20.glEnableVertexAttribArray(position);
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
			GLES20.glEnableVertexAttribArray(textureCoord);
			GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, mTextureCoords);
			// Four vertices as a strip make the two triangles that cover the viewport.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(position);
			GLES20.glDisableVertexAttribArray(textureCoord);
		}
		// Cleared on every draw, uploaded or not, so IsWaitting turns false once the GL thread has
		// drawn.
		mWaitting = false;
	}

	private void upload(int index, ByteBuffer plane, int w, int h) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
		// Each upload reallocates the texture at the plane's own size, halved for U and V.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
	}

	private void bindTexture(int index, String uniform) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
		// Points the sampler uniform at texture unit index, so yTexture reads unit 0, uTexture
		// unit 1 and vTexture unit 2.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, uniform), index);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// A direct buffer in native byte order, 4 bytes a float, so GL can read the values.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end; it is reset to 0 so GL reads from the first value.
		buffer.put(values).position(0);
		return buffer;
	}
}
