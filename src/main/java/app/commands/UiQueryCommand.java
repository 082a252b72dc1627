/*
 * Builds the UI query bundle, holding the variables, the search text and regex flag, and the
 * visible and clickable filters, and recognises it. A bundle counts as valid with VISIBLE and
 * CLICKABLE alone.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

public class UiQueryCommand extends Command {
	public UiQueryCommand() {
		super(ActionType.PERFORM_UI_QUERY, EXTRA + "VISIBLE", EXTRA + "CLICKABLE");
	}

	public static Bundle newUiQueryBundle(Context context, String variables, String text, boolean regex,
			boolean visible, boolean clickable) {
		Bundle bundle = newBundle(ActionType.PERFORM_UI_QUERY);
		bundle.putString(EXTRA + "VARIABLES", variables);
		bundle.putString(EXTRA + "TEXT", text);
		bundle.putBoolean(EXTRA + "REGEX", regex);
		bundle.putBoolean(EXTRA + "VISIBLE", visible);
		bundle.putBoolean(EXTRA + "CLICKABLE", clickable);
		return bundle;
	}
}
