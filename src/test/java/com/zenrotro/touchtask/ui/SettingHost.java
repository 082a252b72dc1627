package com.zenrotro.touchtask.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Plays the automation host's side of an action: the fire intent, and the completions it gets back. */
public final class SettingHost {
	static final String COMPLETE = "host.test.COMPLETE";

	private SettingHost() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The FIRE_SETTING intent with the saved bundle, a completion intent and a timeout hint. */
	public static Intent fireIntent(Bundle bundle, int timeoutMs) {
		Bundle hints = new Bundle();
		hints.putInt("net.dinglisch.android.tasker.hints.TIMEOUT", timeoutMs);
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
				.putExtra("net.dinglisch.android.tasker.extras.HINTS", hints)
				.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
						new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
	}

	/** The completion broadcasts received so far, in order. */
	public static List<Intent> completions() {
		List<Intent> result = new ArrayList<>();
		for (Intent i : shadowOf((android.app.Application) context()).getBroadcastIntents())
			if (COMPLETE.equals(i.getAction())) result.add(i);
		return result;
	}

	public static int firstResult() {
		List<Intent> done = completions();
		return done.isEmpty() ? Integer.MIN_VALUE
				: done.get(0).getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", Integer.MIN_VALUE);
	}

	public static Bundle firstVariables() {
		return completions().get(0).getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
	}
}
