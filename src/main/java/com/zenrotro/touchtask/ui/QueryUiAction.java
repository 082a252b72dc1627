/*
 * A plug-in edit screen that configures a UI-action query: a gesture type chosen in a spinner and
 * an optional comma-separated list of package names or "%" variables. setupPlugin builds the
 * views, fills the spinner and, on first creation only, shows the warning dialog and loads a saved
 * locale bundle into the views. getBlurb, getResultBundle and getBundleVariables read the fields
 * that setupPlugin assigns, so they assume it has run. The find-app button opens
 * SelectAppsActivity with request code 1, and onActivityResult writes the picked packages back
 * into the apps field.
 */
package com.zenrotro.touchtask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.commands.UiActionQueryCommand;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is the "edit" activity for the Locale Plug-in.
 */
public class QueryUiAction extends AbstractLocaleActivity implements View.OnClickListener
{
    /**
     * Holds ActionItem entries; the selected item's label goes into the blurb and its value into
     * the result bundle.
     */
    private Spinner gestureSpinner;
    /**
     * Comma-separated entries, each a package name or a text starting with "%".
     */
    private EditText appsEditText;
    /**
     * Kept in a field so a second showing can dismiss the first and onDestroy can dismiss it.
     */
    private AlertDialog warningDialog;

    public QueryUiAction() {
        super(UiActionQueryCommand.class);
    }

