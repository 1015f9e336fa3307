/*
 * Captures 8 kHz mono microphone audio in 160-sample frames and encodes each frame to G.711. A
 * TCPClient then sends the packets in bursts. One thread runs record(), reading full frames,
 * optionally passing them through a MobileAEC echo canceller and queueing the encoded packets in
 * mBufferWrap. A second thread runs sendPacket(), which drains that queue to the client. mStatus
 * and isRecord are shared between the threads: StopTalk/startTalk pause and resume capture, while
 * stop() or Release() end both threads and free the recorder. The echo canceller is shared with
 * AudioPlayer through its static AecHander field, so playback supplies the far-end reference.
 */
package input;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import audioAEC.MobileAEC;

import com.camera.smartring.utils.ByteOpUtils;
import com.zmodo.zsight.decode.G711;

import dataqueue.DataBuffer;
import dataqueue.QueueBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nettrans.TCPClient;

public class AudioRecorder {
    private AudioRecord mAudioRecord;

    /**
     * Only the TCPClient constructor creates it, so recorders built from an address send frames
     * without echo cancellation.
     */
    private MobileAEC mMobileAec = null;

    public static final int STOP = 0;
    public static final int RUNNING = 1;
    public static final int PAUSE = 2;

    public int mStatus = PAUSE;

    private int frequency = 8000;                        //音频频率

    private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;  //单声道

    private int audioEncoding =  AudioFormat.ENCODING_PCM_16BIT;

    private int bufferSize;

    /**
     * 160 samples at 8000 Hz is 20 ms of audio. That is 320 PCM bytes per frame and a 164-byte
     * packet after encoding.
     */
    public int mFrameLen = 160;

    private static final int PACKET_COUNT = 1;

    private boolean isRecord = false;

    public String mServerIp = "";
    public int mServerPort = 0;
    public TCPClient mClient;
    public QueueBase mBufferWrap;
    public Thread mStartTalk;

    private Thread mSendThread;

