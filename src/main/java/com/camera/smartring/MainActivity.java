/*
 * Shows an incoming call from a door unit and lets the user answer, reject or open the door.
 * onCreate registers this screen as an observer of the application's command client, reads the
 * caller's address, thumbnail and device id from the launching intent, then vibrates and loops a
 * ringtone. Answering stops the ringing, starts a 640x480 H.264 TCP player toward the caller's
 * address and arms a 60 s hang-up. The open-door buttons send a request over the shared command
 * client, and onHandle turns the reply into a toast through mHandler. finish refuses to close
 * while isAnswer is set, so each hang-up path clears it first.
 */
package com.camera.smartring;

import Player.PlayerBase;
import Player.PlayerFromTCP;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.quarolin.efangpartner.R;

import com.camera.smartring.constant.HandlerConstant;
import com.camera.smartring.protocol.DataProtocol;
import com.camera.smartring.protocol.DataResponse;
import com.camera.smartring.utils.TCPClient;
import com.camera.smartring.utils.Tools;
import com.camera.smartring.videodata.VideoViewEx;
import com.nostra13.universalimageloader.core.ImageLoader;

import discovery.Constants;
import discovery.DeviceInfo;
import discovery.IPv4Util;

import java.io.IOException;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TCPClient.MReceiveObserver,View.OnClickListener{
	/**
	 * Set in onCreate and cleared in onDestroy; the application uses it to end a ringing call when
	 * a cancel arrives.
	 */
	public static MainActivity instance = null;
	private ImageButton reject_photo,unlock_photo,answer_photo,answer_unlock_photo,answer_handup_photo;
	/**
	 * True only between onResume and onPause; onHandle drops every reply while it is false.
	 */
	private boolean isFront = false;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private SoundPool pool;
	/**
	 * Id of the ringtone loaded into pool; stopAlarm stops the sound by this id.
	 */
	private int sourceid = 0;
	private RelativeLayout glSurfaceRl,loading;
	public VideoViewEx mVideoView;
	private ImageView call_img;
	/**
	 * Caller's address read from the launching intent in initData; it becomes the player's target
	 * in onAnswer.
	 */
	public static String mCurrRevIP;
	public static int mCurrRevPort;
	public String mCurrImgUrl = "";
	/**
	 * After initData these two fields point at the same object.
	 */
	public DeviceInfo mCurrDevInfo,mHostDevInfo;
	public PlayerBase mPlayer = null;
	public Thread mLoadThread=null;
	private LinearLayout page_answer,page_calling;
	/**
	 * Static run flag, set when the call screen starts and cleared by both hang-up paths.
	 */
	public static boolean mIsRunning = true;
	/**
	 * True while a call is answered; while set, finish and the back key only show a toast.
	 */
	public boolean isAnswer=false;
	public String mDeviceid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		instance = this;
		// Relies on the application's command client existing when the call screen opens; the
		// observer is removed again in onDestroy.
		SmartRingApplication.getInstance().mCmdClient.AddReceiveObserver(this);
		initView();
		addListener();
		initData();
	}
	private void initView(){
		glSurfaceRl = findViewById(R.id.glSurfaceRl);
		loading = findViewById(R.id.loading);
		call_img = findViewById(R.id.call_img);
		mVideoView = findViewById(R.id.videoview); 
		reject_photo = findViewById(R.id.reject_photo);
		unlock_photo = findViewById(R.id.unlock_photo);
		answer_photo = findViewById(R.id.answer_photo);
		answer_unlock_photo = findViewById(R.id.answer_unlock_photo);
		answer_handup_photo = findViewById(R.id.answer_handup_photo);
		page_calling = findViewById(R.id.page_calling);
		page_answer = findViewById(R.id.page_answer);
		// The calling page shows first; onAnswer swaps it for the answer page.
		page_calling.setVisibility(View.VISIBLE);
		page_answer.setVisibility(View.GONE);
	}
	private void addListener(){
		loading.setOnClickListener(this);
		answer_photo.setOnClickListener(this);
		unlock_photo.setOnClickListener(this);
		reject_photo.setOnClickListener(this);
		answer_unlock_photo.setOnClickListener(this);
		answer_handup_photo.setOnClickListener(this);
	}
	private void initData() {
		if(getIntent() != null){
			mCurrRevIP = getIntent().getStringExtra("ip");
			// 1236 is used when the intent carries no port.
			mCurrRevPort = getIntent().getIntExtra("port", 1236);
			mCurrImgUrl = getIntent().getStringExtra("imgurl");
			mDeviceid = getIntent().getStringExtra("deviceid");
			Log.e("MainActivity", "mCurrImgUrl="+mCurrImgUrl);
			ImageLoader.getInstance().displayImage(mCurrImgUrl, call_img,Tools.getImageLoaderOptions(false));
		}
		
		mCurrDevInfo = new DeviceInfo();
		mCurrDevInfo.mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mCurrDevInfo.mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		mCurrDevInfo.mPhoneProfile = -128;
		mCurrDevInfo.mIP = IPv4Util.getIp(this);
		mCurrDevInfo.mPort = Constants.DEFAULT_CLIENT_PORT;
		// mHostDevInfo is the same object as mCurrDevInfo, so the next two lines replace the local
		// IP and DEFAULT_CLIENT_PORT with the caller's address.
		mHostDevInfo = mCurrDevInfo;
		mHostDevInfo.mIP = mCurrRevIP;
		mHostDevInfo.mPort = mCurrRevPort;
		
		mIsRunning = true;
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// The pattern waits 100 ms, vibrates 400 ms, pauses 100 ms, vibrates 400 ms, and repeats
		// from index 1, so it runs until vibrator.cancel in onAnswer or a hang-up path.
		vibrator.vibrate(new long[]{100,400,100,400}, 1);//震动
		startAlarm();//声音
	}
	public void onAnswer(){
		vibrator.cancel();
		stopAlarm();
		call_img.setVisibility(View.GONE);
		page_calling.setVisibility(View.GONE);
		reject_photo.setVisibility(View.GONE);
		unlock_photo.setVisibility(View.GONE);
		answer_photo.setVisibility(View.GONE);
		page_answer.setVisibility(View.VISIBLE);
		answer_unlock_photo.setVisibility(View.VISIBLE);
		answer_handup_photo.setVisibility(View.VISIBLE);
		
		// The player exists only after answering, which is why onHangup checks it for null and
		// handup never touches it.
		mPlayer = new PlayerFromTCP(this);
		ContentValues nValues = new ContentValues();

		nValues.put("width", 640);
		nValues.put("height", 480);
		nValues.put("mime_type", "video/avc");
		
		// The fixed size and codec go through a ContentValues into mHostDevInfo, from which
		// getVideoParams hands them to the player; the view is sized to 640x480 before playback
		// starts.
		mHostDevInfo.setCodecMode(nValues.getAsString("mime_type"));
		mHostDevInfo.mVideoWidth = nValues.getAsInteger("width");
		mHostDevInfo.mVideoHeight =  nValues.getAsInteger("height");

		int nVideoWidth = mHostDevInfo.mVideoWidth;
		int nVideoHeight = mHostDevInfo.mVideoHeight;
		mVideoView.SetVideoSize(nVideoWidth, nVideoHeight);
		mVideoView.requestLayout();
		
		mHostDevInfo.mTransMode = DeviceInfo.TCP_TRANS;
		
		// The player's target is the caller's host and port joined as "host:port".
		mPlayer.Init(mHostDevInfo.getVideoParams(), mHostDevInfo.mIP + ":" + mHostDevInfo.mPort, mVideoView);
		mPlayer.start(true);

		// Set only after the player has started; from here on finish and back are refused until
		// onHangup clears it.
		isAnswer=true;
		// ANSWER_TIME_OUT ends an answered call through onHangup after 60 * 1000 = 60000 ms.
		mHandler.sendEmptyMessageDelayed(HandlerConstant.ANSWER_TIME_OUT, (60*1000));
	}
	@Override  
    protected void onDestroy() {  
		super.onDestroy();
		instance = null;
		// A pending 60 s hang-up must not run on the destroyed screen.
		mHandler.removeMessages(HandlerConstant.ANSWER_TIME_OUT);
		glSurfaceRl.removeViewAt(0);
		if(SmartRingApplication.getInstance().mCmdClient != null)
			SmartRingApplication.getInstance().mCmdClient.RemoveReceiveObserver(this);
	}  
	
	
	/**
	 * Rejects or ends an unanswered call: stops the ringing, sends the hang-up reply to the server
	 * and closes the screen. It is reached from the reject button, from CALL_TIME_OUT and from the
	 * application's cancel message, which fires only while isAnswer is false.
	 */
	public void handup(){
		vibrator.cancel();
		stopAlarm();
		
		final String nHangupCmd = DataProtocol.HangupResponse();
		// Sent from a worker thread, as the main thread may do no network work.
		new Thread(){
			@Override
			public void run() {
				try {
					SmartRingApplication.getInstance().mCmdClient.send(nHangupCmd.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// isAnswer must be false before finish, or finish would only show a toast.
		mIsRunning = false;
		isAnswer=false;
		finish();
	}
	/**
	 * Ends an answered call: stops the ringing, stops and releases the player, then clears
	 * isAnswer so finish can close the screen. It is reached from the hang-up button and from the
	 * 60 s ANSWER_TIME_OUT.
	 */
	public void onHangup(){
		vibrator.cancel();
		stopAlarm();
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.Release();
			mPlayer = null;
		}
		mIsRunning = false;
		isAnswer=false;
		finish();
	}
	private void startAlarm() {
		// One stream at system volume. load works asynchronously, so the play right after it may
		// find the sample not ready; the completion listener then starts the loop, and loop -1
		// repeats until stopAlarm.
		pool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		//预先加载声音的id
		sourceid = pool.load(this, R.raw.dlj, 0);
		pool.play(sourceid, 1, 1, 0, -1, 1);
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				soundPool.play(sourceid, 2, 2, 0, -1, 1);
			}
		});
	}
	/**
	 * The pool is released after stopping, so it cannot ring again; a new ring needs startAlarm to
	 * build a new pool.
	 */
	private void stopAlarm() {
		pool.stop(sourceid);
		pool.release();
	}
    /**
     * The MAIN_OPEN_DOOR codes report the door-open result, CALL_TIME_OUT rejects the call, and
     * ANSWER_TIME_OUT ends an answered call.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerConstant.MAIN_OPEN_DOOR_SUCCESS:
				showToast("开门成功");
				break;
			case HandlerConstant.MAIN_OPEN_DOOR_FAIL:
				showToast("开门失败");
				break;
			case HandlerConstant.CALL_TIME_OUT:
				handup();
				break;
			case HandlerConstant.ANSWER_TIME_OUT:
				onHangup();
				break;
			}
			Log.e("====================opendoor start: 12833", "deviceid:");
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
    });
	public void onOpenDoorBt(){
		final String nOpenCmd = DataProtocol.OpenDoorRequest(mDeviceid);
		// Sent from a worker thread, as the main thread may do no network work.
		new Thread(){
			@Override
			public void run() {
				try {
					SmartRingApplication.getInstance().mCmdClient.send(nOpenCmd.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	/**
	 * While a call is answered this only shows a toast, so every close from an answered call has
	 * to go through onHangup, which clears isAnswer first.
	 */
	@Override
	public void finish() {
		if(isAnswer){
			showToast("请挂机后再退出");
		}else{
			super.finish();
		}
	}
	@Override 
	public void onBackPressed() { 
		// Back goes through finish, so it is also blocked during an answered call.
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Screen-on is held only while the screen is in front, matching isFront.
		Tools.clearScreenOn(this);	
		isFront = false;
		mVideoView.onPause();
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		isFront = true;
		Tools.keepScreenOn(this);
		mVideoView.onResume();
	}
	/**
	 * Called with each parsed reply from the command client. A reply with request code 128 posts
	 * success when its ResponseHead equals the OK status line, ignoring case, and failure
	 * otherwise; replies with other codes change nothing here.
	 */
	@Override
	public void onHandle(DataResponse aResponse) {
		if(aResponse != null){
			if(!isFront)
				return;
			if("RTSP/1.0 200 OK".equalsIgnoreCase(aResponse.mValues.getAsString("ResponseHead"))){	
				if(aResponse.mResonseReq == 128){
					mHandler.sendEmptyMessage(HandlerConstant.MAIN_OPEN_DOOR_SUCCESS);
				}
			}else if(aResponse.mResonseReq == 128){
				// Any other answer to the open request is a failed door open.
				mHandler.sendEmptyMessage(HandlerConstant.MAIN_OPEN_DOOR_FAIL);
			}
		}
	}
	@SuppressLint("ShowToast")
	private void showToast(String content){
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reject_photo:
			handup();
			break;
		case R.id.unlock_photo:
			onOpenDoorBt();
			break;
		case R.id.answer_photo:
			onAnswer();
			break;
		case R.id.answer_unlock_photo:
			onOpenDoorBt();
			break;
		case R.id.answer_handup_photo:
			// The hang-up button acts only after the call is answered.
			if(isAnswer)
				onHangup();
			break;
		}
	}
}
