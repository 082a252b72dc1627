/*
 * Builds a label-sorted list of installed applications as AppData on a background thread for the
 * loader framework. loadInBackground queries either every package or only launchable ones with an
 * icon, and the last delivered list is kept in apps. onStartLoading hands that list back at once
 * and reloads only when content changed or nothing is cached. Stopping cancels a running load, and
 * resetting drops the cached list.
 */
package com.zenrotro.touchtask.ui.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import lib.android.tools.core.PackageQuery;

import com.zenrotro.touchtask.core.AppData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppDataLoader extends AsyncTaskLoader<List<AppData>> {

	private List<AppData> apps;
	private boolean includeAll = false;

	public AppDataLoader(Context context) {
		super(context);
	}

	public AppDataLoader(Context context, boolean includeAll) {
		super(context);
		this.includeAll = includeAll;
	}

	@Override
	public void deliverResult(List<AppData> data) {
		// Results that arrive after a reset are discarded; while the loader is stopped they are
		// only cached, to be delivered on the next start.
		if (isReset()) {
			return;
		}
		apps = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<AppData> loadInBackground() {

		final PackageManager pm = getContext().getPackageManager();
		List<ApplicationInfo> packages = null;

		if (includeAll) {
			packages = PackageQuery.getAll(pm);
		} else {
			packages = PackageQuery
					.getFiltered(pm, new PackageQuery.AppInfoFilter() {

						@Override
						public boolean accept(ApplicationInfo appInfo) {
							// Keeps only apps that have a launch intent and declare a nonzero icon
							// resource.
							return pm.getLaunchIntentForPackage(appInfo.packageName) != null
									&& appInfo.icon != 0;
						}
					});
		}

		ArrayList<AppData> ret = new ArrayList<AppData>();
		for (ApplicationInfo pkgAppInfo : packages) {

			AppData app = new AppData();
			app.setIconResId(pkgAppInfo.icon);
			app.setLabel(pm.getApplicationLabel(pkgAppInfo));
			app.setPackageName(pkgAppInfo.packageName);
			ret.add(app);
		}
		// Case is ignored, so "camera" sorts after "Calendar" just as it would if both were
		// lowercase.
		Collections.sort(ret, new Comparator<AppData>() {

			@Override
			public int compare(AppData lhs, AppData rhs) {
				return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
			}
		});
		return ret;
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (apps != null) {
			apps = null;
		}
	}

	@Override
	protected void onStartLoading() {
		if (apps != null) {
			deliverResult(apps);
		}
		if (takeContentChanged() || apps == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

}
