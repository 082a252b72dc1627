/*
 * Lets the user pick fingerprint gestures for a query command, building the choices by reflection
 * over FingerprintGestureController's int constants named FINGERPRINT_GESTURE_*. setupPlugin
 * either starts a background AsyncTask that fills fingerEvents while updating a progress bar, or
 * reuses a list saved in the instance Bundle. Once loading finishes, onGesturesLoaded fills the
 * adapter and re-checks codes passed in from an earlier configuration. Checked rows become the
 * comma-joined labels of the blurb and the code strings of the FingerprintQueryCommand result
 * bundle.
 */
package com.zenrotro.touchtask.ui;

import android.accessibilityservice.FingerprintGestureController;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.commands.FingerprintQueryCommand;

import com.zenrotro.touchtask.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.O)
public class QueryFingerGesture extends AbstractLocaleActivity {

    /**
     * Runs on a background thread and builds fingerEvents only when it is null. The progress
     * maximum is the total field count, and progress is published once per field, whether or not
     * the field matches.
     */
    private class LoadGesturesTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected final Void doInBackground(Void... args) {
            if(fingerEvents == null) {
                fingerEvents = new ArrayList<Key>();
                final Field[] fields = FingerprintGestureController.class.getDeclaredFields();
                runOnUiThread(() -> progressBar.setMax(fields.length));
                int j = 0;
                for (Field field : fields) {
                    // substring(20) drops the 20-character prefix, so
                    // FINGERPRINT_GESTURE_SWIPE_LEFT becomes "swipe left"; Locale.ENGLISH keeps
                    // the lowercase form the same whatever the device locale is.
                    if (field.getName().startsWith("FINGERPRINT_GESTURE_") && field.getType().equals(int.class)) {
                        try {
                            // getInt(null) reads the static constant; a field that cannot be read
                            // is skipped.
                            fingerEvents.add(new Key(field.getInt(null),
                                    field.getName().substring(20).toLowerCase(Locale.ENGLISH).replace("_", " ")));
                        } catch (IllegalAccessException e) {
                        }
                    }
                    publishProgress(j++);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
        	// Runs on the UI thread after loading; a cancelled task does not reach here.
        	QueryFingerGesture.this.onGesturesLoaded();
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            progressBar.setProgress(values[0]);
        }
    }
    /**
     * Gesture codes from the incoming bundle, re-checked once the list is loaded; null when none
     * are given.
     */
    ArrayList<String> selectedGestures = null;
    private ArrayAdapter <Key> adapter;
    private ListView listView;
    private ArrayList<Key> fingerEvents;
    private ProgressBar progressBar;
    private LoadGesturesTask loadTask = null;
    /**
     * False only while a load is running; controls whether the list is saved and whether onDestroy
     * cancels the task.
     */
    private boolean loaded = true;

    public QueryFingerGesture() {
        super(FingerprintQueryCommand.class);
	}

	@Override
    protected boolean handleDefaultMenuItem(MenuItem item) {
        // Select all checks every row and still passes the item on to the base class.
        if(item.getItemId() == R.id.selectAll) {
            int nCount = listView.getAdapter().getCount();
            for(int i = 0; i < nCount; ++i)
                listView.setItemChecked(i, true);
        }
        return super.handleDefaultMenuItem(item);
    }

    @Override
    protected String getBlurb() {
        // The checked-position array can hold entries set to false for rows that were unchecked,
        // so valueAt is tested before use.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        final ArrayList <String> items = new ArrayList <String>();
        for(int i = 0; i < checked.size(); ++i) {
            int position = checked.keyAt(i);
            if(checked.valueAt(i)) {
                Key item = adapter.getItem(position);
                if(item != null) items.add(item.getLabel());
            }
        }
        StringBuilder str = new StringBuilder();
        // Labels are joined with ", ": "swipe up" and "swipe down" give "swipe up, swipe down",
        // and no checked rows give an empty string.
        if(items.size() == 1) str = new StringBuilder(items.get(0));
        else {
            for (int i = 0; i < items.size(); ++i) {
                if(i == items.size()-1) str.append(items.get(i));
                else {
                    str.append(items.get(i));
                    str.append(", ");
                }
            }
        }
        return getString(R.string.blurb_fingergesture, str.toString());
    }

    @Override
    protected Bundle getResultBundle() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        final ArrayList <String> items = new ArrayList <String>();
        for(int i = 0; i < checked.size(); ++i) {
            int position = checked.keyAt(i);
            if(checked.valueAt(i)) {
                Key item = adapter.getItem(position);
                // Stores each code in its string form, the same form onGesturesLoaded compares
                // against selectedGestures.
                if(item != null) items.add(item.getCode().toString());
            }
        }
        return FingerprintQueryCommand.newFingerprintQueryBundle(items);
    }

    @Override
    protected List<String> getIntentVariables() {
        ArrayList <String> list = new ArrayList <String>();
        // One variable entry made of the name, the title and a trailing newline.
        list.add("%ttgesture\n" + getString(R.string.ttgesture_title) + '\n');
        return list;
    }

    @Override
    protected void inflateHelpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_select, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a load that is still running when the screen is destroyed.
        if(!loaded && loadTask != null) loadTask.cancel(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a finished list is saved, so a screen recreated while loading loads again.
        if(loaded) bundle.putParcelableArrayList("fingerEvents", fingerEvents);
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle newArgs) {
        setContentView(R.layout.query_fingerprint);
        listView = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Loads afresh when no saved list exists; selectedGestures is read only on this path.
        if(savedInstanceState == null || !savedInstanceState.containsKey("fingerEvents")) {
            if(isBundleValid(newArgs)) selectedGestures = newArgs.getStringArrayList("com.zenrotro.touchtask.extra.GESTURES");
            loadTask = new LoadGesturesTask();
            loaded = false;
            loadTask.execute();
            // Starts empty; onGesturesLoaded adds the items once the task finishes.
            adapter = new ArrayAdapter <Key> (this, android.R.layout.simple_list_item_multiple_choice);
        } else {
            // A saved bundle holding a null list gets an empty adapter.
            fingerEvents = savedInstanceState.getParcelableArrayList("fingerEvents");
            if(fingerEvents != null)
                adapter = new ArrayAdapter <Key> (this, android.R.layout.simple_list_item_multiple_choice, fingerEvents);
            else adapter = new ArrayAdapter <Key> (this, android.R.layout.simple_list_item_multiple_choice);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public boolean isConfigurationValid() {
        // At least one row must be checked; otherwise a toast is shown and the configuration is
        // rejected.
        if(listView.getCheckedItemCount() <= 0) {
            Toast.makeText(this, getString(R.string.no_gesture_selected), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Hides the progress bar, adds the loaded gestures, checks each row whose code string is in
     * selectedGestures, and only then shows the list.
     */
    private void onGesturesLoaded() {
        progressBar.setVisibility(View.GONE);
    	loaded = true;
        adapter.addAll(fingerEvents);
        if(selectedGestures != null) {
	        int count = adapter.getCount();
	        for(int i = 0; i < count; ++i) {
	        	Key key = adapter.getItem(i);
	        	if(key != null && selectedGestures.contains(key.getCode().toString()))
	                listView.setItemChecked(adapter.getPosition(key), true);
	        }
        }
        listView.setVisibility(View.VISIBLE);
    }
}