    /**
     * Shows the warning only while the "dont_show_again_settings" preference is false; it becomes
     * true only when OK is pressed with the box ticked, so closing the dialog any other way keeps
     * it showing next time.
     */
    private void showWarningDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontShow = prefs.getBoolean("dont_show_again_settings", false);
        if (!dontShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Inflates with a null root through a themed wrapper so the dialog content takes the
            // MyCustomDialog style.
            View view = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog)).inflate(R.layout.dont_show_again, null);
            final CheckBox dontShowAgainBox = view.findViewById(R.id.checkBox);
            TextView message = view.findViewById(R.id.message);
            message.setText(R.string.query_warning);
            builder.setTitle(R.string.info).setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            if (dontShowAgainBox.isChecked()) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QueryUiAction.this).edit();
                                editor.putBoolean("dont_show_again_settings", true).apply();
                            }
                        }
                    });
            if (warningDialog != null && warningDialog.isShowing())
                warningDialog.dismiss();
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    @Override
    protected String getBlurb() {
        int blurbMaxLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        String apps;
        if (!appsEditText.getText().toString().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // String.split drops trailing empty pieces, so "a,b," yields two entries.
            List<String> packages = new ArrayList<>(Arrays.asList(appsEditText.getText().toString().split(",")));
            Iterator<String> iterator = packages.iterator();
            if (iterator.hasNext()) {
                String pkg = iterator.next();
                // Entries starting with "%" are shown as written; others are replaced by the label
                // that AppData.getAppLabel returns.
                if (pkg.startsWith("%"))
                    sb.append(pkg);
                else
                    sb.append(AppData.getAppLabel(this, pkg));
                int counter = 0;
                // Caps the list at the first entry plus ten more; with 15 packages, 11 appear,
                // joined by commas.
                while (iterator.hasNext() && counter < 10) {
                    counter++;
                    sb.append(",");
                    pkg = iterator.next();
                    if (pkg.startsWith("%"))
                        sb.append(pkg);
                    else
                        sb.append(AppData.getAppLabel(this, pkg));
                }
            }
            apps = sb.toString();
        } else {
            apps = getString(R.string.any);
        }
        String blurb = getString(R.string.blurb_ui_action, ((ActionItem) gestureSpinner.getSelectedItem()).getLabel(), apps);
        // When the full text is too long, falls back to a format that shows only the number of
        // entries, counted by TextUtils.split over the whole field, not the capped list.
        if (blurb.length() > blurbMaxLength) {
            blurb = getString(R.string.blurb_ui_action_apps,
                    ((ActionItem) gestureSpinner.getSelectedItem()).getLabel(),
                    (TextUtils.split(appsEditText.getText().toString(), ",").length));
        }
        return blurb;
    }

    @Override
    protected Bundle getResultBundle() {
        // Stays null when the field is empty, so the bundle then carries no package list.
        ArrayList<String> packages = null;
        if (!appsEditText.getText().toString().isEmpty())
            packages = new ArrayList<>(Arrays.asList(TextUtils.split(appsEditText.getText().toString(), ",")));
        return UiActionQueryCommand.newUiActionQueryBundle(this,
                ((ActionItem) gestureSpinner.getSelectedItem()).getValue(), packages);
    }

    @Override
    protected List<String> getIntentVariables() {
        // Each entry is the variable name, a newline, its title, a newline, then an optional
        // description, which only %ttaction has.
        List<String> list = new ArrayList<>();
        list.add("%ttapp\n" + getString(R.string.ttapp_title) + "\n");
        list.add("%tttext\n" + getString(R.string.tttext_title) + "\n");
        list.add("%ttid\n" + getString(R.string.ttid_title) + "\n");
        list.add("%ttaction\n" + getString(R.string.ttaction_title) + "\n" + getString(R.string.ttaction_desc));
        list.add("%ttpoint\n" + getString(R.string.ttpoint_title) + "\n");
        return list;
    }

    @Override
    protected List<String> getBundleVariables() {
        List<String> variableList = new ArrayList<>();
        // The packages key is listed only when the apps field has text.
        if (!appsEditText.getText().toString().isEmpty())
            variableList.add("com.zenrotro.touchtask.extra.PACKAGES");
        return variableList;
    }

    @Override
    public boolean isConfigurationValid() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the app picker; its "result" list replaces the field, joined with
        // commas. Any other request goes to the base class.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> pkgs = data.getStringArrayListExtra("result");
            if (pkgs != null)
                appsEditText.setText(TextUtils.join(",", pkgs));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonFindApp) {
            List<AppData> list = new ArrayList<>();
            // Sends the current entries so the picker starts with them; an empty field gives an
            // empty array and an empty list.
            String[] split = TextUtils.split(appsEditText.getText().toString(), ",");
            for (String s : split) {
                AppData data = new AppData();
                data.setPackageName(s);
                list.add(data);
            }
            Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("start", (ArrayList<AppData>) list);
            // Any exception while starting the picker is dropped and the screen stays as it is.
            try {
                startActivityForResult(intent, 1);
            } catch (Exception ignored) {}
        } else {
            // The remaining button is the variables button linked to the apps field.
            showVariablesDialog(view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle localeBundle) {
        setContentView(R.layout.query_ui_action);
        gestureSpinner = findViewById(R.id.spinner);
        appsEditText = findViewById(R.id.editTextApps);
        ImageButton imageButton = findViewById(R.id.imageButtonAppVar);
        linkButtonToEditText(imageButton, appsEditText);
        imageButton.setOnClickListener(this);
        ImageButton findButton = findViewById(R.id.imageButtonFindApp);
        findButton.setOnClickListener(this);
        // Display order and stored values differ (tap 0, long tap 1, scroll 3, any 2), so
        // findPosition maps a stored value back to a spinner position.
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(getString(R.string.gesture_tap), 0));
        items.add(new ActionItem(getString(R.string.gesture_long_tap), 1));
        items.add(new ActionItem(getString(R.string.scroll), 3));
        items.add(new ActionItem(getString(R.string.any), 2));
        ArrayAdapter<ActionItem> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        gestureSpinner.setAdapter(spinnerArrayAdapter);
        // Only a fresh creation shows the warning and loads the bundle; on recreation nothing is
        // loaded here.
        if (savedInstanceState == null) {
            showWarningDialog();
            if (isBundleValid(localeBundle)) {
                int gestureType = localeBundle.getInt("com.zenrotro.touchtask.extra.TYPE");
                gestureSpinner.setSelection(ActionItem.findPosition(spinnerArrayAdapter, gestureType));
                ArrayList<String> pkgs = localeBundle.getStringArrayList("com.zenrotro.touchtask.extra.PACKAGES");
                if (pkgs != null)
                    appsEditText.setText(TextUtils.join(",", pkgs));
            }
        }
    }
}
