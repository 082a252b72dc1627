/*
 * Walks the user through a chain of setup requests on launch: runtime permissions, primary storage
 * and SD card access grants, a battery-optimization exemption, the overlay permission and finally
 * a prompt to enable the accessibility service. An EasyFlow state machine holds the chain. When a
 * state is entered, its handler either triggers the event that leads to the next state or starts a
 * request and leaves the trigger to a dialog button, onActivityResult (request codes 2 to 5) or
 * onRequestPermissionsResult. Flow state is saved in the instance Bundle and restored in onCreate.
 * Cancelled storage grants are remembered in default shared preferences so later launches skip
 * those requests.
 */
package com.zenrotro.touchtask.ui;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import common.android.support.utils.PermissionRequesterProvider;
import common.android.support.utils.PermissionRequester;

import com.apipas.easyflow.android.EasyFlow;
import com.apipas.easyflow.android.Event;
import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.FlowBuilder;
import com.apipas.easyflow.android.State;
import com.apipas.easyflow.android.Transition;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootHelper;
import com.zenrotro.touchtask.R;

import java.util.HashMap;
import java.util.List;

/**
 * Each step handler below triggers its own step when there is nothing to ask; otherwise the
 * dialog callbacks, onActivityResult or onRequestPermissionsResult make that call.
 */
