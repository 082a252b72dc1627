/*
 * Keeps one BitmapCache alive across activity recreation by holding it in a retained fragment with
 * no UI. The fragment is found by a fixed tag, so later calls to obtain return the instance
 * already added.
 */
package com.zenrotro.touchtask.ui.icons;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class CacheFragment extends Fragment {

	public BitmapCache<String> cache = new BitmapCache<>();

	public static CacheFragment obtain(FragmentManager manager) {
		CacheFragment fragment = (CacheFragment) manager
				.findFragmentByTag("MarkerCacheFragment");
		if (fragment == null) {
			fragment = new CacheFragment();
			manager.beginTransaction()
					.add(fragment, "MarkerCacheFragment").commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps its cache across configuration changes; onDestroy then runs
		// only when the fragment is finally destroyed, which is when the bitmaps are evicted.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cache.clear();
	}

}
