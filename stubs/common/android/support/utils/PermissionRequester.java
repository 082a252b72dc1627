package common.android.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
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
 * PermissionRequesterProvider to hand this object out. It asks once per step: while the reasons
 * dialog or the system's request of a code is open, which Android keeps over a recreation of the
 * activity, a second call for that code asks nothing and the open one's answer comes as usual.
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
		if (!asking(requestCode)) Request.start(activity, missing, requestCode);
		return false;
	}

	private boolean asking(int requestCode) {
		return activity.getFragmentManager().findFragmentByTag(RationaleDialog.TAG + requestCode) != null
				|| activity.getFragmentManager().findFragmentByTag(Request.TAG + requestCode) != null;
	}

	/**
	 * Like ensurePermissions, for permissions mapped to the string resource of the reason for each.
	 * Where Android says a rationale should be shown, the reasons of the missing permissions are
	 * shown first in a dialog, whose OK makes the request.
	 */
	public boolean checkAndRequest(Map<String, Integer> reasons, int requestCode) {
		String[] missing = missing(reasons.keySet().toArray(new String[0]));
		if (missing.length == 0) return true;
		if (asking(requestCode)) return false;
		StringBuilder rationale = new StringBuilder();
		for (String permission : missing) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				if (rationale.length() > 0) rationale.append("\n\n");
				rationale.append(activity.getString(reasons.get(permission)));
			}
		}
		if (rationale.length() == 0) Request.start(activity, missing, requestCode);
		else RationaleDialog.newInstance(rationale.toString(), missing, requestCode)
				.show(activity.getFragmentManager(), RationaleDialog.TAG + requestCode);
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
						PermissionRequester requester = ((PermissionRequesterProvider) getActivity()).getPermissionRequester();
						Request.start(requester.activity, args.getStringArray("permissions"), args.getInt("requestCode"));
					})
					.create();
		}
	}

	/** The system's request, made by a fragment so that Android keeps it open over a recreation. */
	public static class Request extends Fragment {
		static final String TAG = "PermissionRequest";

		static void start(Activity activity, String[] permissions, int requestCode) {
			Request request = new Request();
			activity.getFragmentManager().beginTransaction().add(request, TAG + requestCode).commitNow();
			request.requestPermissions(permissions, requestCode);
		}

		/** Passes the answer on to the activity, the request being over. */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			Activity activity = getActivity();
			getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
			activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
