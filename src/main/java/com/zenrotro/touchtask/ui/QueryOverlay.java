/*
 * Lets the user choose overlay touch events and an optional overlay name for a query plugin.
 * setupPlugin builds a fixed list of six events and wires the variables button to the name field.
 * On first creation only, it re-applies a saved name and a saved event selection. getBlurb,
 * getResultBundle and isConfigurationValid read the checked rows; the bundle holds each event's
 * int value as a string together with the name text.
 */
package com.zenrotro.touchtask.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import app.commands.OverlayEventsCommand;

import com.zenrotro.touchtask.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Create an overlay query Task Locale plugin
 */
public class QueryOverlay extends AbstractLocaleActivity implements View.OnClickListener
{
	private ListView listView;
	private EditText editText;
	private ArrayAdapter<ActionItem> eventAdapter;

	public QueryOverlay()
	{
		super(OverlayEventsCommand.class);
	}

	/**
	 * An empty name is shown as the "any" label and left out of the bundle.
	 */
	@Override
	protected String getBlurb()
	{
		String overlayName;
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ActionItem event;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				event = eventAdapter.getItem(position);
				if (event != null)
				{
					// Each label gets a trailing ", " that is cut off below, e.g. labels A and B
					// give "A, B, " and then "A, B".
					builder.append(event.getLabel()).append(", ");
				}
			}
		}
		String desc = builder.toString();
		overlayName = editText.getText().toString();
		if (overlayName.isEmpty())
		{
			// The two-character trim needs at least one checked row; isConfigurationValid rejects
			// an empty selection.
			desc = desc.substring(0, desc.length() - 2);
			return getString(R.string.blurb_query_overlay, getString(R.string.any), desc);
		}
		else
		{
			desc = desc.substring(0, desc.length() - 2);
			return getString(R.string.blurb_query_overlay, overlayName, desc);
		}
	}

	@Override
	protected Bundle getResultBundle()
	{
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ActionItem actionItem;
		ArrayList<String> events = new ArrayList<>();
		for (int i = 0; i < checked.size(); i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				actionItem = eventAdapter.getItem(position);
				if (actionItem != null)
				{
					// Values rather than labels are stored, so that setupPlugin can match them
					// back with Integer.parseInt.
					events.add(Integer.toString(actionItem.getValue()));
				}
			}
		}
		return OverlayEventsCommand.newOverlayEventsBundle(editText.getText().toString(), events);
	}

	@Override
	protected List<String> getIntentVariables()
	{
		List<String> vars = new ArrayList<>();
		vars.add("%ttevent\n" + getString(R.string.ttevent_title) + "\n");
		vars.add("%ttname\n" + getString(R.string.ttname_title) + "\n");
		// The position variables carry a third line after the title, a shared description.
		vars.add("%ttxpos\n"+getString(R.string.ttxpos_title)+"\n"+getString(R.string.ttxypos_desc));
		vars.add("%ttypos\n"+getString(R.string.ttypos_title)+"\n"+getString(R.string.ttxypos_desc));
		return vars;
	}

	/**
	 * The name extra is reported only when a name was typed; an empty name falls back to the
	 * parent's list.
	 */
	@Override
	protected List<String> getBundleVariables()
	{
		String name = editText.getText().toString();
		if (!name.isEmpty())
		{
			List<String> vars = new ArrayList<>();
			vars.add("com.zenrotro.touchtask.extra.NAME");
			return vars;
		}
		else
		{
			return super.getBundleVariables();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the variables button registers this listener, and its id is passed on to the
		// dialog.
		showVariablesDialog(v.getId());
	}


	@Override
	protected void setupPlugin(Bundle savedInstanceState, Bundle bundle)
	{
		setContentView(R.layout.query_overlay);
		listView = (ListView) findViewById(R.id.listview);
		editText = (EditText) findViewById(R.id.editTextName);
		ImageButton varsBtn = (ImageButton)findViewById(R.id.imageButtonNameVar);
		linkButtonToEditText(varsBtn,editText);
		varsBtn.setOnClickListener(this);
		ActionItem[] events;
		// The values 0 to 5 are what the bundle stores and what saved entries are compared
		// against.
		events = new ActionItem[]{new ActionItem(getString(R.string.single_tap),
				0), new ActionItem(getString(R.string.double_tap), 1),
				new ActionItem(getString(R.string.long_tap), 2),
				new ActionItem(getString(R.string.move_up), 3),
				new ActionItem(getString(R.string.move_down), 4),
				new ActionItem(getString(R.string.fling), 5)};
		eventAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, events);
		listView.setAdapter(eventAdapter);
		// Runs only on first creation, so a recreated screen does not reapply the bundle over the
		// user's edits.
		if ((savedInstanceState == null) && this.isBundleValid(bundle))
		{
			editText.setText(bundle.getString("com.zenrotro.touchtask.extra.NAME"));
			ArrayList<String> savedEvents = bundle.getStringArrayList("com.zenrotro.touchtask.extra.EVENTS");
			if (savedEvents != null)
			{
				int eventCount = eventAdapter.getCount();
				for (String ev : savedEvents)
				{
					// Each saved entry is checked against every row; an entry that isn't a number
					// matches nothing, e.g. ["1","x"] checks only the row with value 1.
					for (int j = 0; j < eventCount; j++)
					{
						final ActionItem item = eventAdapter.getItem(j);
						if (item == null)
						{
							continue;
						}
						try
						{
							if (item.getValue() == Integer.parseInt(ev))
							{
								listView.setItemChecked(j, true);
							}
						}
						catch (NumberFormatException ignored)
						{
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isConfigurationValid()
	{
		boolean success = true;

		// Any empty selection fails with a short invalid-input toast.
		if (listView.getCheckedItemCount() == 0)
		{
			success = false;
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
		}
		return success;
	}
}
