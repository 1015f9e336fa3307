/*
 * Runs as a started, unbound service. Unless the start intent says it came from the activity, it
 * sends a network-change broadcast at most once every five seconds, and it starts itself again
 * when destroyed.
 */
package com.camera.smartring.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class SmartRingService extends Service {
	private long lastTime;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void checkNet(){
		long now = System.currentTimeMillis();
		// lastTime begins at 0, so the first call always broadcasts, and any later call within
		// 5000 ms of the last broadcast does nothing.
		if(now - lastTime >=5000){
			lastTime=now;
			Intent checkIntent = new Intent("com.camera.smartring.net_change");
			sendBroadcast(checkIntent);
			System.out.println("send--net_change");
		}

}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("SmartRingService--onStartCommand");
		boolean fromActivity = false;
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				String whereFrom = bundle.getString("from",null);
				// Only the exact extra "from" = "activity" suppresses the broadcast; a null
				// intent, missing extras or any other value counts as not coming from the
				// activity.
				if(whereFrom!=null && whereFrom.equals("activity")){
					fromActivity=true;
					System.out.println("Service-start-fromActivity");
				}

			}
		}

		if(!fromActivity){// only broadcast when not started from the activity
			checkNet();
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		System.out.println("SmartRingService--onDestroy");
		// Asks for a fresh start of this same service before teardown, so a stop is followed by a
		// start command without the "from" extra, which runs checkNet.
		startService(new Intent(this, SmartRingService.class));
		super.onDestroy();
	}

}
