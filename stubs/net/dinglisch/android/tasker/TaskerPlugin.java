/*
 * Stand-in for the Tasker plug-in helper that the app was built with (not served by any registry).
 * It speaks the host's plug-in protocol on intents and bundles: relevant variables, on-fire
 * variable replacement, synchronous settings with a completion intent, timeout hints, returned
 * variables and pass-through data for request-query events. Written from the app's callers.
 */
package net.dinglisch.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class TaskerPlugin {
	static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
	static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";
	static final String EXTRA_HINTS = "net.dinglisch.android.tasker.extras.HINTS";
	static final String HINT_TIMEOUT = "net.dinglisch.android.tasker.hints.TIMEOUT";

	static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
	static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 8;
	static final int CAPABILITY_RELEVANT_VARIABLES = 16;
	static final int CAPABILITY_SYNCHRONOUS_EXECUTION = 32;
	static final int CAPABILITY_REQUEST_QUERY_DATA_PASS_THROUGH = 64;

	/** A local variable name: a percent sign, a letter, then letters, digits or underscores, not ending in one. */
	private static final Pattern VARIABLE_NAME = Pattern.compile("%+[A-Za-z][A-Za-z0-9_]*[A-Za-z0-9]");

	private TaskerPlugin() {
	}

	static boolean hostSupports(Bundle extrasFromHost, int capability) {
		return extrasFromHost != null
				&& (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
	}

	/** Whether the host reads the relevant-variable list of an edit result. */
	public static boolean hostSupportsRelevantVariables(Bundle extrasFromHost) {
		return hostSupports(extrasFromHost, CAPABILITY_RELEVANT_VARIABLES);
	}

	/** The variables the host offers the edit screen; never null. */
	public static String[] getRelevantVariableList(Bundle extrasFromHost) {
		String[] list = extrasFromHost == null ? null : extrasFromHost.getStringArray(EXTRA_RELEVANT_VARIABLES);
		return list == null ? new String[0] : list;
	}

	/** Lists the variables ("%name\nlabel\ndescription") that the configuration makes available. */
	public static void addRelevantVariableList(Intent editResult, String[] variableNames) {
		editResult.putExtra(EXTRA_RELEVANT_VARIABLES, variableNames);
	}

	public static boolean isValidName(String name) {
		return name != null && VARIABLE_NAME.matcher(name).matches();
	}

	/** Adds variables to the result extras of a condition query. */
	public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
		resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
	}

	/** Setting (action) side of the protocol. */
	public static final class Setting {
		static final String EXTRA_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
		static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
		static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
		static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

		private Setting() {
		}

		/** Whether the host that opened the edit screen replaces variables in bundle values on fire. */
		public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
			return hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_FIRE_VARIABLE_REPLACEMENT);
		}

		/** Names the bundle keys whose values the host fills with variable values before it fires. */
		public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
			resultBundle.putString(EXTRA_VARIABLE_REPLACE_KEYS, String.join(" ", keys));
		}

		public static boolean hostSupportsSynchronousExecution(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, CAPABILITY_SYNCHRONOUS_EXECUTION);
		}

		/** Asks the host to wait up to this many milliseconds for the setting to finish. */
		public static void requestTimeoutMS(Intent editResult, int timeoutMs) {
			editResult.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMs);
		}

		/**
		 * Reports the end of a setting to the host through the completion intent that came with the
		 * fire intent. Returns false when the fire intent carried none.
		 */
		public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle variables) {
			String uri = fireIntent == null ? null : fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
			if (uri == null) return false;
			Intent completion;
			try {
				completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				return false;
			}
			completion.putExtra(EXTRA_RESULT_CODE, resultCode);
			if (variables != null) completion.putExtra(EXTRA_VARIABLES_BUNDLE, variables);
			context.sendBroadcast(completion);
			return true;
		}
	}

	public static final class Timeouts {
		private Timeouts() {
		}

		/** The host's timeout for the action in milliseconds, or -1 when it gave none. */
		public static int fromExtras(Bundle extrasFromHost) {
			Bundle hints = extrasFromHost == null ? null : extrasFromHost.getBundle(EXTRA_HINTS);
			return hints == null ? -1 : hints.getInt(HINT_TIMEOUT, -1);
		}
	}

	public static final class Results {
		private Results() {
		}

		/** Whether the host takes variables back from a condition. */
		public static boolean isRequested(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, CAPABILITY_CONDITION_RETURN_VARIABLES);
		}
	}

	/** Data that an event passes through the host's REQUEST_QUERY to the following QUERY_CONDITION. */
	public static final class QueryData {
		static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

		private QueryData() {
		}

		public static boolean hostSupportsPassThrough(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, CAPABILITY_REQUEST_QUERY_DATA_PASS_THROUGH);
		}

		public static Bundle getBundle(Intent queryIntent) {
			return queryIntent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
		}

		public static void addBundle(Intent requestQuery, Bundle data) {
			Bundle passThrough = requestQuery.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
			if (passThrough == null) {
				passThrough = new Bundle();
				requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, passThrough);
			}
			passThrough.putAll(data);
		}
	}
}
