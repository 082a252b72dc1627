package com.zenrotro.touchtask.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Switch;

import com.zenrotro.touchtask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockScreenTest {
	private ShadowKeyguardManager keyguard;

	@Before
	public void setUp() {
		keyguard = shadowOf((KeyguardManager) SettingHost.context().getSystemService(Context.KEYGUARD_SERVICE));
	}

	/** The bundle the edit screen saves with "show over the lock screen" switched on. */
	private static Bundle editedBundle() {
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
		FireUnlockScreen screen = Robolectric.buildActivity(FireUnlockScreen.class, edit).setup().get();
		((Switch) screen.findViewById(R.id.switchForceScreenOn)).setChecked(true);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Unlock screen, force the screen on",
				result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		return result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	}

	/** Fires the action the way FireReceiver starts UnlockActivity for an ordered broadcast. */
	private static ActivityController<UnlockActivity> fire(Bundle bundle) {
		Intent fire = SettingHost.fireIntent(bundle, 5000);
		Intent start = new Intent(SettingHost.context(), UnlockActivity.class)
				.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", fire)
				.putExtra("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED",
						bundle.getBoolean("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED", true))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(UnlockActivity.class, start).setup();
	}

	@Test
	public void lockedDeviceAsksToDismissAndReportsOkWhenDismissed() {
		keyguard.setKeyguardLocked(true);
		keyguard.setIsKeyguardSecure(true);
		Activity activity = fire(editedBundle()).get();
		assertTrue(SettingHost.completions().isEmpty());
		assertTrue(shadowOf(activity).getShowWhenLocked());
		assertTrue(shadowOf(activity).getTurnScreenOn());

		keyguard.setKeyguardLocked(false);   // the user gets past the keyguard
		assertEquals(-1, SettingHost.firstResult());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledDismissalOrTimeoutReportsFailure() {
		keyguard.setKeyguardLocked(true);
		Activity activity = fire(editedBundle()).get();
		keyguard.setKeyguardLocked(true);   // the user backs out of the keyguard
		assertEquals(2, SettingHost.firstResult());
		assertTrue(activity.isFinishing());

		shadowOf(activity.getApplication()).clearBroadcastIntents();
		ActivityController<UnlockActivity> waiting = fire(editedBundle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(waiting.get().isFinishing());
		waiting.destroy();   // what the system does with a finishing activity
		assertEquals(2, SettingHost.firstResult());
	}

	@Test
	public void unlockedDeviceReportsOk() {
		keyguard.setKeyguardLocked(false);
		Activity activity = fire(editedBundle()).get();
		assertEquals(-1, SettingHost.firstResult());
		assertTrue(activity.isFinishing());
	}
}
