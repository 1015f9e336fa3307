/*
 * Parses one received text message into flags and a key-value map, all inside the constructor, so
 * each message needs a new instance. The first line is stored as ResponseHead and compared,
 * ignoring case, with three announce lines that set the call, cancel-call and kick-out flags. Each
 * later line that has a colon becomes a trimmed header entry. Text after the first blank line
 * becomes RtspBody, and the number after the colon on the second line becomes mResonseReq.
 */
package com.camera.smartring.protocol;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

public class DataResponse
{
       public String mIPURL;
	public boolean mIsOK = false;
	
	public boolean mIsCall = false;
	
	public boolean isCancelCall = false;
	
	public boolean kickout = false;
	
	public String mFrom = "";

	public String[] mOther;
	
	public int mResonseReq = 999999;
	
	public ContentValues mValues = new ContentValues();

	public DataResponse(byte[] aBuffer, int aOffset, int aLen)
	{
		String nResponseStr = new String(aBuffer, aOffset, aLen);
		// 999999 remains when the message is empty or has only one line, because there is then no
		// second line to read a number from.
		mResonseReq = 999999;		
		mIsCall = false;
		isCancelCall = false;
		if (!TextUtils.isEmpty(nResponseStr))
		{
			String[] nArray = nResponseStr.split("\r\n");
			if(nArray.length>0)
			{
				mValues.put("ResponseHead", nArray[0]);
				if("ANNOUNCE Call RTSP/1.0".equalsIgnoreCase(nArray[0]))
				{
					mIsCall = true;
					Log.e("=================call","======================================");
				}else if ("ANNOUNCE CancelCall RTSP/1.0".equalsIgnoreCase(nArray[0]))
				{
					isCancelCall = true;
					Log.e("=================call","======================================");
				}else if("ANNOUNCE KickOut RTSP/1.0".equalsIgnoreCase(nArray[0]))
				{
					//KICKOUT
					kickout = true;
					Log.e("=================kickout ","======================================");
				}
				
			}
			
			for(int i=1;i< nArray.length;i++)
			{
				String nKey =  null;
				String nValue = null;
				int nPos = nArray[i].indexOf(":");
				// The key is the text before the first colon, so "CSeq: 21" stores CSeq=21. A
				// colon at position 0 skips the line, and a line such as "Foo:" gets a null value
				// and is not stored.
				if(nPos>0)
				{
					nKey =  nArray[i].substring(0,nPos).trim();
					if(nPos+1 < nArray[i].length())
					{
						nValue = nArray[i].substring(nPos+1).trim();
					}
					if( nKey !=null && nValue!=null)
					{
						mValues.put(nKey,nValue);
					}
					Log.e("mValues",nKey+"--->"+nValue);
				}
			}
			int nPos = nResponseStr.indexOf("\r\n\r\n");
			// Without a blank line there is no body.
			if(nPos>=0 && aLen>nPos+4)
			{

				if(nPos+4<nResponseStr.length())
				{
					nResponseStr =  nResponseStr.substring(nPos+4).trim();
					mValues.put("RtspBody",nResponseStr);
				}
				Log.e("----mValues_body","aLen"+aLen+"npose:"+nPos+mValues.getAsString("RtspBody"));
			}

			if(nArray.length>1)
			{

				// The number is always taken from the second line, whatever its key. A line with
				// no colon is parsed whole, since indexOf gives -1 and substring(0) keeps
				// everything. Integer.valueOf throws NumberFormatException out of the constructor
				// when the text is not a whole number.
				String nIndex =  nArray[1].trim();
				int nColon = nIndex.indexOf(":");
				nIndex = nIndex.substring(nColon+1).trim();
				mResonseReq = Integer.valueOf(nIndex);
				Log.e("mResonseReq","mResonseReq======================:"+mResonseReq);
			}
			
		}
	}

	public String tosString()
	{
		return "mIsOK=" + mIsOK +
				" mFrom=" + mFrom +
				" mResonseReq=" + mResonseReq +
				" mOther=" + mOther;
	}
}
