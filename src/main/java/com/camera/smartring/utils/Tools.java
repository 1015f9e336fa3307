/*
 * Gathers static helpers for the ring camera client: storage paths under a smartring folder,
 * network checks, parsing of video and record XML and device-list JSON, screen-on flags, image
 * loader options and a background video download. Every path helper is built on getSDPath, so
 * getCacheUrl, getLogPath, getVideoPath and initFolder name subfolders of one root. initFolder
 * should run before a download thread starts. The download creates its file inside the video
 * folder and ends up in its catch block if that folder is missing. The parsers print errors
 * instead of throwing and return whatever they built, or null.
 */
package com.camera.smartring.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.WindowManager;

import cn.com.quarolin.efangpartner.R;

import com.camera.smartring.entity.Device;
import com.camera.smartring.entity.Record;
import com.camera.smartring.entity.Video;
import com.camera.smartring.protocol.DataProtocol;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Tools {
	public static final String FOLDER_CACHE = "cache";
	public static final String FOLDER_LOG = "log";
	public static final String FOLDER_VIDEO = "video";

	/**
	 * Receives progress on the download thread. complete is called both after a full download and
	 * after a failure, so on its own it does not signal success.
	 */
	public static interface downloadCallBack {
		public void complete();

		public void loadPercent(double percent);
	}

	/**
	 * 获取sd卡路径
	 *
	 * @return
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);//判断sd卡是否存在
		// When external storage is not mounted, the path falls back to the system root directory,
		// and every folder built from getRootPath moves there too.
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		} else {
			sdDir = Environment.getRootDirectory();
		}
		return sdDir != null ? sdDir.toString() : "";
	}

	/**
	 * 获取项目根目录
	 *
	 * @return
	 */
	public static String getRootPath() {
		StringBuilder path = new StringBuilder();
		// If getSDPath returns "/sd", the root is "/sd/smartring". An empty SD path gives
		// "/smartring".
		path.append(getSDPath()).append("/smartring");
		return path.toString();
	}

	/**
	 * 网络是否连接
	 *
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network. Otherwise it
		// reports availability, which is not the same as a full connection.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * wifi是否连接
	 *
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Asks about the Wi-Fi network specifically, whichever network is currently active.
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * 解析视频XML字符串
	 *
	 * @param video_str
	 * @return
	 */
	public static List<Video> parseVideo(String video_str) {

		List<Video> videos = null;
		try {
			Log.e("parseVideo", video_str);
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			InputStream is = new ByteArrayInputStream(video_str.getBytes());
			parser.setInput(is, "utf-8");  			// 设置输入流 并指明编码方式
			// The list is created only on START_DOCUMENT. A failure before that returns null,
			// while a later failure returns the streams read so far.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						videos = new ArrayList<Video>();
						break;
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("Stream".equals(eleName)) {
							Video video = new Video();
							// Attributes are read by position, so a Stream element must keep the
							// start time third and the end time fourth. nextText then takes the
							// element's text as the URL and moves the parser to its end tag.
							video.setStart_time(parser.getAttributeValue(2));
							video.setEnd_time(parser.getAttributeValue(3));
							video.setVideo_url(parser.nextText());
							videos.add(video);
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	/**
	 * 解析记录
	 *
	 * @param record_str
	 * @return
	 */

	public static List<Record> parseRecord(String record_str) {
		List<Record> records = null;
		try {
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			InputStream is = new ByteArrayInputStream(record_str.getBytes());
			parser.setInput(is, "utf-8");  			// 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						records = new ArrayList<Record>();
						break;
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("Item".equals(eleName)) {
							Record record = new Record();
							// Positions 2, 3, 5, 6 and 7 give type, user, device name, time and
							// thumbnail, while positions 0, 1 and 4 are skipped. The attribute
							// order of Item must therefore stay fixed.
							record.setOpen_type(parser.getAttributeValue(2));
							record.setopen_user(parser.getAttributeValue(3));
							record.setdevicename(parser.getAttributeValue(5));
							record.setOpen_time(parser.getAttributeValue(6));
							record.setThumbnail(parser.getAttributeValue(7));

							records.add(record);
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * 解析设备列表
	 *
	 * @param strResult
	 * @return
	 */
	public static List<Device> parseDevice(String strResult) {
		List<Device> list = new ArrayList<Device>();
		// A null input returns null rather than an empty list, so callers have to tell "no data"
		// apart from "no devices".
		if (strResult == null) {
			list = null;
		} else {
			Log.e("strResult:[", strResult + "]");
			try {
				// A JSON error stops the loop but keeps the devices added before it, so the result
				// can be partial.
				JSONObject jsonobject = new JSONObject(strResult);

				JSONArray jsonObjs = jsonobject.getJSONArray("device_list");

				Log.e("jsonParser len", "============" + jsonObjs.length());
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonObjs.get(i);
					String id = jsonObj.getString("device_id");
					Log.e("add device_id:[", id + "]");
					String name = jsonObj.getString("name");
					Log.e("add name:[", name + "]");
					String commnuityid = jsonObj.getString("community_name");
					Log.e("add commnuity_idame:[", commnuityid + "]");
					// Called with each id in turn, so the last call carries the id of the last
					// listed device.
					DataProtocol.SetDeviceid(id);
					Device device = new Device();
					device.setDeviceNmae(name);
					device.setCommnuityName(commnuityid);
					device.setDeviceId(id);

					list.add(device);
				}

			} catch (JSONException e) {
				System.out.println("Jsons parse error !");
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Keeps this activity's window awake until clearScreenOn removes the same flag, so the two
	 * calls should be paired.
	 */
	public static void keepScreenOn(Activity context) {
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void clearScreenOn(Activity context) {
		context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static DisplayImageOptions getImageLoaderOptions(boolean isCache) {
		// Memory and disk caching both follow isCache. RGB_565 uses two bytes per pixel instead of
		// four and drops alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image).cacheInMemory(isCache)
				.cacheOnDisc(isCache).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

	public static File getCacheUrl() {
		// Names the same folder that initFolder creates as the cache folder.
		return new File(getRootPath() + "/" + FOLDER_CACHE);
	}

	public static Thread download(final String url,
								  final downloadCallBack callback) {
		// The thread is returned unstarted, and the caller must call start on it.
		final Thread download = new Thread() {
			public void run() {
				File video = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					if (url == null || url.equals("")) {
						callback.complete();
						return;
					}
					// The name keeps its leading slash, so ".../clips/a.mp4" gives "/a.mp4", which
					// is appended to the video path.
					String fileName = url.substring(url.lastIndexOf("/"));
					video = new File(getVideoPath() + fileName);
					// An earlier file with the same name is replaced, not resumed. If
					// createNewFile returns false, the thread ends without calling the callback.
					if (video.exists()) {
						video.delete();
					}
					boolean create_success = video.createNewFile();
					if (create_success) {
						URL myURL = new URL(url);
						URLConnection conn = myURL.openConnection();
						conn.connect();
						is = conn.getInputStream();
						long size = conn.getContentLength();
						// An unknown or zero length is sent to the catch block, which deletes the
						// new file and still calls complete.
						if (size <= 0) {
							throw new RuntimeException("无法获知文件大小 ");
						}
						if (is == null) {
							throw new RuntimeException("stream is null");
						}
						fos = new FileOutputStream(video);
						byte buf[] = new byte[2048];
						long cur_size = 0;
						do {
							// 循环读取
							// 将buffer中的数据写到outputstream对象中
							int numread = is.read(buf);
							if (numread == -1) {
								break;
							}
							cur_size += numread;
							// The percentage is computed with long integer division before the
							// cast, so it moves in whole steps. With size 4096 and cur_size 2048
							// it reports 50.0.
							callback.loadPercent((double) (100 * cur_size / size));
							System.out.println("download--totalsize-->" + size + "cur_size" + cur_size);
							fos.write(buf, 0, numread);
						} while (true);
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
						callback.complete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed download leaves no empty or partial file to be taken as the video.
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					if (video != null) {
						video.delete();
					}
					callback.complete();
				}
			}
		};
		return download;
	}

	public static String getLogPath() {
		// Ends with a separator so that a file name can be appended directly, as download does.
		return getRootPath() + File.separator + Tools.FOLDER_LOG
				+ File.separator;
	}

	public static String getVideoPath() {
		return getRootPath() + File.separator + Tools.FOLDER_VIDEO
				+ File.separator;
	}

	/**
	 * Each folder is created with mkdirs, which also creates a missing smartring root. A folder
	 * that already exists is left alone, and any error is only printed.
	 */
	public static void initFolder() {
		try {
			StringBuilder cachePath = new StringBuilder();
			cachePath.append(Tools.getRootPath()).append("/")
					.append(Tools.FOLDER_CACHE);
			File cacheFile = new File(cachePath.toString());
			if (!cacheFile.exists()) {
				if (!cacheFile.isDirectory())
					cacheFile.mkdirs();
			}
			StringBuilder logPath = new StringBuilder();
			logPath.append(Tools.getRootPath()).append("/")
					.append(Tools.FOLDER_LOG);
			File logFile = new File(logPath.toString());
			if (!logFile.exists()) {
				if (!logFile.isDirectory())
					logFile.mkdirs();
			}

			StringBuilder videoPath = new StringBuilder();
			videoPath.append(Tools.getRootPath()).append("/")
					.append(Tools.FOLDER_VIDEO);
			File videoFile = new File(videoPath.toString());
			if (!videoFile.exists()) {
				if (!videoFile.isDirectory())
					videoFile.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
