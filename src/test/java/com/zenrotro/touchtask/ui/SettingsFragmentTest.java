/*
 * Robolectric tests of the SettingsFragment on the main screen, working its preferences through
 * list clicks. launch builds MainActivity, finds the fragment and clears the activities the
 * first-run flow started, so that later checks see only what the clicks start. click finds a
 * preference's row by identity in the root adapter, clicks that row of the list and idles the
 * looper. The tests cover the listening switches and their link to the default shared preferences,
 * the primary and SD card grant rows, the outside links and the licence dialog.
 */
package com.zenrotro.touchtask.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.zenrotro.touchtask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings list of the main screen, clicked as a user clicks it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	final Application app = RuntimeEnvironment.getApplication();
	MainActivity activity;
	SettingsFragment settings;

	void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
		// The first-run requests MainActivity starts at setup are cleared here so they are not
		// taken for results of clicks.
		shadowOf(app).clearNextStartedActivities();
	}

	void click(String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListView list = settings.getView().findViewById(android.R.id.list);
		// Rows are matched by identity against findPreference, so a key missing from the screen
		// clicks nothing at all.
		for (int position = 0; position < screen.getRootAdapter().getCount(); position++) {
			if (screen.getRootAdapter().getItem(position) == settings.findPreference(key))
				list.performItemClick(null, position, 0);
		}
		// Idled so that toasts, dialogs and started activities from the click are in place before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheSettingsWithListeningOn() {
		launch();
		for (String key : new String[]{"listen_click", "listen_change", "listen_key"}) {
			assertTrue(((SwitchPreference) settings.findPreference(key)).isChecked());
			// The default of false makes this pass only if true was actually stored for the key.
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
		}
		Preference grant = settings.findPreference("grant_primary");
		assertEquals(activity.getString(R.string.pref_grant_primary), grant.getTitle().toString());
	}

	@Test
	public void switchFollowsASettingChangedElsewhere() {
		launch();
		// commit writes at once; the switch then reads false without any relaunch, so the fragment
		// follows changes made outside it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("listen_key", false).commit();
		assertFalse(((SwitchPreference) settings.findPreference("listen_key")).isChecked());
	}

	@Test
	public void grantIsSavedUnderItsNameAndFoundAgain() {
		MainActivityTest.addVolume("primary", true);
		launch();
		ShadowActivity shadow = shadowOf(activity);
		click("grant_primary");
		IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		Intent granted = MainActivityTest.treeGrant("primary:Pictures");
		// Cleared before the result, so a request started because of it would show up.
		shadow.clearNextStartedActivities();
		shadow.receiveResult(request.intent, Activity.RESULT_OK, granted);
		// The flow still waits for the permissions: the storage result does not move it.
		assertNull(shadow.getNextStartedActivity());

		click("grant_primary");
		assertEquals(activity.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
		click("grant_sdcard");
		assertEquals(activity.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());

		// Releases the persisted grant for the tree; afterwards the primary row no longer counts
		// it.
		app.getContentResolver().releasePersistableUriPermission(granted.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		click("grant_primary");
		assertEquals(4, shadow.getNextStartedActivityForResult().requestCode);
		// A non-primary volume, which addVolume makes removable, serves as the SD card.
		MainActivityTest.addVolume("card", false);
		click("grant_sdcard");
		assertEquals(5, shadow.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void linksStartTheirAppsOrSayThereIsNone() {
		launch();
		ShadowActivity shadow = shadowOf(activity);
		click("share");
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.zenrotro.touchtask"));
		click("contact");
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail intent's URI carries the support address as its scheme-specific part.
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		click("privacy");
		assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

		// With no app installed to handle them, both this row and the host app row toast
		// no_app_found.
		click("other_apps");
		assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
		// Reset so that the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		click("tasker");
		assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
		ComponentName main = new ComponentName("net.dinglisch.android.tasker", "net.dinglisch.android.tasker.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers the host app's launcher activity in the shadow package manager, so that the
		// host row can start it by component.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		click("tasker");
		assertEquals(main, shadow.getNextStartedActivity().getComponent());
	}

	@Test
	public void licenceShowsItsText() {
		launch();
		click("license");
		assertEquals(activity.getString(R.string.license), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.lic_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
