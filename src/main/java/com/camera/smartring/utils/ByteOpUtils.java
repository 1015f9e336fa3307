/*
 * Static helpers for raw binary work: they fill a buffer completely from a stream, read video
 * width, height and codec out of an underscore-separated file name, write a byte range to a file,
 * download and decode an image over HTTP, and convert between byte arrays and 16-bit samples
 * stored low byte first. The methods share no state, and any of them can be called alone.
 */
package com.camera.smartring.utils;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ByteOpUtils {

    /**
     * Reads aLen bytes into aDatas starting at aOffset.
     * Returns 0 when all bytes were read, -1 when the stream ended early.
     */
    public static int ReadFullBytes(InputStream aIs, byte[] aDatas, int aOffset, int aLen) throws Exception {
        // nOffset counts bytes already stored after aOffset, and each read asks only for the aLen
        // - nOffset bytes still missing. Example: with aLen 10, reads of 4 and then 6 bytes take
        // nOffset to 4 and then 10, and the method returns 0.
        int nOffset = 0;
        do {
            try {
                int nLen = aIs.read(aDatas, nOffset + aOffset, aLen - nOffset);
                if (nLen <= -1) {
                    Log.e("ByteOpUtils", "ByteOpUtils nLen=" + nLen);
                    break;
                } else {
                    nOffset += nLen;
                }
            } catch (Exception e) {
                // The error is printed and then rethrown, so a failed read reaches the caller
                // instead of turning into -1.
                e.printStackTrace();
                throw e;
            }
        } while (nOffset < aLen);
        // If the stream ends partway, nOffset stays below aLen and -1 is returned. Bytes read
        // before the end stay in aDatas. With aLen 0 the single zero-length read leaves nOffset at
        // 0, so the result is 0.
        if (nOffset == aLen) {
            return 0;
        } else {
            return -1;
        }
    }

    public static ContentValues ParseFileName(String aFileName) {
        if (TextUtils.isEmpty(aFileName)) {
            return null;
        }
        ContentValues nValues = new ContentValues();
        // Field 0 must hold "<width>X<height>" and field 4 the codec, while fields 1 to 3 are not
        // read. Example: "1280X720_a_b_c_H264" gives width 1280, height 720 and mime_type
        // video/avc.
        String[] nArray = aFileName.split("_");
        if (nArray.length >= 5) {
            String[] nArray2 = nArray[0].split("X");

            nValues.put("width", Integer.valueOf(nArray2[0]));
            nValues.put("height", Integer.valueOf(nArray2[1]));

            // An unknown codec leaves mime_type unset. Fewer than five fields returns an empty
            // ContentValues rather than null.
            if (nArray[4].equalsIgnoreCase("H264")) {
                nValues.put("mime_type", MediaFormat.MIMETYPE_VIDEO_AVC);
            } else if (nArray[4].equalsIgnoreCase("H263")) {
                nValues.put("mime_type", MediaFormat.MIMETYPE_VIDEO_H263);
            } else if (nArray[4].equalsIgnoreCase("MPEG4")) {
                nValues.put("mime_type", MediaFormat.MIMETYPE_VIDEO_MPEG4);
            }
        }
        return nValues;
    }


    public static void WriteFile(String aFileName, byte[] abtyes, int aOffset, int aLen, boolean aIsAppendFile) {
        FileOutputStream outStream = null;
        File saveFile;
        try {
            saveFile = new File(aFileName);
            // aIsAppendFile true adds to the end of an existing file, and false truncates it
            // first. Failures are only printed, so the caller gets no signal.
            outStream = new FileOutputStream(saveFile, aIsAppendFile);
            outStream.write(abtyes, aOffset, aLen);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the URL is malformed, when the connection fails, or when BitmapFactory
     * cannot decode the bytes.
     */
    public static Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("ByteOpUtils", "img url error =" + url);
            e.printStackTrace();
            return bitmap;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // byte[] to short[]
    public static short[] byteArray2ShortArray(byte[] data) {
        // Byte 2i is the low half and byte 2i+1 the high half. Example: {0x34, 0x12} becomes
        // 0x1234. An odd trailing byte is dropped.
        short[] retVal = new short[data.length / 2];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (short) ((data[i * 2] & 0xff) | (data[(i * 2) + 1] & 0xff) << 8);
        return retVal;
    }

    // short[] to byte[]
    public static byte[] shortArray2ByteArray(short[] shorts) {
        // This is the inverse of byteArray2ShortArray, with the low byte written first. Example:
        // 0x1234 becomes {0x34, 0x12}.
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            bytes[i * 2 + 1] = (byte) ((shorts[i] >> 8) & 0xff);
            bytes[i * 2] = (byte) (shorts[i] & 0xff);
        }
        return bytes;
    }
}
