/*
 * Lets the user pick accessibility swipe gestures for a query plugin and turns the picks into a
 * result bundle and a summary. setupPlugin either restores a finished list from saved state or
 * starts GestureLoadTask, which reads AccessibilityService's GESTURE_ constants by reflection off
 * the main thread. The task's onPostExecute then calls populateList to fill the adapter and
 * re-check gestures from the incoming bundle. The loaded flag is shared by the task,
 * onSaveInstanceState and onDestroy, and records whether the scan has finished. getBlurb,
 * getResultBundle and isConfigurationValid all read the list view's checked positions.
 */
package com.zenrotro.touchtask.ui;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.commands.GestureQueryCommand;

import com.zenrotro.touchtask.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Create a gesture query Task Locale plugin
 */
public class QueryGesture extends AbstractLocaleActivity
{
	private ListView listView;
	/**
	 * Filled by the background scan or restored from saved state; while it is null, doInBackground
	 * runs the reflection scan.
	 */
	private ArrayList<SwipeGestureItem> gestureItems;
	private ArrayAdapter<SwipeGestureItem> adapter;
	private ProgressBar progressBar;
	private AlertDialog infoDialog;
	/**
	 * Gesture type strings from the incoming bundle, read only once in populateList to re-check
	 * rows after the scan.
	 */
	ArrayList<String> selectedGestures=null;
	private GestureLoadTask loadTask=null;
	/**
	 * False only between starting the load task and populateList; it starts true, so a screen
	 * restored from saved state counts as finished.
	 */
	private boolean loaded = true;

	public QueryGesture()
	{
		super(GestureQueryCommand.class);
	}

