/*
 * Holds one media frame as it moves through the queues: its bytes and length, an index, a
 * presentation timestamp, a frame-type code from the constants below, a drop flag and a media
 * header; Reset and Release clear references for reuse.
 */
package dataqueue;

import com.camera.smartring.protocol.MediaHeader;

/**
 * databuffer结构
 */
public class DataBuffer {
    public int mFrameIndex;
    public int mBufferLen = 0;
    public byte[] mBuffer;
    public MediaHeader mHeader;
    public static final int IFrame = 0;
    public static final int IDRPFrame = 1;
    public static final int RefPFrame = 2;
    public static final int NormalPFrame = 3;
    public static final int AudioFrame = 4;
    public static final int UNKOWNFrame = -1;
    public int mFrameType = UNKOWNFrame;
    public boolean mIsDropFrame;
    public long mPTS;

    public DataBuffer() {
        super();
        Reset();
    }

    /**
     * Shares the source's byte array rather than copying it; length, header and drop flag keep
     * their defaults.
     */
    public DataBuffer(DataBuffer aSrc) {
        super();

        mBuffer = aSrc.mBuffer;
        mFrameIndex = aSrc.mFrameIndex;
        mPTS = aSrc.mPTS;
        mFrameType = aSrc.mFrameType;
    }

    public void Reset() {
        mBuffer = null;
        mFrameIndex = 0;
        mFrameType = UNKOWNFrame;
        mPTS = 0;
    }

    public void Release() {
        mBuffer = null;
        mHeader = null;
    }

    public String toString() {
        String nStr = "";
        if (mFrameType == IFrame) {
            nStr = "mFrameType==IFrame";
        } else if (mFrameType == IDRPFrame) {
            nStr = "mFrameType==IDRPFrame";
        } else if (mFrameType == RefPFrame) {
            nStr = "mFrameType==RefPFrame";
        } else {
            nStr = "mFrameType==PFrame";
        }

        // Bytes are decoded with the platform default charset, and any type other than the three
        // named codes prints as PFrame.
        return (mBuffer == null ? "" : new String(mBuffer)) + "*********************" + nStr;

    }
}
