/*
 * Recognises 32-byte media frame headers: a 4-byte ASCII tag naming audio, a video I-frame or a
 * video P-frame, then the frame length, sequence number and timestamp, then 12 bytes that are read
 * and dropped. ReadHead pulls a header from a stream in big-endian order. FindHeadSample scans a
 * byte array for the reversed tag spelling and reads the fields little-endian. FindIFrame only
 * tests whether an I-frame tag starts at a given offset. Each parsed header is a new object whose
 * public fields callers may change.
 */
package com.camera.smartring.protocol;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaHeader {
    public static final int VideoIFrame = 0x63643030;//"cd00"
    public static final int VideoPFrame = 0x63643130;//"cd10"
    public static final int AudioFrame      = 0x62773130;//"bw10"

    /**
     * Stays VideoIFrame until a parser sets the type from the tag.
     */
    public int mFrameType = VideoIFrame;
    public int mFrameLen = 0;
    public int mFrameSeq = 0;
    public long mPts;

    public static MediaHeader ReadHead(DataInputStream aIs)
            throws IOException
    {
        // Loops until a tag matches, so it blocks on the stream and ends only by returning or by
        // an IOException, such as EOFException at end of stream.
        while (true) {
            byte nbyte1 = aIs.readByte();
            byte nbyte2 = 0;
            byte nbyte3 = 0;
            byte nbyte4 = 0;

            // Every byte read is consumed even when the match fails, and the next attempt starts
            // with the byte after the last one read.
            if (nbyte1 == 'c' || nbyte1 == 'b') {

                nbyte2 = aIs.readByte();
                if (nbyte2 == 'd' || nbyte2 == 'w') {
                    nbyte3 = aIs.readByte();
                    if (nbyte3 == '0'  || nbyte3 == '1') {
                        nbyte4 = aIs.readByte();
                        if(nbyte4 == '0')
                        {
                            MediaHeader nHeader = new MediaHeader();
                            // Any accepted tag that starts with 'b' is audio. For tags that start
                            // with 'c', the third byte picks the type: '0' gives an I-frame and
                            // '1' a P-frame. Mixed tags such as "cw00" or "bd10" also pass the
                            // checks.
                            if (nbyte1 == 'b') {
                                nHeader.mFrameType = MediaHeader.AudioFrame;
                            } else if (nbyte3 == '0') {
                                nHeader.mFrameType = MediaHeader.VideoIFrame;
                            } else {
                                nHeader.mFrameType = MediaHeader.VideoPFrame;
                            }

                            // DataInputStream reads big-endian, so these reads take 4 + 4 + 8
                            // bytes, and the three ints below take 12 more, which completes the
                            // 32-byte header.
                            nHeader.mFrameLen = aIs.readInt();
                            nHeader.mFrameSeq = aIs.readInt();
                            nHeader.mPts = aIs.readLong();
                            aIs.readInt();
                            aIs.readInt();
                            aIs.readInt();
                            return nHeader;
                        }
                    }
                }
            }

            Log.e("MediaHeader","Error data exception nbyte1="+nbyte1+" nbyte2="+nbyte2+ " nbyte3="+nbyte3+" nbyte4="+nbyte4);
        }
    }

    /**
     * Returns aOffset when it starts the I-frame tag "00dc", taking aLen - aOffset as the bytes
     * available. With fewer than 4 bytes, -1, -2 or -3 mean that many trailing bytes match a tag
     * start and may continue in later data. -4 (also for no bytes) and -6 mean no match, and -5
     * means a null buffer.
     */
    public static int FindIFrame(byte[] aBuffer,int aOffset,int aLen)
    {
        if(aBuffer ==null || (aLen -aOffset) < 4)
        {

            if(aBuffer ==null) {
                return -5;
            }

            // With three bytes left, "00d" returns -3, while "02d" or "x00" return -6.
            if(aLen - aOffset == 3){
                if(aBuffer[aOffset] == '0')
                {
                    char nPos1 = (char)aBuffer[aOffset+1];
                    if(nPos1 != '0' && nPos1 != '1')
                    {
                        return -6;
                    }
                    char nPos2 = (char)aBuffer[aOffset+2];
                    if(nPos2 != 'd' && nPos2 != 'w')
                    {
                        return -6;
                    }
                }else
                {
                    return -6;
                }

                return -3;
            }else if(aLen-aOffset == 2)
            {
                // With two bytes left, "01" returns -2 and "0x" returns -6.
                if(aBuffer[aOffset] == '0')
                {
                    char nPos1 = (char)aBuffer[aOffset+1];
                    if(nPos1 != '0' && nPos1 != '1')
                    {
                        return -6;
                    }
                }else
                {
                    return -6;
                }

                return -2;
            }else if(aLen - aOffset == 1)
            {
                if(aBuffer[aOffset] == '0')
                {
                    return -1;
                }
                return -4;
            }
            // No bytes available: nothing can match.
            return -4;
        }

        // The third byte only has to be 'd' or 'w', so "00wc" returns aOffset just as "00dc" does,
        // while "01dc" and "00db" give -6.
        if(aBuffer[aOffset] == '0')
        {
            char nPos1 = (char)aBuffer[aOffset+1];
            char nPos2 ;
            char nPos3 ;
            if(nPos1 == '0' || nPos1 == '1')
            {
                nPos2 = (char)aBuffer[aOffset+2];
                if(nPos2 == 'd' || nPos2 == 'w')
                {
                    nPos3 =(char)aBuffer[aOffset+3];
                    if(nPos3 == 'c' || nPos3 == 'b')
                    {
                        if(nPos3 == 'c' && nPos1 == '0')
                        {
                            return aOffset;
                        }
                    }
                }
            }
        }

        return -6;

    }

    public static MediaHeader FindHeadSample(byte[] aBuffer,int aOffset)
    {
        // The whole array must hold at least 32 bytes, or null is returned without scanning.
        if(aBuffer ==null || aBuffer.length < 32)
        {
            return null;
        }

        // The bound keeps a full 32-byte header inside the array. With a 40-byte buffer, offsets 0
        // to 8 are tried. A negative starting offset returns null at once.
        while (aOffset >= 0 && aOffset <= aBuffer.length - 32) {
            byte nbyte1 = aBuffer[aOffset];
            byte nbyte2 = 0;
            byte nbyte3 = 0;
            byte nbyte4 = 0;
            if(nbyte1 == '0')
            {
                nbyte2 = aBuffer[aOffset+1];
                if(nbyte2 == '0' || nbyte2 == '1')
                {
                    nbyte3 = aBuffer[aOffset+2];
                    if(nbyte3 == 'd' || nbyte3 == 'w')
                    {
                        nbyte4 = aBuffer[aOffset+3];
                        if(nbyte4 == 'c' || nbyte4 == 'b')
                        {
                            MediaHeader nHeader = new MediaHeader();
                            // The type mapping mirrors ReadHead on the reversed tag: 'b' as the
                            // last byte means audio, and the second byte '0' or '1' picks an
                            // I-frame or a P-frame.
                            if (nbyte4 == 'b') {
                                nHeader.mFrameType = MediaHeader.AudioFrame;
                            } else if (nbyte2 == '0') {
                                nHeader.mFrameType = MediaHeader.VideoIFrame;
                            } else {
                                nHeader.mFrameType = MediaHeader.VideoPFrame;
                            }

                            // wrap sets the limit to aOffset + 32. After skipping the tag, the 28
                            // remaining bytes are filled exactly by 4 + 4 + 8 + 12, so the reads
                            // cannot pass the header.
                            ByteBuffer nUtil = ByteBuffer.wrap(aBuffer,aOffset,32);
                            nUtil.order(ByteOrder.LITTLE_ENDIAN);
                            // position is absolute in the backing array, skip the 4 tag bytes
                            ((Buffer) nUtil).position(aOffset + 4);
                            nHeader.mFrameLen = nUtil.getInt();
                            nHeader.mFrameSeq = nUtil.getInt();
                            nHeader.mPts = nUtil.getLong();
                            nUtil.getInt();
                            nUtil.getInt();
                            nUtil.getInt();
                            return nHeader;
                        }

                    }
                }
            }

            Log.e("MediaHeader","Error data exception nbyte1="+nbyte1+" nbyte2="+nbyte2+ " nbyte3="+nbyte3+" nbyte4="+nbyte4);

            // Slides forward one byte at a time, so a tag at any offset is found, and every byte
            // that fails to match writes one log line.
            aOffset++;
        }

        return null;
    }

}
