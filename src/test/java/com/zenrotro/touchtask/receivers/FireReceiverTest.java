/*
 * Fires setting bundles at the receiver as the host would, and checks the effect on the default
 * shared preferences. It also checks that a parsed list point survives parcelling, and that
 * bundles failing validation get code 0 and leave the preferences untouched.
 */
package com.zenrotro.touchtask.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.core.ListPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.commands.ChangeSettingCommand;
import app.commands.KeyQueryCommand;

@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

	private void fire(Bundle bundle) {
		// Wraps the bundle as the host's fire intent and sends it; the answer is not checked here.
		Host.send(Host.fire(bundle, 1000));
	}

	@Test
	public void changeSettingEnablesDisablesAndToggles() {
		String[] keys = {"listen_click", "listen_change", "listen_key"};
		// Setting index i controls keys[i]: operation 1 turns it off, 2 toggles it (off to on,
		// then on to off) and 0 turns it on. Each step is checked against the opposite default, so
		// a key that was never written fails.
		for (int setting = 0; setting < keys.length; setting++) {
			fire(ChangeSettingCommand.newSettingBundle(null, 1, setting));
			assertFalse(keys[setting], prefs.getBoolean(keys[setting], true));
			fire(ChangeSettingCommand.newSettingBundle(null, 2, setting));
			assertTrue(keys[setting], prefs.getBoolean(keys[setting], false));
			fire(ChangeSettingCommand.newSettingBundle(null, 2, setting));
			assertFalse(keys[setting], prefs.getBoolean(keys[setting], true));
			fire(ChangeSettingCommand.newSettingBundle(null, 0, setting));
			assertTrue(keys[setting], prefs.getBoolean(keys[setting], false));
		}
	}

	@Test
	public void aParcelledListPointKeepsItsName() {
		Parcel parcel = Parcel.obtain();
		FireReceiver.parseListPoint("list 2 3").writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start past the
		// written data.
		parcel.setDataPosition(0);
		assertEquals("list", ListPoint.CREATOR.createFromParcel(parcel).getName());
		parcel.recycle();
	}

	@Test
	public void bundlesThatFailValidationAreIgnored() {
		Bundle missingKey = ChangeSettingCommand.newSettingBundle(null, 1, 0);
		missingKey.remove("com.zenrotro.touchtask.extra.SETTING");
		Bundle condition = KeyQueryCommand.newKeyQueryBundle(1, new java.util.ArrayList<>());
		Bundle unknown = ChangeSettingCommand.newSettingBundle(null, 1, 0);
		unknown.putInt("com.zenrotro.meteotask.extra.OPERATION", 99);
		// Covers a null bundle, one without the setting key, a condition bundle, and one with 99
		// put under that operation key. Each gets code 0, and listen_click is never switched off.
		for (Bundle bundle : new Bundle[]{null, missingKey, condition, unknown}) {
			assertEquals(0, Host.send(Host.fire(bundle, 1000)).code);
			assertTrue(prefs.getBoolean("listen_click", true));
		}
	}
}
