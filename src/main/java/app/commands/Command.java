package app.commands;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Base of the plug-in commands: each command builds the bundle that the host stores for it and
 * tells whether a bundle is one of its own.
 */
public abstract class Command {
	static final String OPERATION = "com.zenrotro.meteotask.extra.OPERATION";
	static final String VERSION = "com.zenrotro.meteotask.extra.INT_VERSION_CODE";
	/** Version code of the bundles written by this release, as in the manifest. */
	static final int VERSION_CODE = 97;
	static final String EXTRA = "com.zenrotro.touchtask.extra.";
	static final String FINGER_EXTRA = "com.zenrotro.fingertask.extra.";

	private final ActionType type;
	/** Keys that every bundle of this command holds. */
	private final String[] keys;

	Command(ActionType type, String... keys) {
		this.type = type;
		this.keys = keys;
	}

	/** True for a bundle of this command that holds all of its keys. */
	public boolean isBundleValid(Bundle bundle) {
		if (bundle == null || bundle.getInt(OPERATION, -1) != type.ordinal()) return false;
		for (String key : keys) {
			if (!bundle.containsKey(key)) return false;
		}
		return true;
	}

	static Bundle newBundle(ActionType type) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPERATION, type.ordinal());
		bundle.putInt(VERSION, VERSION_CODE);
		return bundle;
	}

	/** Optional text is left out when empty, so readers take its absence as "not set". */
	static void putOptional(Bundle bundle, String key, String value) {
		if (!TextUtils.isEmpty(value)) bundle.putString(key, value);
	}
}
