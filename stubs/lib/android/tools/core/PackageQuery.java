/*
 * Stand-in for the app maker's shared-library helper lib.android.tools.core.PackageQuery (not
 * served by any registry). Written from its callers: the installed apps from
 * PackageManager.getInstalledApplications, all of them or those a filter accepts.
 */
package lib.android.tools.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PackageQuery {
	public interface AppInfoFilter {
		boolean accept(ApplicationInfo appInfo);
	}

	private PackageQuery() {
	}

	public static List<ApplicationInfo> getAll(PackageManager pm) {
		return pm.getInstalledApplications(0);
	}

	public static List<ApplicationInfo> getFiltered(PackageManager pm, AppInfoFilter filter) {
		List<ApplicationInfo> apps = new ArrayList<>();
		for (ApplicationInfo app : getAll(pm)) {
			if (filter.accept(app))
				apps.add(app);
		}
		return apps;
	}
}