	/**
	 * The dialog is skipped once the box has been ticked and OK pressed, because that stores the
	 * flag in the default preferences.
	 */
	private void showInfoDialog()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("dont_show_again_gesture_query",false))
		{
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
			View view = inflater.inflate(R.layout.dont_show_again, null);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			TextView message = (TextView)view.findViewById(R.id.message);
			message.setText(R.string.gesture_query_info);
			infoDialogBuilder.setTitle(R.string.info).setView(view);
			infoDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (checkBox.isChecked())
					{
						PreferenceManager.getDefaultSharedPreferences(QueryGesture.this).edit().putBoolean("dont_show_again_gesture_query", true).apply();
					}
				}
			});

			// Only the latest dialog is tracked in the field, so any one still showing is closed
			// before it is replaced.
			if ((infoDialog != null) && (infoDialog.isShowing()))
			{
				infoDialog.dismiss();
			}

			infoDialog = infoDialogBuilder.create();
			infoDialog.show();
		}
	}

	/**
	 * Runs on the main thread after the scan. Rows are matched by the same
	 * getGestureType().toString() form that getResultBundle stores, so a selection saved earlier
	 * comes back checked.
	 */
	private void populateList()
	{
		progressBar.setVisibility(View.GONE);
		loaded = true;
		adapter.addAll(gestureItems);
		if (selectedGestures != null)
		{
			String gesture = null;
			int gestureCount = adapter.getCount();

			for (int i = 0; i < gestureCount; i++)
			{
				SwipeGestureItem item = adapter.getItem(i);
				if (item !=null)
				{
					gesture = item.getGestureType().toString();
					if (selectedGestures.contains(gesture))
					{
						listView.setItemChecked(adapter.getPosition(item),true);
					}
				}
			}
		}
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Select all ticks every row, then still passes the item to the parent so its handling runs
	 * too.
	 */
	@Override
	protected boolean handleDefaultMenuItem(MenuItem item)
	{
		if (item.getItemId()==R.id.selectAll)
		{
			int gestureCount = listView.getAdapter().getCount();

			for (int i = 0; i < gestureCount; i++)
			{
				listView.setItemChecked(i,true);
			}
		}
		return super.handleDefaultMenuItem(item);
	}

	private class GestureLoadTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected final Void doInBackground(Void... params)
		{
			// The list is null unless a finished list was restored, which skips the reflection scan.
			if (gestureItems == null)
			{
				gestureItems = new ArrayList<>();
				final Field[] fields = AccessibilityService.class.getDeclaredFields();
				// The progress bar can only be touched on the main thread. Its max is the total
				// field count because progress advances once per field, whether or not the field
				// is a gesture.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressBar.setMax(fields.length);
					}
				});

				int fieldIndex = 0;
				for (Field f : fields)
				{
					if (f.getName().startsWith("GESTURE_"))
					{
						try
						{
							// Cuts the eight-character prefix and makes a label, e.g.
							// GESTURE_SWIPE_UP becomes "swipe up"; the field's int value is the
							// gesture type. Fields that can't be read are skipped.
							gestureItems.add(new SwipeGestureItem(f.getInt(null), f.getName().substring(8).toLowerCase(Locale.ENGLISH).replace("_", " ")));
						}
						catch (IllegalAccessException ignored)
						{
						}
					}
					publishProgress(fieldIndex++);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			QueryGesture.this.populateList();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			QueryGesture.this.progressBar.setProgress(values[0]);
		}
	}

	@Override
	protected String getBlurb()
	{
		String blurb;
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		SwipeGestureItem item;
		ArrayList<String> keys = new ArrayList<>();
		// The sparse array can also hold positions that were unchecked, so valueAt filters them
		// out.
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);

			if (checked.valueAt(i))
			{
				item = adapter.getItem(position);
				if (item != null)
				{
					keys.add(item.getLabel());
				}
			}
		}
		// One pick gives the bare label, several are joined with ", " (e.g. "swipe up, swipe
		// left"), and none gives an empty string.
		if (keys.size() == 1)
		{
			blurb = keys.get(0);
		}
		else
		{
			blurb = "";
			for (int i = 0; i < keys.size(); i++)
			{
				if (i == keys.size() - 1)
				{
					blurb += keys.get(i);
				}
				else
				{
					blurb += keys.get(i) + ", ";
				}
			}
		}
		return blurb;
	}

	/**
	 * Stores type strings rather than labels, because populateList compares against these when the
	 * plugin is edited again.
	 */
	@Override
	protected Bundle getResultBundle()
	{
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		SwipeGestureItem item;
		ArrayList<String> keys = new ArrayList<>();
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				item = adapter.getItem(position);
				if (item != null)
				{
					keys.add(item.getGestureType().toString());
				}
			}
		}
		return GestureQueryCommand.newGestureQueryBundle(this, keys);
	}

	@Override
	protected List<String> getIntentVariables()
	{
		List<String> vars = new ArrayList<>();
		// Entry format is the variable name, a newline, its localized title and a trailing
		// newline.
		vars.add("%ttgesture\n" + getString(R.string.gesture) + "\n");
		return vars;
	}

	@Override
	protected void inflateHelpMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_with_select, menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The scan is cancelled only while it is still running, and the info dialog is closed so
		// that it doesn't outlive the activity.
		if (!loaded)
		{
			if (loadTask != null)
			{
				loadTask.cancel(true);
			}
		}

		if ((infoDialog != null) && (infoDialog.isShowing()))
		{
			infoDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Lets a recreated activity reuse the list instead of scanning again. Only a finished list is
		// saved, so a screen recreated while loading scans again.
		if (loaded) savedInstanceState.putParcelableArrayList("gestureEvents",gestureItems);
	}

	/**
	 * On a fresh start, or a recreation before loading had finished, the dialog is shown, the saved
	 * selection is read and loading starts against an empty adapter. Otherwise the saved list is
	 * used directly.
	 */
	@Override
	protected void setupPlugin(Bundle savedInstanceState, Bundle bundle)
	{
		setContentView(R.layout.query_gesture);
		listView = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if (savedInstanceState == null || !savedInstanceState.containsKey("gestureEvents"))
		{
			showInfoDialog();
			if (isBundleValid(bundle))
			{
				// Kept until populateList runs, because the rows don't exist yet.
				selectedGestures = bundle.getStringArrayList("com.zenrotro.touchtask.extra.GESTURES");
			}
			loadTask = new GestureLoadTask();
			loaded = false;
			loadTask.execute();

			// Created after execute, which is still in time: the task touches the adapter only in
			// onPostExecute, and that runs on the main thread after setup returns.
			adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);

		}
		else
		{
			// No task runs on this path, so loaded stays true and the list is saved again on the
			// next recreation.
			gestureItems = savedInstanceState.getParcelableArrayList("gestureEvents");
			if (gestureItems != null)
			{
				adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, gestureItems);
			}
			else
			{
				adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
			}
		}
		listView.setAdapter(adapter);
	}

	@Override
	public boolean isConfigurationValid()
	{
		boolean success = true;

		// An empty selection is rejected with a long toast.
		if (listView.getCheckedItemCount()<=0)
		{
			success = false;
			Toast.makeText(this,getString(R.string.no_gesture_selected),Toast.LENGTH_LONG).show();
		}
		return success;
	}
}
