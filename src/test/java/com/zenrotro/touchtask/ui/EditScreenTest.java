/*
 * Exercises the plugin edit screens through Host.edit. A condition screen is round-tripped with
 * host variables, validation and blurb length; a setting screen requests a timeout only when the
 * host has capabilities; a saved setting is shown and then left without saving; and a menu is
 * built on a theme without an action bar. One test also checks that Key and SwipeGestureItem hash
 * by code.
 */
package com.zenrotro.touchtask.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.commands.ChangeSettingCommand;
import app.commands.GlobalAction;
import app.commands.OverlayEventsCommand;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
	/**
	 * These are the two actions a host uses to open a condition screen or a setting screen for
	 * editing.
	 */
	private static final String EDIT_CONDITION = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
	private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

	@Test
	public void conditionScreenRoundTripWithVariables() {
		// The saved bundle selects event "1", which the list shows as checked row 1.
		Bundle saved = OverlayEventsCommand.newOverlayEventsBundle("", new java.util.ArrayList<>(java.util.List.of("1")));
		// The last argument passes one host variable as name, label and description, one per line.
		QueryOverlay screen = Host.edit(QueryOverlay.class, EDIT_CONDITION, saved, Host.ALL_CAPABILITIES,
				"%count\nCount\nHow many").get();
		ListView list = screen.findViewById(R.id.listview);
		assertTrue("saved event shown", list.isItemChecked(1));

		// With no event checked, saving is refused and the screen stays open.
		list.setItemChecked(1, false);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		assertFalse("invalid configuration keeps the screen open", screen.isFinishing());

		list.setItemChecked(0, true);
		EditText name = screen.findViewById(R.id.editTextName);
		name.setText("bar");
		// With the cursor at 0 the variable goes in before "bar", giving "%countbar".
		name.setSelection(0);
		screen.findViewById(R.id.imageButtonNameVar).performClick();
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Count", dialog.getListView().getAdapter().getItem(0).toString().split(" - ")[1]);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("%countbar", name.getText().toString());
		// The long name makes the blurb run past 60 characters, so the result shows it cut to
		// exactly 60.
		name.setText("a name long enough to push the blurb past sixty characters");

		// Back does nothing here, so only the save or don't-save menu items close the screen.
		screen.onBackPressed();
		assertFalse("back is ignored", screen.isFinishing());
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		assertTrue(screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bundle bundle = result.getBundleExtra(Host.EXTRA_BUNDLE);
		assertTrue(new OverlayEventsCommand().isBundleValid(bundle));
		// NAME is listed as a replace key, so the host may put variable values into the name.
		assertEquals("com.zenrotro.touchtask.extra.NAME",
				bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
		assertEquals(60, result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB").length());
		assertEquals(4, result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES").length);
	}

	@Test
	public void settingScreenRequestsTimeoutOnlyFromSynchronousHosts() {
		Bundle saved = GlobalAction.createGlobalActionBundle(null, android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK);
		// Capabilities 0 gives no timeout extra (the default -1 comes back), while full
		// capabilities give 30000 ms.
		for (int capabilities : new int[]{0, Host.ALL_CAPABILITIES}) {
			FirePerformGlobal screen = Host.edit(FirePerformGlobal.class, EDIT_SETTING, saved, capabilities).get();
			shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK,
					result.getBundleExtra(Host.EXTRA_BUNDLE).getInt("com.zenrotro.fingertask.extra.TYPE"));
			assertEquals(capabilities == 0 ? -1 : 30000,
					result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", -1));
		}
	}

	@Test
	public void keysAndGesturesEqualByCodeHashAlike() {
		// Objects with the same code but different labels must hash alike.
		assertEquals(new Key(24, "Volume up").hashCode(), new Key(24, "VOLUME_UP").hashCode());
		assertEquals(new SwipeGestureItem(1, "Up").hashCode(), new SwipeGestureItem(1, "Swipe up").hashCode());
	}

	@Test
	public void settingScreenShowsSavedConfigurationAndDontSaveReturnsNothing() {
		// The bundle holds action 1 and setting 2, and the spinners must select exactly those
		// values.
		Bundle saved = ChangeSettingCommand.newSettingBundle(null, 1, 2);
		FirePerformSetting screen = Host.edit(FirePerformSetting.class, EDIT_SETTING, saved, 0).get();
		assertEquals(2, ((ActionItem) ((Spinner) screen.findViewById(R.id.spinnerSetting)).getSelectedItem()).getValue());
		assertEquals(1, ((ActionItem) ((Spinner) screen.findViewById(R.id.spinnerAction)).getSelectedItem()).getValue());
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}

	@Test
	public void screenWithoutActionBarBuildsItsMenu() {
		// The screen is opened as if by that package, which is first given an icon.
		shadowOf(Host.app().getPackageManager()).setApplicationIcon("net.dinglisch.android.taskerm", new android.graphics.drawable.ColorDrawable());
		ActivityController<FirePerformGlobal> controller = Robolectric.buildActivity(FirePerformGlobal.class, new Intent(EDIT_SETTING));
		// The theme is set before setup, so the screen is created with no action bar and its menu
		// has to open through openOptionsMenu.
		controller.get().setTheme(android.R.style.Theme_Material_NoActionBar);
		shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
		FirePerformGlobal screen = controller.setup().get();
		screen.openOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().hasVisibleItems());
	}
}
