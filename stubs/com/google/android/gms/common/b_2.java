/*
 * Stand-in for Google Play services' availability check (not served by any registry). The
 * detectors it guards are the stand-ins beside it, which need no Play services, so it always
 * answers "available" (0).
 */
package com.google.android.gms.common;

import android.content.Context;

public class b_2 {
	private static final b_2 INSTANCE = new b_2();

	/** The shared instance. */
	public static b_2 k() {
		return INSTANCE;
	}

	/** 0 when the services the detectors need are there. */
	public int e(Context context) {
		return 0;
	}

	/** Would tell the user how to fix an unavailable service; there is none to fix here. */
	public void m(Context context, int errorCode) {
	}
}
