/*
 * Stand-in for Google Play Services cloud messaging: a service started with a message's data as
 * its intent extras ("from" names the sender) hands them to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Bundle data = new Bundle(intent.getExtras());
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
	}

	public void onMessageReceived(String from, Bundle data) {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
