/*
 * Plays a stream of G.711 packets through an 8 kHz mono 16-bit AudioTrack. The constructor opens
 * the track and starts one thread. That thread takes DataBuffers from mBufferWrap, decodes each
 * one into mCache and writes the PCM to the track. When an echo canceller is published in
 * AecHander, the thread also passes the same samples to it as the far-end reference. AddDataPacket
 * fills the queue, and stop() waits for the thread to end before it releases the track.
 */
package input;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import audioAEC.MobileAEC;

import com.zmodo.zsight.decode.G711;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlayer {

    public static final int STOP = 0;
    public static final int RUNNING = 1;
    public static final int PAUSE = 2;
    public static final int MAXCOUNT = 100;

    public static boolean isSpeek  = false;

    public static MobileAEC AecHander = null;//aec句柄

    public int mStatus = PAUSE;

    /**
     * Static, so every instance shares it. AddDataPacket overwrites it with each incoming buffer
     * length, and the player thread decodes that many bytes.
     */
    public static int PacketLen = 164;

    private int frequency = 8000;

    public int mFrameLen = 320;

    public int COUNT = 1;

    /**
     * Sizes are fixed from PacketLen when the instance is built. With 164 and COUNT 1 this gives
     * 164 G.711 bytes and (164-4)*2 = 320 PCM bytes.
     */
    public int MAXG711UFFER = PacketLen*COUNT;

    public int MAXPCMUFFER = (PacketLen-4)*2*COUNT;

    /**
     * 320 bytes hold exactly the 160 16-bit samples that are copied to the echo canceller below.
     */
    byte[] mCache = new byte[MAXPCMUFFER];

    private AudioTrack mAudioTrack;

    public QueueBase mBufferWrap;

    public Thread mPlayer;

    public AudioPlayer() {
        mBufferWrap = new QueueBase();
        mStatus = PAUSE;
        frequency = 8000;
        mFrameLen = 164;
        createAudioParam();
        mPlayer = new Thread("play sound" ){
            @Override
            public void run() {
                mStatus = RUNNING;
                try {
                    while(true) {
                        DataBuffer nBuffer = mBufferWrap.out();
                        if(nBuffer != null) {
                            byte[] nbytes = nBuffer.mBuffer;
                            if(nbytes != null){
                                int len =  G711.G711ToPCMMulti(nbytes, mCache, PacketLen);
                                if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                    mAudioTrack.write(mCache, 0, len);
                                    if(AecHander != null){
                                        Log.e("=======audio","AecHander farendBuffer.............");
                                        // The first 160 little-endian samples of the decoded frame
                                        // go to the canceller, so the recorder can subtract this
                                        // playback from the microphone signal.
                                        short[] aecTmpIn = new short[160];
                                        ByteBuffer.wrap(mCache).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecTmpIn);
                                        AecHander.farendBuffer(aecTmpIn,160);
                                    }
                                }
                                if (nBuffer != null)
                                    nBuffer.Release();
                            }
                        }
                        if(mStatus == STOP)
                            break;
                        if(Thread.currentThread().isInterrupted())
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // The queue and cache are torn down only on STOP. Clearing mPlayer is the
                    // signal that stop() polls for.
                    if(mStatus == STOP){
                        if (mBufferWrap != null) {
                            mBufferWrap.Stop();
                            mBufferWrap.release();
                            mBufferWrap = null;
                        }
                        mPlayer = null;
                        mCache = null;
                    }
                }
            }
        };
        mPlayer.start();
    }
    public void stop(){
        mStatus = STOP;
        if(mPlayer != null)
            mPlayer.interrupt();
        // Polls for at most 2000 ms until the thread's finally clears mPlayer, so the track is
        // normally released after the last write.
        long nLastTime = System.currentTimeMillis();
        while(true) {
            long nCurrentTime = System.currentTimeMillis();
            if ((nCurrentTime - nLastTime) > 2000)
                break;
            if(mPlayer == null)
                break;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
    /**
     * Uses the platform minimum buffer size for 8000 Hz mono PCM16. On failure mAudioTrack may be
     * null or uninitialised, and the player thread checks for both before writing.
     */
    private void createAudioParam() {
        try {
            int maxjitter = AudioTrack.getMinBufferSize(frequency,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxjitter, AudioTrack.MODE_STREAM);
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                mAudioTrack.play();
            isSpeek = false;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void AddDataPacket(DataBuffer aBuffer){
        if(mStatus != STOP){
            // Packets are ignored once stopped. Otherwise the incoming length becomes the decode
            // length for all players.
            PacketLen = aBuffer.mBufferLen;
            if(aBuffer != null && aBuffer.mBuffer != null)
                mBufferWrap.in(aBuffer);
        }
    }
}
