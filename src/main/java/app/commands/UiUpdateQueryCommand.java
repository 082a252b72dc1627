package app.commands;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/** An empty text or a null package list puts no constraint on the window change. */
public class UiUpdateQueryCommand extends Command {
	public UiUpdateQueryCommand() {
		super(ActionType.QUERY_UI_UPDATE, EXTRA + "REGEX");
	}

	public static Bundle newUiUpdateQueryBundle(Context context, String text, boolean regex, String variables,
			ArrayList<String> packages) {
		Bundle bundle = newBundle(ActionType.QUERY_UI_UPDATE);
		putOptional(bundle, EXTRA + "TEXT", text);
		bundle.putBoolean(EXTRA + "REGEX", regex);
		bundle.putString(EXTRA + "VARIABLES", variables);
		if (packages != null) bundle.putStringArrayList(EXTRA + "PACKAGES", packages);
		return bundle;
	}
}
