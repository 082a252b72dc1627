/*
 * Lets the user pick keys and a key action for a query plugin, and builds a result bundle and a
 * summary from them. setupPlugin fills the action spinner, then either restores a finished key
 * list from saved state or starts KeyLoadTask. That task collects KeyEvent's int KEYCODE_
 * constants by reflection off the main thread and then hands over to populateList. The loaded flag
 * is shared with onSaveInstanceState and onDestroy and tracks whether the scan finished. getBlurb
 * and getResultBundle combine the checked rows with the spinner's selected ActionItem.
 */
package com.zenrotro.touchtask.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.commands.KeyQueryCommand;

import com.zenrotro.touchtask.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Create a key query Task Locale plugin
 */
public class QueryKey extends AbstractLocaleActivity
{
	private ListView listView;
	private Spinner spinner;
	/**
	 * Null until the scan fills it or saved state restores it; while it is null, the scan runs.
	 */
	private ArrayList<Key> keyItems;
	private ArrayAdapter<Key> adapter;
	private ProgressBar progressBar;
	private AlertDialog infoDialog;
	/**
	 * Key codes as strings from the incoming bundle, used only in populateList.
	 */
	ArrayList<String> selectedKeys=null;
	private KeyLoadTask loadTask=null;
	/**
	 * Starts true so that a restored screen counts as loaded; it is false only while KeyLoadTask
	 * is running.
	 */
	private boolean loaded = true;

	public QueryKey()
	{
		super(KeyQueryCommand.class);
	}

