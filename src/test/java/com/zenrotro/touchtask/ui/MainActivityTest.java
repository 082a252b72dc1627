/*
 * Robolectric tests that run MainActivity's first-run sequence: runtime permissions (request 1),
 * the primary storage tree (4), the battery exemption (2), the overlay dialog and overlay settings
 * (3), then the accessibility dialog and settings. Each test first sets the shadow system state:
 * volumes, granted permissions, rationale flags, battery exemption and overlay ability. It then
 * builds the activity and answers each request it starts through ShadowActivity.receiveResult or
 * Host.answer, checking which request or dialog comes next. Several tests recreate the activity
 * partway through a step, to check that the saved flow resumes without asking twice. addVolume and
 * treeGrant are also used by the other screen tests.
 */
package com.zenrotro.touchtask.ui;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** The first-run flow and the storage grants of the main screen, driven as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The two runtime permissions the first step asks for; the first test compares them as a set,
	 * so their order is not checked.
	 */
	static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
	/**
	 * The Robolectric application; its shadow grants permissions and records the activities
	 * started from it.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers a mounted volume at /storage/<id> with the shadow StorageManager; a primary volume
	 * is marked non-removable and any other removable, and the SD card cases use addVolume("card",
	 * false).
	 */
	static void addVolume(String id, boolean primary) {
		StorageManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(id, new File("/storage/" + id), id,
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(primary).setIsRemovable(!primary).build());
	}

	/** What the tree picker returns: the tree with a persistable read and write grant. */
	static Intent treeGrant(String documentId) {
		// Uri.encode escapes the colon, so "primary:" becomes primary%3A in the tree path, as in
		// the trees the external storage provider hands out.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(documentId));
		// The read, write and persistable flags are those of a picker result that can be kept;
		// SettingsFragmentTest later releases the persisted grant to make it count as missing.
		return new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
	}

	/** Permissions held and battery exempt, so that the flow goes straight to the overlay step. */
	void skipToOverlayStep() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	/**
	 * Idles the main looper after the click, so that a dialog or activity the click posts exists
	 * before the test looks for it.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the text of the view with id R.id.message; used for the overlay dialog, whose view
	 * also holds R.id.checkBox, while the other dialogs are read through
	 * ShadowAlertDialog.getMessage.
	 */
	static String messageOf(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/**
	 * With one primary volume the order traced is 1, 4, 2, overlay dialog, 3, accessibility
	 * dialog; a cancelled battery or overlay result still moves the flow on.
	 */
	@Test
	public void firstRunAsksEachStepInTurn() {
		addVolume("primary", true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult ask = Host.permissionRequest(activity);
		assertEquals(1, ask.requestCode);
		// Compared as sets, so only which permissions are requested matters, not their order.
		assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)),
				new HashSet<>(Arrays.asList(ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))));

		// Granted in the shadow before the answer is delivered, so that a permission check made
		// after it sees both as held.
		shadowOf(app).grantPermissions(PERMISSIONS);
		Host.answer(activity, ask, PackageManager.PERMISSION_GRANTED);
		// Granted storage permission plus a primary volume leads to the tree request, code 4.
		IntentForResult primary = shadow.getNextStartedActivityForResult();
		assertEquals(4, primary.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, primary.intent.getAction());

		// No SD card: that step passes on to the battery request.
		shadow.receiveResult(primary.intent, Activity.RESULT_OK, treeGrant("primary:"));
		IntentForResult battery = shadow.getNextStartedActivityForResult();
		assertEquals(2, battery.requestCode);
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
		// The battery request names this app as a package: URI.
		assertEquals("package:" + app.getPackageName(), battery.intent.getDataString());

		// RESULT_CANCELED with no data: refusing the exemption does not stop the flow, which moves
		// on to the overlay dialog.
		shadow.receiveResult(battery.intent, Activity.RESULT_CANCELED, null);
		AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.overlay_permission), messageOf(overlay));
		click(overlay, DialogInterface.BUTTON_POSITIVE);
		IntentForResult overlayRequest = shadow.getNextStartedActivityForResult();
		assertEquals(3, overlayRequest.requestCode);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest.intent.getAction());

		// Cancelling in the overlay settings leads to the accessibility dialog.
		shadow.receiveResult(overlayRequest.intent, Activity.RESULT_CANCELED, null);
		AlertDialog accessibility = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_access), shadowOf(accessibility).getMessage().toString());
		click(accessibility, DialogInterface.BUTTON_POSITIVE);
		// The accessibility settings are started without a request code, so they are read with
		// getNextStartedActivity and not the ForResult variant.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
	}

	/**
	 * No volume is added here, and the rationale flag for RECORD_AUDIO makes the reasons dialog
	 * come before any system request.
	 */
	@Test
	public void reasonsComeBeforeTheRequestAndDenialGoesOn() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Nothing is started yet: the system request waits until the reasons dialog is confirmed.
		assertNull(shadow.getNextStartedActivityForResult());
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.reason_record_audio), shadowOf(rationale).getMessage().toString());

		click(rationale, DialogInterface.BUTTON_POSITIVE);
		IntentForResult ask = Host.permissionRequest(activity);
		assertEquals(1, ask.requestCode);
		// Refused: without the storage permission no storage root is asked for.
		Host.answer(activity, ask, PackageManager.PERMISSION_DENIED);
		// A denial goes straight on to the battery request, code 2.
		assertEquals(2, shadow.getNextStartedActivityForResult().requestCode);
	}

	/**
	 * Counts the dialogs still showing; the filter drops dismissed ones, and distinct counts a
	 * dialog once even if it is recorded more than once.
	 */
	static long showingDialogs() {
		return ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()).distinct().count();
	}

	/**
	 * Two recreations: one while the reasons dialog shows and one while the system permission
	 * request is open.
	 */
	@Test
	public void recreatedDuringThePermissionStepAsksOnce() {
		addVolume("primary", true);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// recreated while the reasons show: Android restores them, and they are not shown twice
		controller.recreate();
		// Idling runs whatever the new activity posted, so a second reasons dialog, if one were
		// shown, would be counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, showingDialogs());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, showingDialogs());

		// recreated while the system's request is open: nothing more is asked, and its answer goes on
		IntentForResult ask = Host.permissionRequest(controller.get());
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, showingDialogs());
		// The recreated activity starts no new request of its own.
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		shadowOf(app).grantPermissions(PERMISSIONS);
		Host.answer(controller.get(), ask, PackageManager.PERMISSION_GRANTED);
		// With a primary volume present, the answer moves on to the tree request, code 4.
		assertEquals(4, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
	}

	/**
	 * Ticking the checkbox and choosing No skips the overlay settings; a fresh activity built
	 * afterwards, with no saved state, opens straight on the accessibility dialog, so the choice
	 * outlives the instance.
	 */
	@Test
	public void overlayNoGoesToAccessibilityAndIsRemembered() {
		ShadowSettings.setCanDrawOverlays(false);
		skipToOverlayStep();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) overlay.findViewById(R.id.checkBox)).setChecked(true);
		click(overlay, DialogInterface.BUTTON_NEGATIVE);
		// No starts nothing: the overlay settings are not opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog accessibility = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_access_title), shadowOf(accessibility).getTitle().toString());

		// A new activity, not a recreation: no Bundle carries the earlier choice into it.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(activity.getString(R.string.error_access_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * After recreation the old overlay dialog is dismissed and a new one shows; its positive
	 * button starts request 3 from the new instance.
	 */
	@Test
	public void recreatedFlowShowsItsDialogAgain() {
		skipToOverlayStep();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		controller.recreate();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, after);
		assertFalse(before.isShowing());
		assertTrue(after.isShowing());
		click(after, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
	}

	/**
	 * Recreation done by hand: save the first instance's state, build a second from that Bundle
	 * through create and start only, deliver the battery result before resume, then idle.
	 */
	@Test
	public void recreatedFlowTakesThePendingResultWithoutAskingAgain() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// Permissions held and no volume: the first request is the battery one, code 2.
		assertEquals(2, shadowOf(first.get()).getNextStartedActivityForResult().requestCode);
		Bundle saved = new Bundle();
		first.saveInstanceState(saved);
		// Cleared so that anything found next was started by the second instance.
		shadowOf(app).clearNextStartedActivities();

		// Android hands the result to the new activity before it resumes.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).create(saved).start().get();
		second.onActivityResult(2, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The battery request is not repeated; the cancelled result moves the flow to the overlay
		// dialog.
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals(second.getString(R.string.overlay_permission), messageOf(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
