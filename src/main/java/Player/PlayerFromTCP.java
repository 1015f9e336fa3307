/*
 * Plays from a TCP connection: each Init parses a "host:port" source string, builds a TCPReceiver
 * as mInput and then lets the base class chain the unpacker and decoder to it.
 */
package Player;

import android.content.ContentValues;
import android.content.Context;

import com.camera.smartring.videodata.VideoViewEx;

import input.TCPReceiver;

//通过TCP连接接收数据，对数据进行unpack、decode然后渲染
public class PlayerFromTCP extends PlayerBase
{

    public PlayerFromTCP(Context aContext)
    {
        super(aContext);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, android.view.Surface aSurface) {

        // For "camhost:8000", split gives ["camhost", "8000"]. With no colon the length is 1, Init
        // returns and no stage is built, so the start and stop calls skip their work. A
        // non-numeric port makes Integer.valueOf throw NumberFormatException.
        String[] nParts = aSourceUrl.split(":");
        if (nParts.length < 2)
            return;

        TCPReceiver nTCPReceiver = new TCPReceiver();
        nTCPReceiver.Init(nParts[0],Integer.valueOf(nParts[1]));
        mInput = nTCPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, VideoViewEx aSurface) {

        // Same parsing as the Surface overload: a source without a colon builds nothing.
        String[] nParts = aSourceUrl.split(":");
        if (nParts.length < 2 )
            return;

        TCPReceiver nTCPReceiver = new TCPReceiver();
        nTCPReceiver.Init(nParts[0],Integer.valueOf(nParts[1]));
        mInput = nTCPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }


}
