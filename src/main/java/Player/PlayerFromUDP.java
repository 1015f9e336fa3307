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
        String[] nFaces = aSourceUrl.split(":");
        if (nFaces.length < 2 )
            return;

        UdpReceiver nUDPReceiver = new UdpReceiver();
        // A non-numeric port throws NumberFormatException before mInput is assigned.
        nUDPReceiver.Init(nFaces[0],Integer.valueOf(nFaces[1]));
        mInput = nUDPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, VideoViewEx aSurface)
    {
        String[] nFaces = aSourceUrl.split(":");
        if (nFaces.length < 2 )
            return;

        UdpReceiver nUDPReceiver = new UdpReceiver();
        nUDPReceiver.Init(nFaces[0],Integer.valueOf(nFaces[1]));
        mInput = nUDPReceiver;
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

}
