/*
 * Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android): not the
 * analytics service; nothing is tracked or sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Tracks the start and stop of activities; here it does nothing.
 */
public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
