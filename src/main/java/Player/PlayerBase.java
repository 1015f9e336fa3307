/*
 * Builds a playback pipeline of three stages, input, unpacker and decoder, chained through queues:
 * the unpacker reads the input's out queue and the decoder reads the unpacker's out queue.
 * Subclasses set mInput first and then call an Init overload here, which reads
 * mInput.getOutQueue() to attach the unpacker. A plain Surface gets a hardware decoder and a
 * VideoViewEx gets a software decoder. A third overload feeds the decoder from a queue supplied by
 * another device. start and stop drive the stages as a group, and Release frees each stage and
 * clears its field.
 */
package Player;

import android.content.ContentValues;
import android.content.Context;
import android.util.DisplayMetrics;

import com.camera.smartring.videodata.VideoViewEx;

import dataqueue.QueueBase;

import weltatro.NoUnPack;
import weltatro.UnPackBase;

import decoder.DecoderBase;
import decoder.FFmpegSoftDecoder;
import decoder.HardwareDecoder_old;

import input.InputBase;

//播放对象基类
//  内部主要包含输入、处理、解码、渲染四部分
//  输入：从文件或网络连接获取数据，如TCP,UDP,RTP,ReadFile等
//  处理：对数据进行Unpack，子类可通过对Unpack类的替换实现不同的处理，如解码Rtp格式获取H264，或Responsebuffer得到H264
//  解码：对H264进行解码，分为硬解、软解两种
//  渲染：将解码后数据直接渲染或传输给其他设备
public class PlayerBase implements DecoderBase.DecoderObserver
{
    public Context mContext;
    public InputBase mInput;
    public UnPackBase mUnPacker;
    public DecoderBase mDecoder;
    /**
     * Taken from the context's resources once, in the constructor.
     */
    public DisplayMetrics mDisplayInfo;

    public PlayerBase(Context aContext)
    {
        mContext = aContext;
        mDisplayInfo = aContext.getResources().getDisplayMetrics();
    }

    //oncreate时调用的初始化函数，将解码渲染到指定Surface上
    public void Init(ContentValues aVideoEncodeParams,String aSourceUrl,android.view.Surface aSurface)
    {


        // The unpacker's source is the input's out queue, so mInput must already be set when this
        // runs.
        mUnPacker = new NoUnPack();
        mUnPacker.Init();
        mUnPacker.setInSourceQueue(mInput.getOutQueue());

        HardwareDecoder_old nHardwareDecoder = new HardwareDecoder_old();
        // Registers this player so decoder callbacks arrive at onHandlerDecoder.
        nHardwareDecoder.setListener(this);
        nHardwareDecoder.InitDecoder(aVideoEncodeParams,aSurface);
        // The decoder consumes the unpacker's output, which closes the chain input → unpacker →
        // decoder.
        nHardwareDecoder.setInSourceQueue(mUnPacker.getOutQueue());

        mDecoder = nHardwareDecoder;
    }
    public void Init(ContentValues aVideoEncodeParams,String aSourceUrl,VideoViewEx aSurface) {
        mUnPacker = new NoUnPack();
        mUnPacker.Init();
        mUnPacker.setInSourceQueue(mInput.getOutQueue());

        FFmpegSoftDecoder nSoftDecoder = new FFmpegSoftDecoder();
        nSoftDecoder.setListener(this);
        nSoftDecoder.InitDecoder(aVideoEncodeParams,aSurface);
        nSoftDecoder.setInSourceQueue(mUnPacker.getOutQueue());

        mDecoder = nSoftDecoder;
    }
    //oncreate时调用的初始化函数，视频源来自其他设备
    public void Init(VideoViewEx aSurface,QueueBase aOutQueue)
    {
        // No input or unpacker is built here. start(boolean) and stop() act only when all three
        // stages are set, so a player set up this way is driven by start() and stop_new().
        FFmpegSoftDecoder nSoftDecoder = new FFmpegSoftDecoder();
        nSoftDecoder.InitDecoder(aSurface);
        nSoftDecoder.setInSourceQueue(aOutQueue);

        mDecoder = nSoftDecoder;
    }

    //从新视图回到原始视图(实时预览)
    public void start()
    {
       if (mDecoder!=null)
           mDecoder.start();
    }
    //从新视图回到原始视图(实时预览)
    public void start(boolean needVoice)
    {

        // Starts the consumers before the producer: the decoder, then the unpacker, then the
        // input. Each stage is running before data reaches it.
        if (mInput!=null&&mUnPacker!=null&&mDecoder!=null)
        {
            mDecoder.start();
            mUnPacker.start();
            mInput.setSendVoice(needVoice);
            mInput.start();
        }
     }
    //切换到新视图(数据通过sharequeue交给解码器) stop_share
    public void stop_new(){
        if (mDecoder!=null)
            mDecoder.Stop();
    }
    //从新视图切换到原始视图(释放调输入和原始队列) stop_preview
    public void stop()
    {
        // Stops in the reverse order, producer first, so no new data enters while the later stages
        // shut down.
        if ( mInput!=null&&mUnPacker!=null&&mDecoder!=null)
        {
            mInput.Stop();
            mUnPacker.Stop();
            mDecoder.Stop();
        }
    }

    public void Release()
    {
        // Each stage is released and nulled on its own, so a second Release call, or a call after
        // a partial Init, finds nulls and skips that stage.
        if (mInput!=null)
        {
            mInput.Release();
            mInput = null;
        }
        if (mUnPacker!=null)
        {
            mUnPacker.Release();
            mUnPacker = null;
        }
        if (mDecoder!=null)
        {
            mDecoder.Release();
            mDecoder = null;
        }
    }

    @Override
    public void onHandlerDecoder(int aDecoderSize) {

    }
    public String getCurrCountInfo(){
        return "";
    }




}
