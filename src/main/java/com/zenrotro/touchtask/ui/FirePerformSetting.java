/*
 * Configures a setting-change command. One spinner chooses the setting (click, change or key
 * listening, or gesture) and another chooses the action (enable, disable or toggle); their item
 * values build the result bundle, and their labels build the blurb. Both spinners report
 * selections to this activity. When enable is paired with gesture, it shows an information dialog,
 * unless the user ticked its don't-show-again box before. Only the latest dialog is kept, and it
 * is dismissed before a replacement is shown and again in onDestroy.
 */
package com.zenrotro.touchtask.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.commands.ChangeSettingCommand;

import com.zenrotro.touchtask.R;

public class FirePerformSetting extends AbstractLocaleActivity implements AdapterView.OnItemSelectedListener
{
    private Spinner actionSpinner;
    private Spinner settingSpinner;
    /**
     * Holds the most recently created warning dialog so a new one can replace it and onDestroy can
     * dismiss it.
     */
    private AlertDialog gestureWarningDialog;

    public FirePerformSetting(){
        super(ChangeSettingCommand.class);
    }

    private void showGestureWarning() {
        // The preference is read on every call, so ticking the box takes effect for the next
        // selection.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showDialog = !prefs.getBoolean("dont_show_again_gesture_setting", false);
        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The content view is inflated with a themed context so it uses the dialog style.
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
            View checkBoxView = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);
            TextView message = (TextView) checkBoxView.findViewById(R.id.message);
            message.setText(R.string.gesture_mode_info);
            builder.setTitle(R.string.info)
                    .setView(checkBoxView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is stored only when OK is pressed with the box ticked; any
                            // other way of closing leaves the warning to appear again.
                            if (checkBox.isChecked() == true) {
                                prefs.edit().putBoolean("dont_show_again_gesture_setting", true).apply();
                            }
                        };
                    });
            // The earlier dialog is closed first so repeated selections never stack two warnings.
            if (gestureWarningDialog != null) {
                if (gestureWarningDialog.isShowing() == true) {
                    gestureWarningDialog.dismiss();
                }
            }
            gestureWarningDialog = builder.create();
            gestureWarningDialog.show();
        }
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_setting,
                ((ActionItem)settingSpinner.getSelectedItem()).getLabel(),
                ((ActionItem)actionSpinner.getSelectedItem()).getLabel());
    }

    @Override
    protected Bundle getResultBundle() {
        return ChangeSettingCommand.newSettingBundle(this,
                ((ActionItem)actionSpinner.getSelectedItem()).getValue(),
                ((ActionItem)settingSpinner.getSelectedItem()).getValue()
        );
    }

    @Override
    public boolean isConfigurationValid() {
        // Every combination of setting and action is accepted.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog that is still showing is dismissed when the activity goes away.
        if (gestureWarningDialog != null) {
            if (gestureWarningDialog.isShowing() == true) {
                gestureWarningDialog.dismiss();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so a change in either one rechecks both current
        // values: action value 0 (enable) together with setting value 3 (gesture).
        if (((ActionItem)actionSpinner.getSelectedItem()).getValue() == 0 && ((ActionItem)settingSpinner.getSelectedItem()).getValue() == 3) {
            showGestureWarning();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void setupPlugin(final Bundle savedInstanceState, Bundle localeBundle) {
        setContentView(R.layout.fire_perform_setting);
        settingSpinner = (Spinner) findViewById(R.id.spinnerSetting);
        actionSpinner = (Spinner) findViewById(R.id.spinnerAction);

        // Value 3, gesture, is the setting that onItemSelected watches for.
        ActionItem[] settings = new ActionItem[] {
                new ActionItem(getString(R.string.listen_click) , 0),
                new ActionItem(getString(R.string.listen_change) , 1),
                new ActionItem(getString(R.string.listen_key) , 2),
                new ActionItem(getString(R.string.gesture) , 3)
        };

        // Creating adapter for spinner
        ArrayAdapter<ActionItem> dataAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, settings);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // attaching data adapter to spinner
        settingSpinner.setAdapter(dataAdapter);
        settingSpinner.setOnItemSelectedListener(this);

        // Action value 0, enable, is the action that triggers the gesture warning.
        ActionItem[] actions = new ActionItem[] {
                new ActionItem(getString(R.string.enable) , 0),
                new ActionItem(getString(R.string.disable) , 1),
                new ActionItem(getString(R.string.toggle) , 2)
        };

        // Creating adapter for spinner
        ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, actions);

        // Drop down layout style
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // attaching data adapter to spinner
        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setOnItemSelectedListener(this);

        // Stored values are applied only on a fresh start, not after recreation.
        if ((savedInstanceState == null) && (isBundleValid(localeBundle) == true)) {
            actionSpinner.setSelection(ActionItem.findPosition(dataAdapter, localeBundle.getInt("com.zenrotro.touchtask.extra.ACTION")));
            settingSpinner.setSelection(ActionItem.findPosition(dataAdapter, localeBundle.getInt("com.zenrotro.touchtask.extra.SETTING")));
        }
    }
}
