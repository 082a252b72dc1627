package common.android.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the permission library's requester (common.android.support.utils, not served):
 * asks an activity's runtime permissions; the answer comes to the activity's
 * onRequestPermissionsResult with the request code given here. The activity implements
 * ColorPickedListener to hand this object out.
 */
public class PermissionRequester {
	private final Activity activity;

	public PermissionRequester(Activity activity) {
		this.activity = activity;
	}

	/** The permissions that are asked at run time on this release: none before Android 6. */
	public static String[] requiredPermissions(String[] permissions) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new String[0] : permissions;
	}

	/** True when all are held; otherwise asks for the missing ones and returns false. */
	public boolean ensurePermissions(String[] permissions, int requestCode) {
		String[] missing = missing(permissions);
		if (missing.length == 0) return true;
		ActivityCompat.requestPermissions(activity, missing, requestCode);
		return false;
	}

	/**
	 * Like ensurePermissions, for permissions mapped to the string resource of the reason for each.
	 * Where Android says a rationale should be shown, the reasons of the missing permissions are
	 * shown first in a dialog, whose OK makes the request.
	 */
	public boolean checkAndRequest(Map<String, Integer> reasons, int requestCode) {
		String[] missing = missing(reasons.keySet().toArray(new String[0]));
		if (missing.length == 0) return true;
		StringBuilder rationale = new StringBuilder();
		for (String permission : missing) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				if (rationale.length() > 0) rationale.append("\n\n");
				rationale.append(activity.getString(reasons.get(permission)));
			}
		}
		if (rationale.length() == 0) ActivityCompat.requestPermissions(activity, missing, requestCode);
		else RationaleDialog.newInstance(rationale.toString(), missing, requestCode)
				.show(activity.getFragmentManager(), RationaleDialog.TAG);
		return false;
	}

	private String[] missing(String[] permissions) {
		List<String> missing = new ArrayList<>();
		for (String permission : requiredPermissions(permissions)) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		return missing.toArray(new String[0]);
	}

	/** The reasons, then the request made through the activity's PermissionRequester. */
	public static class RationaleDialog extends DialogFragment {
		static final String TAG = "PermissionRationale";

		static RationaleDialog newInstance(String message, String[] permissions, int requestCode) {
			RationaleDialog dialog = new RationaleDialog();
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putStringArray("permissions", permissions);
			args.putInt("requestCode", requestCode);
			dialog.setArguments(args);
			dialog.setCancelable(false);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			return new AlertDialog.Builder(getActivity())
					.setMessage(args.getString("message"))
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						PermissionRequester requester = ((ColorPickedListener) getActivity()).getPermissionRequester();
						ActivityCompat.requestPermissions(requester.activity, args.getStringArray("permissions"), args.getInt("requestCode"));
					})
					.create();
		}
	}
}
