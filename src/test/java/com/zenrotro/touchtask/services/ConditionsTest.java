package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.GridView;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.QueryUiAction;
import com.zenrotro.touchtask.ui.SelectAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The conditions fed by the accessibility service, and the settings that change how it listens. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
	private static final String EDIT_CONDITION = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";

	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void appPickerReturnsCheckedPackagesToTheScreen() throws InterruptedException {
		install("org.mail", "Mail");
		install("org.maps", "Maps");
		install("org.clock", "Clock");
		QueryUiAction screen = Host.edit(QueryUiAction.class, EDIT_CONDITION, null, Host.ALL_CAPABILITIES).get();
		screen.findViewById(R.id.imageButtonFindApp).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;

		SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, pick).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		int clock = -1, maps = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			String pkg = ((com.zenrotro.touchtask.core.AppData) grid.getItemAtPosition(i)).getPackageName();
			if (pkg.equals("org.clock")) clock = i;
			if (pkg.equals("org.maps")) maps = i;
		}
		grid.performItemClick(null, maps, 0);
		grid.performItemClick(null, clock, 0);
		shadowOf(picker).clickMenuItem(R.id.accept);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Bundle saved = shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
		assertEquals(List.of("org.maps", "org.clock"), saved.getStringArrayList("com.zenrotro.touchtask.extra.PACKAGES"));
	}
}
