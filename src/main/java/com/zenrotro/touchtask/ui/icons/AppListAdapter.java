/*
 * Shows installed apps as icon-and-label cells, with each icon fetched in the background by an
 * IconLoader that shares a caller-supplied BitmapCache. The caller stores the full list with
 * setApps, and refresh then copies it into the adapter. getFilter narrows the shown items to
 * labels that match a wildcard query, and refresh restores the full list. The filtered flag
 * records which of the two states is on screen, and shutdown stops the loader's worker threads.
 */
package com.zenrotro.touchtask.ui.icons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AppData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppListAdapter extends ArrayAdapter<AppData> {

	/**
	 * Full unfiltered list that the adapter's own items are copied from. It must be set before
	 * refresh or a filter runs, since both read it.
	 */
	private List<AppData> apps;
	private IconLoader iconLoader;
	private LayoutInflater inflater;
	private boolean filtered = false;

	public AppListAdapter(Context context, BitmapCache<String> cache) {
		super(context, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = new IconLoader(context, cache);

	}

	public boolean isFiltered() {
		return filtered;
	}

	public void shutdown() {
		iconLoader.shutdown();
	}

	/**
	 * Puts back every stored app and marks the adapter unfiltered, undoing any earlier filter
	 * result.
	 */
	public void refresh() {
		filtered = false;
		clear();
		addAll(apps);
	}

	public void setApps(List<AppData> apps) {
		this.apps = apps;
	}

	@Override
	public Filter getFilter() {
		return new AppFilter();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AppData app = getItem(position);

		ViewHolder holder = null;

		// A recycled cell reuses the child views found when it was first inflated; the holder kept
		// in its tag saves repeating findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item_layout, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.grid_item_image);
			holder.label = (TextView) convertView
					.findViewById(R.id.grid_item_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (app != null) {
			iconLoader.display(app.getPackageName(), holder.icon);
			holder.label.setText(app.getLabel());
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView label;
	}

	private class AppFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<AppData> ret = new ArrayList<AppData>();
			FilterResults res = new FilterResults();
			// A null or empty query leaves values null, so publishResults changes nothing and the
			// current list stays shown.
			if (constraint != null && constraint.toString().length() > 0) {
				String query = constraint.toString().toLowerCase();
				// The lowercased query becomes a regex where each '*' matches any run of
				// characters, and matches() needs the whole label to fit. So "ca*" keeps
				// "Calendar" and "Camera", while "cam" keeps only a label equal to "Cam" in any
				// case.
				String p = query.replace("*", ".*");
				Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);

				for (AppData app : apps) {
					if (pattern.matcher(app.getLabel()).matches()) {
						ret.add(app);
					}
				}
				res.values = ret;
				res.count = ret.size();
			}
			return res;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results != null && results.values != null) {
				filtered = true;
				@SuppressWarnings("unchecked")
				ArrayList<AppData> ret = (ArrayList<AppData>) results.values;
				// Notification is switched off so that clear and addAll do not each fire an
				// update; the single notifyDataSetChanged after them reports the new contents
				// once.
				setNotifyOnChange(false);
				clear();
				addAll(ret);
				notifyDataSetChanged();
			}
		}
	}

}