public class MainActivity extends Activity implements PermissionRequesterProvider,
		Preference.OnPreferenceClickListener {
	/**
	 * Setup states, visited in the order permissions, primary storage, SD card, doze, overlay
	 * message, overlay permission, accessibility message; buildFlow gives each one an enter
	 * handler.
	 */
	private final State askPermissionsFlag = FlowBuilder.state("ASK_PERMISSIONS");
	private final State askPrimaryStorageFlag = FlowBuilder
			.state("ASK_PRIMARY_STORAGE");
	private final State askSdStorageFlag = FlowBuilder
			.state("ASK_SD_STORAGE");
	private final State askDozeFlag = FlowBuilder.state("ASK_DOZE");
	private final State showOverlayMsgFlag = FlowBuilder.state("SHOW_OVERLAY_MSG");
	private final State askOverlayPermFlag = FlowBuilder.state("ASK_OVERLAY_PERM");
	private final State showAccessibilityMsgFlag = FlowBuilder
			.state("SHOW_ACCESSIBILITY_MSG");

	/**
	 * Events that leave a state: batteryStep leaves the doze state, overlayDialogStep goes from
	 * the overlay message to the overlay permission request, and overlayStep and
	 * overlayFallbackStep both end at the accessibility message.
	 */
	private final Event permissionsStep = FlowBuilder.event();
	private final Event batteryStep = FlowBuilder.event();
	private final Event primaryStorageStep = FlowBuilder.event();
	private final Event sdCardStep = FlowBuilder.event();
	private final Event overlayStep = FlowBuilder.event();
	private final Event overlayDialogStep = FlowBuilder.event();
	private final Event overlayFallbackStep = FlowBuilder.event();

	/**
	 * Built in onCreate; handlers called from outside the flow trigger events through
	 * flow.getContext().
	 */
	private EasyFlow flow;
	private PermissionRequester delegate = new PermissionRequester(this);
	/**
	 * The one dialog this activity tracks: the overlay dialog replaces any dialog still showing,
	 * the accessibility dialog is not shown while one is, and onDestroy dismisses it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Looks up, requests and stores the storage roots kept under the keys "defroot" and
	 * "defsdcard".
	 */
	private RootHelper rootManager;

	/**
	 * Returns true when the flow may continue at once: below M, with no PowerManager, when already
	 * exempt, or when the settings screen cannot be started. Returns false only after launching
	 * request code 2, whose result triggers batteryStep.
	 */
	@SuppressLint("BatteryLife")
	private boolean requestIgnoreBatteryOptimization() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pm == null) return true;
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				// A failed launch falls through to true, so the chain does not stall at this step.
				try {
					startActivityForResult(intent, 2);
					return false;
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when the user chose not to see the dialog again, so the caller advances itself;
	 * otherwise shows the dialog and returns false, leaving the advance to onOverlayPositive or
	 * onOverlayNegative.
	 */
	private boolean showOverlayPermissionDialog() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(!pref.getBoolean("dont_show_again_overlay_perm", false)) {
			LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			@SuppressLint("InflateParams") View checkBoxView = inflater.inflate(R.layout.dont_show_again, null);
			final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);
			final TextView message = (TextView) checkBoxView.findViewById(R.id.message);
			message.setText(R.string.overlay_permission);
			// The dialog cannot be cancelled, so one of the two button handlers always runs and
			// moves the flow on.
			builder.setTitle(R.string.info)
					.setView(checkBoxView)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> MainActivity.this.onOverlayPositive(checkBox, dialog, which))
					.setNegativeButton(android.R.string.no, (dialog, which) -> MainActivity.this.onOverlayNegative(checkBox, dialog, which));
			// Dismisses any earlier dialog so that alertDialog refers only to the dialog now
			// shown.
			if(alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = builder.create();
			alertDialog.show();
		} else return true;
		return false;
	}

	/**
	 * True below Q, when overlays are already allowed, or on a low-RAM device. Example: a Q device
	 * that is not low-RAM and lacks the permission gets false, so onOverlayStep shows the dialog.
	 */
	public static boolean hasOverlayPermission(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context) ||
				(manager != null && manager.isLowRamDevice());
	}

	/**
	 * Shows nothing if the service is already enabled or another dialog is still showing.
	 */
	private void showAccessibilityDialog() {
		if(!isAccessibilityServiceEnabled(MainActivity.this)) {
			if(alertDialog != null && alertDialog.isShowing()) return;
			alertDialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.error_access_title)
					.setIcon(R.drawable.ic_accessibility)
					.setMessage(R.string.error_access)
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
					.setPositiveButton(R.string.options, this::openAccessibilitySettings)
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Returns true when "defroot" already has access or the request cannot be launched; returns
	 * false after launching request code 4.
	 */
	private boolean requestPrimaryStorageAccess() {
		Root root = rootManager.getRoot("defroot");
		if(root != null && root.hasAccess(this)) return true;
		try {
			startActivityForResult(rootManager.getPrimaryStorageIntent(this), 4);
			return false;
		} catch (Exception e){ }
		return true;
	}

	/**
	 * Returns false only after launching request code 5, whose result is handled in
	 * onActivityResult.
	 */
	private boolean requestSdCardAccess() {
		// Below Q no SD card request is made. A null intent from getSdCardIntent also skips the
		// request.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
		Root root = rootManager.getRoot("defsdcard");
		if(root != null && root.hasAccess(this)) return true;
		Intent intent = rootManager.getSdCardIntent(this);
		if(intent == null) return true;
		try {
			startActivityForResult(intent, 5);
			return false;
		} catch (Exception e){ }
		return true;
	}

	// permissions -> primary storage -> sd card -> doze -> overlay -> accessibility
	private void buildFlow() {
		// Transitions are wired from the end backwards: each transit call hangs the later
		// transitions off an earlier one, and builder.transit attaches the whole chain to the
		// start state.
		FlowBuilder builder = FlowBuilder.from(askPermissionsFlag, "main");
		Transition toPrimaryStorage = permissionsStep.to(askPrimaryStorageFlag);
		Transition toSdStorage = primaryStorageStep.to(askSdStorageFlag);
		Transition toDoze = sdCardStep.to(askDozeFlag);
		Transition toOverlayMsg = batteryStep.to(showOverlayMsgFlag);
		Transition toOverlayPerm = overlayDialogStep.to(askOverlayPermFlag);
		// The overlay message state has two exits: overlayDialogStep to the permission request, or
		// overlayStep straight to the accessibility message. The permission request state leaves
		// only by overlayFallbackStep.
		toOverlayPerm.transit(overlayFallbackStep.finish(showAccessibilityMsgFlag));
		toOverlayMsg.transit(toOverlayPerm, overlayStep.finish(showAccessibilityMsgFlag));
		toDoze.transit(toOverlayMsg);
		toSdStorage.transit(toDoze);
		toPrimaryStorage.transit(toSdStorage);
		builder.transit(toPrimaryStorage);
		flow = builder.build();
		// Handlers attach after the flow is built. Each flag's handler decides whether to trigger
		// its step immediately or wait for a result.
		askPermissionsFlag.whenEnter(this::onRecordAudioStep);
		askDozeFlag.whenEnter(this::onBatteryStep);
		showOverlayMsgFlag.whenEnter(this::onOverlayStep);
		askOverlayPermFlag.whenEnter(this::onOverlayRequestStep);
		showAccessibilityMsgFlag.whenEnter(this::onAccessibilityStep);
		askPrimaryStorageFlag.whenEnter(this::onPrimaryStorageStep);
		askSdStorageFlag.whenEnter(this::onSdCardStep);
	}

	/**
	 * Scans enabled services that give generic feedback for one whose settings activity is this
	 * class. With no AccessibilityManager or no match, the result is false.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if(accessibilityManager == null) return false;

		List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
		for (AccessibilityServiceInfo service : runningServices) {
			String name = service.getSettingsActivityName();
			if(name != null && name.equals(MainActivity.class.getName())) return true;
		}
		return false;
	}

	/**
	 * Has the DialogInterface.OnClickListener shape so it can serve as the positive button. If the
	 * settings screen cannot open, a toast is shown instead.
	 */
	private void openAccessibilitySettings(DialogInterface dialog, int which){
		try {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e){
			Toast.makeText(this, R.string.accessibility_not_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public PermissionRequester getPermissionRequester() {
		return delegate;
	}

	/**
	 * Requests record-audio and write-storage permissions with reason strings under request code
	 * 1. When checkAndRequest returns true the step advances at once; otherwise
	 * onRequestPermissionsResult triggers permissionsStep.
	 */
	private void onRecordAudioStep(State step, FlowContext context) {
		HashMap<String, Integer> reasons = new HashMap<>();
		reasons.put(Manifest.permission.RECORD_AUDIO, R.string.reason_record_audio);
		reasons.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.reason_write_external);
		if(delegate.checkAndRequest(reasons, 1))
			permissionsStep.trigger(flow.getContext());
	}

	private void onBatteryStep(State step, FlowContext context) {
		if(requestIgnoreBatteryOptimization()) batteryStep.trigger(context);
	}

	private void onOverlayStep(State step, FlowContext context) {
		// Overlay permission already present, or the dialog opted out, means going straight to the
		// accessibility message; otherwise the dialog buttons decide.
		if(hasOverlayPermission(this)) overlayStep.trigger(context);
		else {
			if(showOverlayPermissionDialog()) overlayStep.trigger(context);
		}
	}

	/**
	 * Opens the overlay settings screen under request code 3. Both its result and a failed launch
	 * trigger overlayFallbackStep, so the chain reaches the accessibility message whether or not
	 * the permission was granted.
	 */
	private void onOverlayRequestStep(State step, FlowContext context) {
		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 3);
		} catch (Exception e){
			overlayFallbackStep.trigger(context);
		}
	}

	/**
	 * Last state: only the dialog is shown, and no further event follows.
	 */
	private void onAccessibilityStep(State step, FlowContext context) {
		showAccessibilityDialog();
	}

	/**
	 * Skips the request when write permission is missing or an earlier cancel set
	 * primary_no_grant. Example: with the permission granted and no flag,
	 * requestPrimaryStorageAccess launches code 4 and onActivityResult advances.
	 */
	private void onPrimaryStorageStep(State step, FlowContext context) {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false))
				primaryStorageStep.trigger(context);
			else if (requestPrimaryStorageAccess()) primaryStorageStep.trigger(context);
		} else primaryStorageStep.trigger(context);
	}

	/**
	 * Same rules as the primary storage step, using sdcard_no_grant and request code 5.
	 */
	private void onSdCardStep(State step, FlowContext context) {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false))
				sdCardStep.trigger(context);
			else if (requestSdCardAccess()) sdCardStep.trigger(context);
		} else sdCardStep.trigger(context);
	}

	/**
	 * A ticked box stores the opt-out, then overlayDialogStep moves on to the permission request.
	 */
	private void onOverlayPositive(CheckBox checkBox, DialogInterface dialog, int which) {
		if(checkBox.isChecked())
			PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().
					putBoolean("dont_show_again_overlay_perm", true).apply();
		overlayDialogStep.trigger(flow.getContext());
	}

	/**
	 * No skips the permission request and continues through overlayStep. The dialog goes first,
	 * or the accessibility message would find it still showing and not appear.
	 */
	private void onOverlayNegative(CheckBox checkBox, DialogInterface dialog, int which) {
		if(checkBox.isChecked())
			PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().
					putBoolean("dont_show_again_overlay_perm", true).apply();
		dialog.dismiss();
		overlayStep.trigger(flow.getContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			batteryStep.trigger(flow.getContext());
		} else if (requestCode == 3) {
			overlayFallbackStep.trigger(flow.getContext());
		} else if(requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) rootManager.saveRoot(this, "defroot", data);
			if(resultCode == Activity.RESULT_CANCELED) PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
					.edit().putBoolean("primary_no_grant", true).apply();
			primaryStorageStep.trigger(flow.getContext());
		} else if(requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) rootManager.saveRoot(this, "defsdcard", data);
			if(resultCode == Activity.RESULT_CANCELED) PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
					.edit().putBoolean("sdcard_no_grant", true).apply();
			sdCardStep.trigger(flow.getContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Passing false applies the XML defaults only if they have not been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// The storage handlers use rootManager, so it must exist before the flow starts.
		rootManager = new RootHelper(this);
		buildFlow();
		// Restored state goes into flow.restoreState before flow.start runs, the counterpart of
		// flow.saveState in onSaveInstanceState.
		if(savedInstanceState != null)
			flow.restoreState(savedInstanceState);
		// The handlers are attached in buildFlow, so entering the current state here can run its
		// handler.
		flow.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog from outliving the activity's window.
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch(preference.getKey()) {
			case "grant_primary":
				Root primary = rootManager.getRoot("defroot");
				if(primary != null && primary.hasAccess(this))
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				else startActivityForResult(rootManager.getPrimaryStorageIntent(this), 4);
				return true;
			case "grant_sdcard":
				Root sdcard = rootManager.getRoot("defsdcard");
				if(sdcard != null && sdcard.hasAccess(this))
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				else {
					Intent intent = rootManager.getSdCardIntent(this);
					// A null SD card intent shows a toast instead of a request.
					if(intent == null) Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
					else startActivityForResult(intent, 5);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults) {
		permissionsStep.trigger(flow.getContext());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		flow.saveState(outState);
	}
}
