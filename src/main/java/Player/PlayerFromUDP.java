/*
 * Receives the stream over UDP: each Init parses a "host:port" source string, builds a UdpReceiver
 * as mInput and then hands off to the base class to attach the unpacker and decoder.
 */
package Player;

import android.content.ContentValues;
import android.content.Context;

import com.camera.smartring.videodata.VideoViewEx;

import input.UdpReceiver;

//通过udp方式从源端接收数据
public class PlayerFromUDP extends PlayerBase
{
    public PlayerFromUDP(Context aContext)
    {
        super(aContext);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, android.view.Surface aSurface)
    {
        // For "camhost:9000" the parts are ["camhost", "9000"] and the port becomes 9000. A string
        // without a colon returns early, and no stage is created.
        String[] nParts = aSourceUrl.split(":");
        if (nParts.length < 2 )
            return;

        UdpReceiver nUDPReceiver = new UdpReceiver();
        nUDPReceiver.Init(nParts[0],Integer.valueOf(nParts[1]));
        mInput = nUDPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, VideoViewEx aSurface)
    {
        // Same host:port parsing as above. A non-numeric port throws NumberFormatException.
        String[] nParts = aSourceUrl.split(":");
        if (nParts.length < 2 )
            return;

        UdpReceiver nUDPReceiver = new UdpReceiver();
        nUDPReceiver.Init(nParts[0],Integer.valueOf(nParts[1]));
        mInput = nUDPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

}
