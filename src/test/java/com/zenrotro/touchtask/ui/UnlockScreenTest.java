/*
 * End-to-end tests of the unlock action. editedBundle saves the edit screen's bundle with the
 * screen forced on. fire sends that bundle as the host does, with overlays allowed, and runs the
 * activity the receiver starts. The shadow keyguard then sets the outcome, read through
 * Host.completion or completions, where -1 is the OK case and 2 the failure case named by the
 * tests. setUp picks up the keyguard shadow for each test.
 */
package com.zenrotro.touchtask.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Switch;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnlockScreenTest {
	private ShadowKeyguardManager keyguard;

	@Before
	public void setUp() {
		keyguard = shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE));
	}

	/** The bundle the edit screen saves with "show over the lock screen" switched on. */
	private static Bundle editedBundle() {
		FireUnlockScreen screen = Host.edit(FireUnlockScreen.class,
				"com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, Host.ALL_CAPABILITIES).get();
		((Switch) screen.findViewById(R.id.switchForceScreenOn)).setChecked(true);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("Unlock screen, force the screen on",
				result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		// The same 5000 is what fire passes to Host.fire.
		assertEquals(5000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", -1));
		return result.getBundleExtra(Host.EXTRA_BUNDLE);
	}

	/** Fires the saved bundle as the host does and runs the activity FireReceiver starts. */
	private static ActivityController<UnlockActivity> fire(Bundle bundle) {
		// Overlays allowed so that the receiver can start the activity; the first fire in the
		// refusal test runs without this and gets 2.
		ShadowSettings.setCanDrawOverlays(true);
		// 3 is the answer when the receiver has started the activity, which is then read from the
		// app's started activities.
		assertEquals(3, Host.send(Host.fire(bundle, 5000)).code);
		Intent start = shadowOf(Host.app()).getNextStartedActivity();
		return Robolectric.buildActivity(UnlockActivity.class, start).setup();
	}

	/**
	 * The first completion recorded; callers clear the broadcasts first when an earlier one could
	 * come before it.
	 */
	private static int firstResult() {
		return Host.resultCode(Host.completions().get(0));
	}

	@Test
	public void lockedDeviceAsksToDismissAndReportsOkWhenDismissed() {
		// Locked and secure: no completion is reported yet, and the activity shows over the lock
		// screen and turns the screen on.
		keyguard.setKeyguardLocked(true);
		keyguard.setIsKeyguardSecure(true);
		Activity activity = fire(editedBundle()).get();
		assertTrue(Host.completions().isEmpty());
		assertTrue(shadowOf(activity).getShowWhenLocked());
		assertTrue(shadowOf(activity).getTurnScreenOn());

		keyguard.setKeyguardLocked(false);   // the user gets past the keyguard
		assertEquals(-1, Host.resultCode(Host.completion()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedStartCancelledDismissalOrTimeoutReportsFailure() {
		assertEquals("no overlay permission nor accessibility service", 2, Host.send(Host.fire(editedBundle(), 5000)).code);

		keyguard.setKeyguardLocked(true);
		Activity activity = fire(editedBundle()).get();
		keyguard.setKeyguardLocked(true);   // the user backs out of the keyguard
		assertEquals(2, firstResult());
		assertTrue(activity.isFinishing());

		// Cleared so that the completion firstResult reads next belongs to this fire and not to
		// the one above.
		shadowOf(Host.app()).clearBroadcastIntents();
		ActivityController<UnlockActivity> waiting = fire(editedBundle());
		// Advances the main looper 2.5 s without any keyguard change; the activity is finishing by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(waiting.get().isFinishing());
		waiting.destroy();   // what the system does with a finishing activity
		assertEquals(2, firstResult());
	}

	@Test
	public void unlockedDeviceReportsOkOnce() {
		keyguard.setKeyguardLocked(false);
		ActivityController<UnlockActivity> unlock = fire(editedBundle());
		// Unlocked from the start, the activity finishes at once; the OK result is read after
		// destroy, as the system would do with it.
		assertTrue(unlock.get().isFinishing());
		unlock.destroy();
		assertEquals(-1, Host.resultCode(Host.completion()));
	}
}
