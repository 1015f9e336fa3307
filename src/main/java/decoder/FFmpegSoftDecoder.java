/*
 * Feeds queued frame bytes into an H264OpenglDecoder that draws on a VideoViewEx. One of the
 * InitDecoder overloads must run before start; the worker thread inherited from DecoderBase then
 * calls OnRun for each frame. Stop halts the decoder before the base class stops the thread, and
 * Release frees it.
 */
package decoder;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.camera.smartring.decode.H264OpenglDecoder;
import com.camera.smartring.videodata.VideoViewEx;

import dataqueue.DataBuffer;

public class FFmpegSoftDecoder extends DecoderBase {
    //配置信息
    public H264OpenglDecoder mDecoder = new H264OpenglDecoder();
    public VideoViewEx mSurface;
    String nInFileName = Environment.getExternalStorageDirectory() + "/test/";
    public Handler mHandler;
    //初始解码器
    public void InitDecoder(ContentValues aValues, VideoViewEx aSurface) {

        // Handler(Callback) binds to the calling thread's Looper; the callback returns false, so
        // messages fall through to the Handler's default handling.
        mHandler = new Handler(new Handler.Callback() {//创建解码handler
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        // If the width or height key is missing, getAsInteger gives null, and unboxing that null
        // throws NullPointerException.
        int width = aValues.getAsInteger("width");
        int height = aValues.getAsInteger("height");
        //初始化解码器，回调接口，surface，宽，高
        mDecoder.InitDecoder(mHandler, 0, aSurface, width, height);
        mSurface = aSurface;

    }

    public void InitDecoder(VideoViewEx aSurface) {
        mDecoder.InitDecoder(aSurface);
        mSurface = aSurface;
    }

    @Override
    public void OnRun(DataBuffer aBuffer) {
        try {
            //解码操作一直在跑，所以，有包过来就行
            //H264解码器，包内容，包大小，时间戳，是否丢帧
            mDecoder.decodeData(aBuffer.mBuffer, aBuffer.mBufferLen, 0L, false);
            if (aBuffer != null) {
                aBuffer.Release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Stop() {
        mIsRunning = false;

        try {

            if (mDecoder != null) {
                mDecoder.stopDecoder();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.Stop();
    }

    @Override
    public void Release() {

        // The decoder is freed and nulled first, so the Stop reached through super.Release skips
        // stopDecoder.
        if (mDecoder != null) {
            mDecoder.releaseDecoder();
            mDecoder = null;
        }
        super.Release();
    }

}
