/*
 * The Application subclass stores itself in the static instance when created, and
 * ContainerActivity.handleException uses that for its toasts. Analytics trackers are built lazily,
 * one per TrackerName, and cached for the life of the process.
 */
package com.pellaTia.apptc20.activities;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one analytics tracker per kind.
 */
public class GoogleAnalyticsApp extends Application {
	public enum TrackerName { APP_TRACKER }

	/**
	 * Null until onCreate has run, so static users must check it.
	 */
	static GoogleAnalyticsApp instance;
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Synchronized so that two first calls cannot build two trackers for one name; the tracker id
	 * is the package name plus "." plus the enum name, for example ending in ".APP_TRACKER".
	 */
	public synchronized Tracker getTracker(TrackerName nome) {
		if (!trackers.containsKey(nome))
			trackers.put(nome, GoogleAnalytics.getInstance(this).newTracker(getPackageName() + "." + nome));
		return trackers.get(nome);
	}
}
