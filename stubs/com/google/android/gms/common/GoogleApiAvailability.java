/*
 * Stand-in for Google Play services' availability check. The served one (play-services-base) asks
 * the device for Play services; the detectors it guards here are the stand-ins beside it, which
 * need none, so this one always answers "available" (0).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	/** The shared instance. */
	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** 0 when the services the detectors need are there. */
	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** Would tell the user how to fix an unavailable service; there is none to fix here. */
	public void showErrorNotification(Context context, int errorCode) {
	}
}
