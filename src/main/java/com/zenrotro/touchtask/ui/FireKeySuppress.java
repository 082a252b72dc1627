/*
 * Configures a key suppression action: spinner value 0 sets a list of keys to suppress, and value
 * 1 disables suppression and hides the key list. The list of keys is built by reflection over
 * KeyEvent's KEYCODE_ constants in a background task, which fills the adapter and re-checks keys
 * from an earlier configuration when it finishes. The finished list is saved across recreation so
 * the reflection pass runs once. The result bundle carries the checked key codes as strings.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.commands.KeySuppressAction;

import com.zenrotro.touchtask.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class FireKeySuppress extends AbstractLocaleActivity implements AdapterView.OnItemSelectedListener
{
    /**
     * Key codes as strings from the earlier configuration. They are consulted once the list has
     * loaded, and stay null on the recreation path.
     */
    ArrayList<String> selectedKeys = null;
    private ArrayList<Key> keyEvents;
    private ProgressBar progressBar;
    private LinearLayout keyLayout;
    private ArrayAdapter<Key> keyAdapter;
    private Spinner typeSpinner;
    private KeyLoadTask loadTask = null;
    /**
     * True except while a load task is running; onDestroy and onSaveInstanceState read it to
     * decide whether to cancel or save.
     */
    private boolean keysLoaded = true;
    private AlertDialog warningDialog;
    private ListView keyList;

    public FireKeySuppress()
    {
        super(KeySuppressAction.class);
    }

    /**
     * The "dont_show_again_settings" preference is written only when the box is checked and OK is
     * pressed. Any dialog still showing is dismissed before it is replaced.
     */
    private void showDontShowAgainDialog()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontShowAgain = sharedPreferences.getBoolean("dont_show_again_settings", false);

        if(!dontShowAgain)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View checkBoxView = LayoutInflater.from(this).inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);
            TextView text = (TextView) checkBoxView.findViewById(R.id.message);

            text.setText(R.string.query_warning);
            builder.setTitle(R.string.info)
                    .setView(checkBoxView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(checkBox.isChecked())
                            {
                                PreferenceManager
                                        .getDefaultSharedPreferences(FireKeySuppress.this)
                                        .edit()
                                        .putBoolean("dont_show_again_settings", true)
                                        .apply();
                            }
                        }
                    });

            if(warningDialog != null && warningDialog.isShowing())
                warningDialog.dismiss();

            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    /**
     * Runs on the UI thread after the task. It re-checks rows whose code string appears in
     * selectedKeys, for example a stored "4" checks the row built from the constant with value 4.
     */
    private void onKeysLoaded()
    {
        progressBar.setVisibility(View.GONE);

        keysLoaded = true;
        Key key;

        keyAdapter.addAll(keyEvents);

        if(selectedKeys != null)
        {
            for(int i = 0, max = keyAdapter.getCount(); i < max; i++)
            {
                key = keyAdapter.getItem(i);

                if(key != null && selectedKeys.contains(key.getCode().toString()))
                    keyList.setItemChecked(keyAdapter.getPosition(key), true);
            }
        }

        keyList.setVisibility(View.VISIBLE);
    }

    /**
     * Progress counts every declared field, not only key codes, so it matches the maximum of
     * fields.length set on the progress bar.
     */
    @SuppressLint("StaticFieldLeak")
    private class KeyLoadTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected final Void doInBackground(Void... voids)
        {
            if(keyEvents == null)
            {
                keyEvents = new ArrayList<>();
                final Field[] fields = KeyEvent.class.getDeclaredFields();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.setMax(fields.length);
                    }
                });
                int i = 0;

                for(Field field : fields)
                {
                    // The name becomes the label by dropping the eight-character "KEYCODE_"
                    // prefix, lowercasing and replacing underscores. For example,
                    // KEYCODE_VOLUME_UP becomes "volume up".
                    if(field.getName().startsWith("KEYCODE_") && field.getType().equals(int.class))
                    {
                        try
                        {
                            keyEvents.add(new Key(field.getInt(null), field
                                    .getName()
                                    .substring(8)
                                    .toLowerCase(Locale.ENGLISH)
                                    .replace("_", " ")));
                        }
                        catch (IllegalAccessException ignored)
                        {
                        }
                    }

                    publishProgress(i);
                    i++;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            onKeysLoaded();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            progressBar.setProgress(values[0]);
        }
    }

    /**
     * Checks every row, then still passes the item to the parent handler.
     */
    @Override
    protected boolean handleDefaultMenuItem(MenuItem item)
    {
        if(item.getItemId() == R.id.selectAll)
        {
            for(int i = 0, max = keyList.getAdapter().getCount(); i < max; i++)
                keyList.setItemChecked(i, true);
        }

        return super.handleDefaultMenuItem(item);
    }

    /**
     * Joins the labels of checked rows with ", ". For example, two rows give "home, back", one row
     * gives just its label, and none gives an empty string.
     */
    @Override
    protected String getBlurb()
    {
        if((((ActionItem) typeSpinner.getSelectedItem()).getValue() == 1))
        {
            return getString(R.string.blurb_key_suppress_delete);
        }
        else
        {
            SparseBooleanArray checkedEntries = keyList.getCheckedItemPositions();
            ArrayList<String> keyName = new ArrayList<>();

            for(int i = 0; i < checkedEntries.size(); i++)
            {
                int pos = checkedEntries.keyAt(i);

                if(checkedEntries.valueAt(i))
                {
                    Key key = keyAdapter.getItem(pos);

                    if(key != null)
                        keyName.add(key.getLabel());
                }
            }

            String names;

            if(keyName.size() == 1)
                names = keyName.get(0);
            else
            {
                names = "";

                for(int i = 0; i < keyName.size(); i++)
                {
                    if(i == keyName.size() - 1)
                        names += keyName.get(i);
                    else
                        names += keyName.get(i) + ", ";
                }
            }

            return getString(R.string.blurb_key_suppress_set, names);
        }
    }

    /**
     * Disabling passes null keys. Setting collects the codes of checked rows from the sparse
     * array, skipping entries whose value is false because they were unchecked.
     */
    @Override
    protected Bundle getResultBundle()
    {
        if((((ActionItem) typeSpinner.getSelectedItem()).getValue() == 1))
        {
            return KeySuppressAction.createBundle(this,
                    ((ActionItem) typeSpinner.getSelectedItem()).getValue(), null);
        }
        else
        {
            SparseBooleanArray checkedEntries = keyList.getCheckedItemPositions();
            ArrayList<String> keyCodes = new ArrayList<>();

            for(int i = 0; i < checkedEntries.size(); i++)
            {
                int pos = checkedEntries.keyAt(i);

                if(checkedEntries.valueAt(i))
                {
                    Key key = keyAdapter.getItem(pos);

                    if(key != null)
                        keyCodes.add(key.getCode().toString());
                }
            }

            return KeySuppressAction.createBundle(this, ((ActionItem) typeSpinner.getSelectedItem()).getValue(),
                    keyCodes);
        }
    }

    @Override
    protected void inflateHelpMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_with_select, menu);
    }

    /**
     * The task is cancelled only while it is still loading, so a finished task is left alone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(!keysLoaded && loadTask != null)
            loadTask.cancel(true);

        if(warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
    }

    /**
     * Triggered by the spinner itself, including the initial selection, so the key list's
     * visibility always matches the chosen action.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if(((ActionItem) typeSpinner.getSelectedItem()).getValue() == 1)
            keyLayout.setVisibility(View.GONE);
        else
            keyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the list spares a reflection pass after recreation. Only a finished list is
        // saved, so a screen recreated while loading loads again.
        if(keysLoaded)
            outState.putParcelableArrayList("keyEvents", keyEvents);
    }

    /**
     * The fresh path shows the warning, restores the stored action and keys, then starts loading.
     * The empty adapter is created after execute(), but onPostExecute cannot run until this
     * UI-thread method returns, so the adapter exists by the time it is filled.
     */
    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle plugBundle)
    {
        setContentView(R.layout.fire_key_suppress);

        keyList = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        typeSpinner = (Spinner) findViewById(R.id.spinner);
        keyLayout = (LinearLayout) findViewById(R.id.keyLayout);

        ActionItem[] adapterItems = new ActionItem[2];
        adapterItems[0] = new ActionItem(getString(R.string.set), 0);
        adapterItems[1] = new ActionItem(getString(R.string.disable), 1);

        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                adapterItems);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);

        if(savedInstanceState == null || !savedInstanceState.containsKey("keyEvents"))
        {
            showDontShowAgainDialog();

            if(isBundleValid(plugBundle))
            {
                selectedKeys = plugBundle.getStringArrayList("com.zenrotro.touchtask.extra.KEYS");
                typeSpinner.setSelection(ActionItem.findPosition(adapter,
                        plugBundle.getInt("com.zenrotro.touchtask.extra.ACTION")));

                if((((ActionItem) typeSpinner.getSelectedItem()).getValue() == 1))
                    keyLayout.setVisibility(View.GONE);
                else
                    keyLayout.setVisibility(View.VISIBLE);
            }

            loadTask = new KeyLoadTask();
            keysLoaded = false;
            loadTask.execute();
            keyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        }
        else
        {
            // The recreation path starts no load task; it holds the finished list.
            keyEvents = savedInstanceState.getParcelableArrayList("keyEvents");

            // keyEvents can be null in the saved state; an empty adapter then keeps the list
            // usable.
            if(keyEvents != null)
                keyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, keyEvents);
            else
                keyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        }

        keyList.setAdapter(keyAdapter);
    }

    /**
     * Disabling needs no key, so any state is accepted for it.
     */
    @Override
    public boolean isConfigurationValid()
    {
        // Setting keys needs at least one checked row; otherwise a toast explains and the result
        // is refused. Disabling uses no keys.
        if(((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0 && keyList.getCheckedItemCount() <= 0)
        {
            Toast.makeText(this, getString(R.string.no_key_selected), Toast.LENGTH_LONG).show();

            return false;
        }
        else return true;
    }
}
