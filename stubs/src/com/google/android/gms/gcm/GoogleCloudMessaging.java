/*
 * Stand-in for Google Play Services cloud messaging (not served by any registry here).
 */
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}
}
