package com.zenrotro.touchtask.core;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists targets as "label: value" and keeps a checked flag per row position.
 */
public class TargetAdapter extends ArrayAdapter<AccessibilityTarget> {

	private Context context;
	private SparseBooleanArray checkedStates;
	private int layoutRes;
	private int textViewId;
	private LayoutInflater inflater;

	public TargetAdapter(Context context, int layoutRes, List<AccessibilityTarget> list) {
		super(context, layoutRes, list);
		// The list size is only a capacity hint; positions missing from the array read as
		// unchecked.
		this.checkedStates = new SparseBooleanArray(list.size());
		this.layoutRes = layoutRes;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textViewId = 0;
		this.context = context;
	}


	/**
	 * Returns the live array, so changes made by the caller affect isChecked.
	 */
	public SparseBooleanArray getCheckedStates(){
		return checkedStates;
	}

	public boolean isChecked(int position){
		return checkedStates.get(position, false);
	}

	public void setChecked(int position, boolean value){
		checkedStates.put(position,value);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;

		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
			try {
				// textViewId is always 0 here, so the inflated layout root itself must be a
				// TextView.
				if (textViewId == 0) {
					textView = (TextView) convertView;
				} else {
					textView = (TextView) convertView.findViewById(textViewId);
				}
			} catch (ClassCastException e) {
				Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
				throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
			}
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.textView = textView;
			convertView.setTag(viewHolder);
		} else {
			// Recycled rows reuse the TextView cached in the tag instead of searching again.
			textView = ((ViewHolder) convertView.getTag()).textView;
		}

		AccessibilityTarget accessibilityTarget = getItem(position);
		textView.setText(accessibilityTarget.getLabel(context) + ": " + accessibilityTarget.getValue());

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
	}
}
