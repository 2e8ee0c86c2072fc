/*
 * Stand-in for Google Play Services instance id: starting the service means the token was
 * refreshed, so it calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		onTokenRefresh();
	}

	public void onTokenRefresh() {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
