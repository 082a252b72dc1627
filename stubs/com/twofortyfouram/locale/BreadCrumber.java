/*
 * Stand-in for the Locale plug-in SDK's breadcrumb helper (not served by any registry): the
 * host passes the path of screens that led to the edit screen, and the screen shows it with its
 * own name appended. Written from the app's callers.
 */
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber {
	static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

	private BreadCrumber() {
	}

	public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent == null ? null : intent.getStringExtra(EXTRA_BREADCRUMB);
		return breadcrumb == null ? currentCrumb : breadcrumb + " > " + currentCrumb;
	}
}