    /**
     * The connection is opened inside the send thread, just before sendPacket, so the constructor
     * does not block on the network.
     */
    public AudioRecorder(String aServerIp,int aServerPort){
        mStatus = RUNNING;
        isRecord = true;
        // Marks the app as talking; createAudioParam in AudioPlayer resets this to false.
        AudioPlayer.isSpeek = true;
        mClient = new TCPClient();
        mServerIp = aServerIp;
        mServerPort = aServerPort;
        mBufferWrap = new QueueBase();
        mStartTalk = new Thread("record"){
            @Override
            public void run() {
                try {
                    record();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        mSendThread  = new Thread("send sound"){
            @Override
            public void run() {
                try {
                    mClient.connect(mServerIp, mServerPort);
                    sendPacket();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        frequency = 8000;
        createAudioRecord();
        if(mSendThread != null){
            mSendThread.start();
        }
        if(mStartTalk != null){
            mStartTalk.start();
        }
    }

    /**
     * Uses the given client as it is, with no connect call, and also sets up the echo canceller.
     */
    public AudioRecorder(TCPClient aClient){
        mStatus = RUNNING;
        isRecord = true;
        AudioPlayer.isSpeek = true;
        mClient = aClient;
        mBufferWrap = new QueueBase();
        mStartTalk = new Thread("record"){
            @Override
            public void run() {
                try {
                    record();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        mSendThread  = new Thread("send sound"){
            @Override
            public void run() {
                try {
                    sendPacket();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        frequency = 8000;
        createAudioRecord();
        if(mSendThread != null){
            mSendThread.start();
        }
        if(mStartTalk != null){
            mStartTalk.start();
        }

        // Both threads are already running when this is assigned, so frames recorded before it
        // exists are encoded without cancellation. Publishing it in AudioPlayer.AecHander lets the
        // player feed it far-end samples.
        if(mMobileAec == null){
            mMobileAec = new MobileAEC(new MobileAEC.SamplingFrequency(8000L));
            AudioPlayer.AecHander = mMobileAec;
            mMobileAec.setAecmMode(MobileAEC.AggressiveMode.MOST_AGGRESSIVE).prepare();
        }
    }

    @SuppressLint("NewApi")
    private void createAudioRecord() {
        try {
            bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A record is only built if none exists. An uninitialised one is dropped to null,
            // which makes record() exit on its first check.
            if (mAudioRecord == null)
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequency, channelConfiguration, audioEncoding,
                        bufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("AudioRecorder", "AudioRecord Init Failed ");
                mAudioRecord = null;
            }else
                mAudioRecord.startRecording();
            Log.e("AudioRecorder", "audioRecord iniialized");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Interrupts both threads without waiting for them, unlike stop(), which joins each thread for
     * up to 2 s before freeing the queue and recorder.
     */
    public void Release(){
        mStatus = STOP;
        if(mSendThread != null) {
            mSendThread.interrupt();
            mSendThread = null;
        }
        if(mStartTalk != null) {
            mStartTalk.interrupt();
            mStartTalk = null;
        }
        if (mBufferWrap != null) {
            mBufferWrap.release();
            mBufferWrap = null;
        }
        if (mAudioRecord != null) {
            synchronized (mAudioRecord) {
                mAudioRecord.release();
            }
        }
        // Clearing the shared handle stops AudioPlayer from feeding far-end samples to this
        // canceller.
        if(AudioPlayer.AecHander != null){
            AudioPlayer.AecHander = null;
        }
    }

    /**
     * The recording thread is ended first, so no new packets are queued while the sender finishes.
     */
    public void stop(){

        mStatus = STOP;

        if(mStartTalk != null) {
            mStartTalk.interrupt();
            try {
                mStartTalk.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mStartTalk = null;
        }
        if(mSendThread != null) {
            mSendThread.interrupt();
            try {
                mSendThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSendThread = null;
        }
        if (mBufferWrap != null) {
            mBufferWrap.release();
            mBufferWrap = null;
        }
        if (mAudioRecord != null) {
            synchronized (mAudioRecord) {
                mAudioRecord.release();
            }
        }
        if(AudioPlayer.AecHander != null){
            AudioPlayer.AecHander = null;
        }
    }

    /**
     * mStatus PAUSE does not end sendPacket, which only exits on STOP. It keeps sending whatever
     * is already queued.
     */
    public void StopTalk(){
        try {
            // Paused, not released: the threads wait and startTalk records again.
            mStatus = PAUSE;
            if (mAudioRecord != null) {
                mAudioRecord.stop();
            }
            isRecord = false;
            AudioPlayer.isSpeek = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restarts capture on the existing AudioRecord. record() leaves its 20 ms sleep loop once
     * isRecord is true.
     */
    public void startTalk(){

        if(mAudioRecord != null)
            mAudioRecord.startRecording();
        mStatus = RUNNING;
        isRecord = true;
        AudioPlayer.isSpeek = true;
    }

    /**
     * Runs on the record thread until STOP, an interrupt, or an unusable AudioRecord. Each pass
     * produces at most one queued G.711 packet.
     */
    public void record() {
        short[] aecTmpmix = null;
        int readsize = 0;
        int nAdd;
        int nLen = mFrameLen * 2;
        short[] aecTmpOut = new short[mFrameLen];
        byte[] buf =  new byte[nLen];
        try{
            while(true) {
                if(mStatus == STOP)
                    break;
                if(Thread.currentThread().isInterrupted())
                    break;
                if(mAudioRecord == null || (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)){
                    Log.e("AudioRecorder","AudioRecorder=========== Error Error Error");
                    break;
                }
                if(!isRecord) {
                    Thread.sleep(20);
                    continue;
                }
                nAdd = 0;readsize=0;
                // AudioRecord may return fewer bytes than asked, so reads continue at offset
                // readsize until 320 bytes are filled. A zero or negative return, or a pause, ends
                // the attempt early.
                while(readsize < nLen && isRecord){
                    nAdd = mAudioRecord.read(buf, readsize, nLen - readsize);
                    if(nAdd <= 0){
                        Log.e("AudioRecorder","ret="+nAdd+" mAudioRecord.getState()="+mAudioRecord.getState());
                        break;
                    }
                    else
                        readsize += nAdd;
                }
                // A partial frame, for example 200 of 320 bytes, is dropped rather than encoded.
                if (readsize !=  nLen) {
                    Log.e("AudioRecorder","data erro====================");
                }else{
                    if(mBufferWrap != null) {
                        // 164 bytes, the same as AudioPlayer's default PacketLen, so the far end
                        // decodes one frame per packet.
                        byte[] outG711Buf = new byte[mFrameLen + 4];
                        if (mMobileAec != null) {
                            // AEC处理
                            aecTmpmix = new short[160];
                            ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecTmpmix);
                            mMobileAec.echoCancellation(aecTmpmix, null, aecTmpOut, (short) 160, (short) 10);
                            byte[] aecBuf = new byte[320];
                            ByteBuffer.wrap(aecBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(aecTmpOut);
                            G711.PCMToG711(aecBuf,outG711Buf,mFrameLen);
                        }else{
                            G711.PCMToG711(buf,outG711Buf,mFrameLen);
                        }
                        DataBuffer nBuffer = new DataBuffer();
                        nBuffer.mBufferLen = outG711Buf.length;
                        nBuffer.mBuffer = outG711Buf;
                        mBufferWrap.in(nBuffer);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // stop() and Release() release the record from another thread. Once it reads as
            // uninitialised, the reference is dropped here.
            if(mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
                mAudioRecord = null;
            }
        }
    }

    /**
     * 发送语音数据
     */
    public   void sendPacket(){
        try{
            // Runs on the send thread. Nothing is sent until more than 25 packets (about 500 ms at
            // 20 ms each) are waiting. Until then the thread checks again every 250 ms.
            while(true){
                if(mStatus == STOP)
                    break;
                if(Thread.currentThread().isInterrupted())
                    break;
                if(mBufferWrap.getCount() > 25) {
                    Log.e("AudioRecorder","===========Send mBufferWrap.getCount()111="+mBufferWrap.getCount());
                    // Each pass reads the current count and sends one packet. The burst ends after
                    // the pass that saw a count of 1. With 26 queued and none added, all 26 are
                    // sent; packets added during the burst extend it.
                    do{
                        int nCount = mBufferWrap.getCount();
                        DataBuffer nBuffer = mBufferWrap.out();
                        if(nBuffer != null) {
                            if(mClient != null)
                                mClient.send(nBuffer.mBuffer);
                            if (nBuffer != null)
                                nBuffer.Release();
                        }
                        nCount = nCount -1 ;
                        if(nCount <= 0)
                            break;
                    }while(true);
                    Log.e("AudioRecorder","===============Send mBufferWrap.getCount()1111 Over");
                }
                else {
                    Thread.sleep(250);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            // Stopping and releasing the queue here also ends the sender's hold on it when the
            // loop exits through an exception.
            if(mBufferWrap != null){
                mBufferWrap.Stop();
                mBufferWrap.release();
            }
        }
    }
    /**
     * 把音量放大一倍
     */
    byte[] doubleVolume(byte[] lin, int off, int len){
        // Converts the whole array to shorts, then doubles len/2 samples starting at sample index
        // off. Values beyond ±16350 are clamped to ±32700: 10000 becomes 20000, 20000 becomes
        // 32700, and -17000 becomes -32700.
        int nLen = len/2;
        short[] nTmp = ByteOpUtils.byteArray2ShortArray(lin);
        for (int i = 0; i < nLen; i++) {
            int j = nTmp[i + off];
            if (j > 16350) {
                nTmp[i + off] = 32700;
            } else if (j < -16350) {
                nTmp[i + off] =  -32700;
            } else {
                nTmp[i + off] =  (short) (j << 1);
            }
        }
        return ByteOpUtils.shortArray2ByteArray(nTmp);
    }
}
