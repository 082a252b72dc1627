/*
 * Stand-in for the Locale plug-in SDK's bundle scrubber (not served by any registry): guards
 * against intents and bundles from other apps whose extras cannot be read, for example a private
 * Serializable class that would throw when unparcelled. Written from the app's callers.
 */
package lib.android.plugin.locale;

import android.content.Intent;
import android.os.Bundle;

public final class PluginHelper {
	private PluginHelper() {
	}

	/** Returns true when the extras could not be read and were dropped. */
	public static boolean checkIntent(Intent intent) {
		if (intent == null) return false;
		return checkBundle(intent.getExtras()) && clearExtras(intent);
	}

	private static boolean clearExtras(Intent intent) {
		intent.replaceExtras((Bundle) null);
		return true;
	}

	/** Returns true when the bundle could not be read and was emptied. */
	public static boolean checkBundle(Bundle bundle) {
		if (bundle == null) return false;
		try {
			for (String key : bundle.keySet()) bundle.get(key);
			return false;
		} catch (RuntimeException e) {
			bundle.clear();
			return true;
		}
	}
}
