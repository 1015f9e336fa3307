/*
 * Holds the app-wide command connection and drives the server session through one Handler.
 * connectServer replaces the TCPClient and registers this class as its observer, and onHandle
 * turns each reply into Handler messages: 1 for an incoming call that opens MainActivity, 2 for a
 * heartbeat, 4 for a cancelled call, 5 for kickout, 70 for a successful login and the device-query
 * codes for the device list. A successful login queries devices, starts the heartbeat chain and
 * the background service, and each heartbeat reply schedules the next heartbeat. A net-change
 * broadcast, registered only in the process named after the package, rebuilds the connection and
 * logs in again with the stored credentials.
 */
package com.camera.smartring;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.camera.smartring.constant.HandlerConstant;
import com.camera.smartring.crash.CrashHandler;
import com.camera.smartring.protocol.DataProtocol;
import com.camera.smartring.protocol.DataResponse;
import com.camera.smartring.service.SmartRingService;
import com.camera.smartring.utils.SharedPreferencesUtil;
import com.camera.smartring.utils.TCPClient;
import com.camera.smartring.utils.Tools;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class SmartRingApplication extends Application implements TCPClient.MReceiveObserver {
	
	/**
	 * Shared connection used by activities and worker threads. connectServer replaces it, and
	 * kickout, a network change and onTerminate set it to null, so readers copy it to a local
	 * before use.
	 */
	public TCPClient mCmdClient;
	public static SmartRingApplication sInstance = null;
	public String mCurrUser = "";
	public String mCurrPwd = "";
	public Context mContext;
	public String mserverip = null; 
	/**
	 * Port used by every connectServer call.
	 */
	public int mserverport = 8002;
	/**
	 * Registered from a worker thread in onCreate and unregistered in onTerminate.
	 */
	ChangeNetBroadCast cnb = new ChangeNetBroadCast();
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		sInstance = this;
		
		// Setup below runs only in the process whose name equals the package name. A null name,
		// when this pid is not found among running processes, skips it too.
		String pname = getProcessName(this, android.os.Process.myPid());
		if(pname != null){
			boolean defaultProcess = pname.equals("cn.com.quarolin.efangpartner");
			
			if(defaultProcess){
				new Thread("SmartRingApplication"){
					@Override
					public void run() {
						System.out.println("SmartRingApplication--onCreate");
						initImageLoader();
						Tools.initFolder();
						IntentFilter filter = new IntentFilter();
						filter.addAction("com.camera.smartring.net_change");
						registerReceiver(cnb, filter);
					}
				}.start();
			}

		}

		// The crash handler is set up in every process, whatever its name.
		CrashHandler.getInstance().init(this);
	}
	private class ChangeNetBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.camera.smartring.net_change")){
				System.out.println("receive--net_change");
				new Thread(){
					@Override
					public void run() {
						// The old connection is closed before the host is resolved, so it delivers
						// no more replies during the switch.
						if(mCmdClient!=null){
							mCmdClient.close();
							mCmdClient = null;
						}
						// When the host cannot be resolved, mserverip keeps its previous value and
						// connectServer reuses it; if that value is null, connectServer posts
						// message 4 instead of connecting.
						try {
							mserverip=InetAddress.getByName("ring-server.example").getHostAddress();
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
						connectServer(mHandler, mserverip);
						// Read once: kickout or another network change may clear the field meanwhile.
						TCPClient nClient = mCmdClient;
						if (nClient != null) {
							// Polls every 10 ms until the new connection is up, so the login is
							// not sent earlier. A failed or closed connection ends the wait unsent.
							while (nClient.mIsRunning && !nClient.isConnected()) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (nClient.isConnected())
								reLogin();
						}
					
					}
				}.start();
			}
		}
		
	}
	/**
	 * Logs in with the credentials stored under username and pwd and keeps them in mCurrUser and
	 * mCurrPwd; the reply with request code 1 then posts message 70.
	 */
	private void reLogin() {
		System.out.println("reLogin");
		String nUserName = SharedPreferencesUtil.getString(this,"username");
		String nPwd = SharedPreferencesUtil.getString(this,"pwd");
		String nLoginStr = DataProtocol.MakeLoginRequest(nUserName, nPwd);
		mCurrUser = nUserName;
		mCurrPwd = nPwd;
		// Read once: kickout may clear the field meanwhile.
		TCPClient nClient = mCmdClient;
		try {
			if(nClient != null)
				nClient.send(nLoginStr.getBytes());
			} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Looks up this pid among the running processes; returns null when the list is null or no
	 * entry matches.
	 */
	public static String getProcessName(Context cxt, int pid) {  
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();  
		if (runningApps == null) {
			return null;  
		}  
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {  
				return procInfo.processName;  
			}  
		}
		return null;
}
	private void showToast(String content){
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Replaces any current client with a new one connected to ip and mserverport, passes hand to
	 * it and adds this class as its observer. Without a network, or with a null ip, it posts
	 * message 4 to hand instead; on mHandler that ends a ringing, unanswered call.
	 */
	public void connectServer(Handler hand,String ip){
		try {
			if (Tools.isNetworkConnected(this) && ip != null) {
				mserverip = ip;
				if(mCmdClient!=null){
					mCmdClient.close();
					mCmdClient = null;
				}
				mCmdClient = new TCPClient();
				mCmdClient.connect(hand, mserverip, mserverport);
				mCmdClient.AddReceiveObserver(this);
				Log.e("11connectServer", "################login start:"+mserverip+",port:"+mserverport);
			}else{
				hand.sendEmptyMessage(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public TCPClient getCurrentClient(){
		return mCmdClient;
	}
	public Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.e("SmartRingApplication handleMessage", "========================"+msg.what);
			// Incoming call: ipurl is split at ':' into host and port for MainActivity, and fewer
			// than two parts drop the call. For example "host:5000" gives ip "host" and port 5000;
			// a non-numeric port makes Integer.valueOf throw.
			if(msg.what == 1){
				Bundle nBundle = msg.getData();
				String nIPURL = nBundle.getString("ipurl");
				String nImgURL = nBundle.getString("imgurl");
				String nSendURL = nBundle.getString("sendipurl");
				String nDeviceid = nBundle.getString("deviceid");
				if(!TextUtils.isEmpty(nIPURL)){
					String[] nParts = nIPURL.split(":");
					if(nParts.length < 2){
						return false;
					}
					Intent nStartCallActivity = new Intent(mContext, MainActivity.class);
					// NEW_TASK is needed because the call screen is started from the application
					// context, not from an activity.
					nStartCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					nStartCallActivity.putExtra("ip", nParts[0]);
					nStartCallActivity.putExtra("port", Integer.valueOf(nParts[1]));
					nStartCallActivity.putExtra("imgurl", nImgURL);
					nStartCallActivity.putExtra("deviceid", nDeviceid);
					if(!TextUtils.isEmpty(nSendURL)){
						String[] nSendParts = nSendURL.split(":");
						if(nSendParts.length >= 2){
							nStartCallActivity.putExtra("sendip", nSendParts[0]);
							nStartCallActivity.putExtra("sendport", Integer.valueOf(nSendParts[1]));
						}
					}
					startActivity(nStartCallActivity);
				}
			}
			else if(msg.what == 2){
				final String nHeartCmd = DataProtocol.HeartRequest();
				// Sent from a worker thread, as the main thread may do no network work.
				new Thread(){
					@Override
					public void run() {
						TCPClient nClient = mCmdClient;
						try {
							if(nClient != null)
								nClient.send(nHeartCmd.getBytes());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			else if (msg.what==3) {
				showToast("请检查网络");
			}
			else if (msg.what == 4) {
				// A cancel closes the call screen only while it is still ringing; an answered call
				// keeps running until the user hangs up.
				if(MainActivity.instance != null && !MainActivity.instance.isAnswer){
					MainActivity.instance.handup();
				}
			}
			else if (msg.what==5) {
				Log.e("SmartRingApplication", "################kickout mCmdClient close");
				// Kickout closes and drops the connection; nothing else happens here.
				if(mCmdClient!=null){
					mCmdClient.close();
					mCmdClient = null;
				}
				Log.e("SmartRingApplication", "################finishAll");
				Log.e("SmartRingApplication", "################startActivity LoginActivity");
			}
			else if(msg.what == 70){
				Log.e("SmartRingApplication", "login success\n");
				if(getInstance().mCmdClient != null){
					mCmdClient = getInstance().mCmdClient;
					getInstance().mCmdClient.AddReceiveObserver(SmartRingApplication.this);
				}
				if(mCmdClient != getInstance().mCmdClient)
				{
					getInstance().mCmdClient.AddReceiveObserver(SmartRingApplication.this);
					mCmdClient = getInstance().mCmdClient;		
				}
				new Thread(){
					@Override
					public void run() {
						String nDevicelistStr = DataProtocol.DeviceListQuery();
						// Read once: kickout or a network change may clear the field meanwhile.
						TCPClient nClient = getInstance().mCmdClient;
						try {
							if(nClient != null){
								nClient.send(nDevicelistStr.getBytes());
							}
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}
				}.start();
				// The first heartbeat follows after the default 10000 ms, in place of one still pending
				// from an earlier login; each reply schedules the next.
				mHandler.removeMessages(2);
				mHandler.sendEmptyMessageDelayed(2, 10000);
			    Intent intent = new Intent(SmartRingApplication.this,SmartRingService.class);
			    intent.putExtra("from", "activity");
				startService(intent);
			}
				// This runs for every message after the chain above. DEVICE_QUERY_HAS_DATA carries
				// the device list body, and DEVICE_QUERY_NO_DATA means the list was empty.
				switch (msg.what) {
				case HandlerConstant.DEVICE_QUERY_HAS_DATA:
					// parseDevice receives the raw body string taken from RtspBody in onHandle.
					if(msg.obj != null)
						Tools.parseDevice((String)msg.obj);
					break;
				case HandlerConstant.DEVICE_QUERY_NO_DATA:
					Log.e("device", "111################DEVICE_QUERY_NO_DATA end\n");
					break;
				}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
			}
    });
	/**
	 * Image loading uses a 10 MB LRU memory cache and a 50 MB disk cache under Tools.getCacheUrl
	 * with MD5 file names. It runs 3 threads below normal priority, serves the newest requests
	 * first, and keeps bitmaps at most 160x120 in memory and on disk.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.memoryCache(new LRULimitedMemoryCache(10 * 1024 * 1024));
		config.discCache(new TotalSizeLimitedDiscCache(Tools.getCacheUrl(), 50 * 1024 * 1024));
		config.threadPoolSize(3);
		config.discCacheFileNameGenerator(new Md5FileNameGenerator());
		config.memoryCacheExtraOptions(160, 120);
		config.discCacheExtraOptions(160, 120, Bitmap.CompressFormat.PNG, 75, null);
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		if(mCmdClient != null){
			mCmdClient.close();
			mCmdClient = null;
			unregisterReceiver(cnb);
		}
	}
	public static SmartRingApplication getInstance(){
		return sInstance;
	}

	/**
	 * Turns one reply into Handler messages. The checks are independent, so one reply can post
	 * several messages, except that codes 1 and 151 exclude each other. The call, cancel and
	 * kickout flags are cleared after posting.
	 */
	@Override
	public void onHandle(DataResponse aResponse) {
		if(aResponse != null){
			if(aResponse.mIsCall){
				// DataBindAddress becomes ipurl, which message 1 splits into host and port.
				Message msg = mHandler.obtainMessage(1);
				Bundle nBundle = new Bundle();
				nBundle.putString("deviceid", aResponse.mValues.getAsString("DeviceID"));
				nBundle.putString("ipurl",  aResponse.mValues.getAsString("DataBindAddress"));
				nBundle.putString("imgurl",  aResponse.mValues.getAsString("Thumbnail"));			
				msg.setData(nBundle);
				mHandler.sendMessage(msg);
			}
			// Each heartbeat reply schedules the next heartbeat after NextHeartbeatInterval ms, or
			// after 10000 ms when the reply has none; message 2 then sends it.
			if(aResponse.mResonseReq == 66){
				if(aResponse.mValues.containsKey("NextHeartbeatInterval")){
					mHandler.sendEmptyMessageDelayed(2, aResponse.mValues.getAsInteger("NextHeartbeatInterval"));
				}
				else
					mHandler.sendEmptyMessageDelayed(2, 10000);
			}
			// Code 1 posts message 70, the login-success path; code 151 carries the device list in
			// RtspBody, and a missing body posts DEVICE_QUERY_NO_DATA.
			if(aResponse.mResonseReq == 1){	
				mHandler.sendEmptyMessage(70);
			}else if(aResponse.mResonseReq==151){
				String body = aResponse.mValues.getAsString("RtspBody");
				if(body != null){					
					mHandler.sendMessage(mHandler.obtainMessage(HandlerConstant.DEVICE_QUERY_HAS_DATA, body));
				}
				else{
					mHandler.sendEmptyMessage(HandlerConstant.DEVICE_QUERY_NO_DATA);
				}
			}
			if (aResponse.isCancelCall) {
				mHandler.sendEmptyMessage(4);
			}
			if(aResponse.kickout){
				Log.e("SmartRingApplication", "################ kickout");
				mHandler.sendEmptyMessage(5);
			}
			
			aResponse.mIsCall = false;
			aResponse.isCancelCall = false;
			aResponse.kickout = false;
		}
	}
}
