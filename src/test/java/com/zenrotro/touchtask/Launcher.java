package com.zenrotro.touchtask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Start command: starts an activity under Robolectric as Android would, and prints what it shows.
 * `mvn -B -q test -Dtest=Launcher` starts the launcher activity; `-Dactivity=<class>` another one,
 * an edit screen with the host's EDIT_SETTING or EDIT_CONDITION action. Surefire runs it only when
 * named (its name matches no test pattern); main() runs it with JUnit from a class path.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static final String[] EDIT_ACTIONS = {"com.twofortyfouram.locale.intent.action.EDIT_SETTING",
			"com.twofortyfouram.locale.intent.action.EDIT_CONDITION"};

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("activity", args[0]);
		System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		if (name.isEmpty()) {
			intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			name = pm.queryIntentActivities(intent, 0).get(0).activityInfo.name;
		}
		for (String action : EDIT_ACTIONS) {
			for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
				if (info.activityInfo.name.equals(name)) intent = new Intent(action);
			}
		}
		intent.setClassName(RuntimeEnvironment.getApplication(), name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("== " + name + " (" + intent.getAction() + ")");
		System.out.println("title: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) System.out.println("started: " + next);
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int n = 0; n < group.getChildCount(); n++) print(group.getChildAt(n), indent);
		}
	}
}