	/**
	 * Uses the dont_show_again_settings preference key; once the box is ticked on OK, later opens
	 * skip the warning.
	 */
	private void showInfoDialog()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("dont_show_again_settings",false))
		{
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
			View view = inflater.inflate(R.layout.dont_show_again, null);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			TextView message = (TextView)view.findViewById(R.id.message);
			message.setText(R.string.query_warning);
			infoDialogBuilder.setTitle(R.string.info).setView(view);
			infoDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (checkBox.isChecked())
					{
						PreferenceManager.getDefaultSharedPreferences(QueryKey.this).edit().putBoolean("dont_show_again_settings", true).apply();
					}
				}
			});

			// Closes any warning still showing before the field is pointed at the new one.
			if ((infoDialog != null) && (infoDialog.isShowing()))
			{
				infoDialog.dismiss();
			}

			infoDialog = infoDialogBuilder.create();
			infoDialog.show();
		}
	}

	/**
	 * Called from onPostExecute on the main thread. Codes are compared as strings, the form
	 * getResultBundle writes, e.g. a saved "24" re-checks the key whose code is 24.
	 */
	private void populateList()
	{
		progressBar.setVisibility(View.GONE);
		loaded = true;
		adapter.addAll(keyItems);
		if (selectedKeys != null)
		{
			String keyCode = null;
			int keyCount = adapter.getCount();

			for (int i = 0; i < keyCount; i++)
			{
				Key key = adapter.getItem(i);
				if (key !=null)
				{
					keyCode = key.getCode().toString();
					if (selectedKeys.contains(keyCode))
					{
						listView.setItemChecked(adapter.getPosition(key),true);
					}
				}
			}
		}
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Ticks every row, then lets the parent handle the item as well.
	 */
	@Override
	protected boolean handleDefaultMenuItem(MenuItem item)
	{
		if (item.getItemId()==R.id.selectAll)
		{
			int keyCount = listView.getAdapter().getCount();

			for (int i = 0; i < keyCount; i++)
			{
				listView.setItemChecked(i,true);
			}
		}
		return super.handleDefaultMenuItem(item);
	}

	@SuppressLint("StaticFieldLeak")
	private class KeyLoadTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected final Void doInBackground(Void... params)
		{
			// The list is null unless a finished list was restored, which skips the scan.
			if (keyItems == null)
			{
				keyItems = new ArrayList<>();
				final Field[] fields = KeyEvent.class.getDeclaredFields();
				// setMax has to run on the main thread; the max is the full field count, which
				// matches the progress published per field below.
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
					if (f.getName().startsWith("KEYCODE_"))
					{
						// Only int fields become keys, so a KEYCODE_-named field of another type
						// is skipped before getInt.
						if (f.getType().equals(int.class))
						{
							try
							{
								// Drops the eight-character prefix and lower-cases the rest, e.g.
								// KEYCODE_VOLUME_UP becomes "volume up"; unreadable fields are
								// skipped.
								keyItems.add(new Key(f.getInt(null), f.getName().substring(8).toLowerCase(Locale.ENGLISH).replace("_", " ")));
							}
							catch (IllegalAccessException ignored)
							{
							}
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
			QueryKey.this.populateList();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			QueryKey.this.progressBar.setProgress(values[0]);
		}
	}

	@Override
	protected String getBlurb()
	{
		String blurb;
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		Key key;
		ArrayList<String> keys = new ArrayList<>();
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);

			// Positions that were checked and later unchecked stay in the array with false, so
			// they are filtered here.
			if (checked.valueAt(i))
			{
				key = adapter.getItem(position);
				if (key != null)
				{
					keys.add(key.getLabel());
				}
			}
		}
		// One key stays bare, several are joined with ", ", and none gives an empty string.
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
		// The joined labels and the selected action's label fill the blurb_key format; spinner
		// items are ActionItem, as built in setupPlugin.
		return getString(R.string.blurb_key, ((ActionItem) spinner.getSelectedItem()).getLabel(),blurb);
	}

	@Override
	protected Bundle getResultBundle()
	{
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		Key key;
		ArrayList<String> keys = new ArrayList<>();
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				key = adapter.getItem(position);
				if (key != null)
				{
					keys.add(key.getCode().toString());
				}
			}
		}
		// Stores the selected action's value and the key codes as strings, the form populateList
		// reads back.
		return KeyQueryCommand.newKeyQueryBundle(((ActionItem) spinner.getSelectedItem()).getValue(), keys);
	}

	@Override
	protected List<String> getIntentVariables()
	{
		List<String> vars = new ArrayList<>();
		// Two variables are listed, each as name, newline, title, newline.
		vars.add("%ttkey\n" + getString(R.string.ttkey_title) + "\n");
		vars.add("%ttkeyaction\n" + getString(R.string.ttkeyaction_title) + "\n");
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
		// Cancels the scan only while it is still running; the warning dialog is closed either
		// way.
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
		// Only a finished list is saved, so a screen recreated while loading scans again.
		if (loaded) savedInstanceState.putParcelableArrayList("keyEvents",keyItems);
	}

	@Override
	protected void setupPlugin(Bundle savedInstanceState, Bundle bundle)
	{
		setContentView(R.layout.query_key);
		listView = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		spinner = (Spinner)findViewById(R.id.spinner);

		// The action values are 0, 1 and 3 as given; getResultBundle passes the selected one
		// through, and findPosition maps a saved value back to its row.
		ActionItem[] actions = new ActionItem[]{
		new ActionItem(getString(R.string.up),0),
		new ActionItem(getString(R.string.down),1),
		new ActionItem(getString(R.string.any),3)};

		// This local adapter shadows the field, which is why the key list below uses this.adapter.
		ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,actions);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinner.setAdapter(adapter);


		// On a fresh start, or a recreation before loading had finished, the dialog is shown, the
		// saved keys and action are restored and loading starts against an empty adapter.
		if (savedInstanceState == null || !savedInstanceState.containsKey("keyEvents"))
		{
			showInfoDialog();
			if (isBundleValid(bundle))
			{
				selectedKeys = bundle.getStringArrayList("com.zenrotro.touchtask.extra.KEYS");
				// getInt returns 0 when the action extra is absent.
				int value = bundle.getInt("com.zenrotro.touchtask.extra.ACTION");
				spinner.setSelection(ActionItem.findPosition(adapter,value));
			}
			loadTask = new KeyLoadTask();
			loaded = false;
			loadTask.execute();

			this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);

		}
		else
		{
			// A restored list skips the dialog and the scan, and the bundle's keys and action are
			// not reapplied.
			keyItems = savedInstanceState.getParcelableArrayList("keyEvents");
			if (keyItems != null)
			{
				this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, keyItems);
			}
			else
			{
				this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
			}
		}
		listView.setAdapter(this.adapter);
	}

	@Override
	public boolean isConfigurationValid()
	{
		boolean success = true;

		// With nothing checked, a long toast explains the failure.
		if (listView.getCheckedItemCount()<=0)
		{
			success = false;
			Toast.makeText(this,getString(R.string.no_key_selected),Toast.LENGTH_LONG).show();
		}
		return success;
	}
}
