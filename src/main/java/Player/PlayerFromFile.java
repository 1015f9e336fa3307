/*
 * Plays from a file: each Init overload builds a ReadFile from the source URL and stores it as
 * mInput. It then lets the base class attach the unpacker and decoder to that input.
 */
package Player;

import android.content.ContentValues;
import android.content.Context;

import com.camera.smartring.videodata.VideoViewEx;

import input.ReadFile;

//从文件读取数据播放
public class PlayerFromFile extends PlayerBase
{
    public PlayerFromFile(Context aContext)
    {
        super(aContext);
    }

    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, android.view.Surface aSurface)
    {
        ReadFile nReadFile = new ReadFile();
        nReadFile.Init(aSourceUrl);
        mInput = nReadFile;

        // mInput must be set before this call, because the base Init reads its out queue.
        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }
    @Override
    public void Init(ContentValues aVideoEncodeParams, String aSourceUrl, VideoViewEx aSurface)
    {
        ReadFile nReadFile = new ReadFile();
        nReadFile.Init(aSourceUrl);
        mInput = nReadFile;

        super.Init(aVideoEncodeParams,aSourceUrl,aSurface);
    }

}
