/*
 * Lets the user pick one system-wide accessibility action, such as Home, Back or Recents, from a
 * spinner, and returns its AccessibilityService constant in the result bundle. The list offers
 * only the actions the running Android version defines. A saved choice is reselected on a fresh
 * start, and any selection counts as valid.
 */
package com.zenrotro.touchtask.ui;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.commands.GlobalAction;

import com.zenrotro.touchtask.R;

import java.util.ArrayList;

public class FirePerformGlobal extends AbstractLocaleActivity {
    private Spinner actionSpinner;

    public FirePerformGlobal() {
        super(GlobalAction.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_perform_global, ((ActionItem)actionSpinner.getSelectedItem()).getLabel());
    }

    @Override
    protected Bundle getResultBundle() {
        // The stored value is the AccessibilityService constant itself, for example
        // GLOBAL_ACTION_BACK.
        return GlobalAction.createGlobalActionBundle(this, ((ActionItem)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle forwardedArgs) {
        setContentView(R.layout.fire_global_action);

        actionSpinner = (Spinner) findViewById(R.id.spinner);

        // Entries are added in a fixed order, but which ones appear depends on the API level, so
        // positions can shift. Saved choices are therefore found by value through findPosition
        // rather than by position.
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(getString(R.string.global_action_home), AccessibilityService.GLOBAL_ACTION_HOME));
        items.add(new ActionItem(getString(R.string.global_action_back), AccessibilityService.GLOBAL_ACTION_BACK));
        items.add(new ActionItem(getString(R.string.global_action_notifications), AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
        // The power dialog constant exists from API 21, split screen from API 24, and lock screen
        // and screenshot from API 28. On older releases those entries are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new ActionItem(getString(R.string.global_action_power_dialog), AccessibilityService.GLOBAL_ACTION_POWER_DIALOG));
        }
        items.add(new ActionItem(getString(R.string.global_action_quick_settings), AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS));
        items.add(new ActionItem(getString(R.string.global_action_recents), AccessibilityService.GLOBAL_ACTION_RECENTS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items.add(new ActionItem(getString(R.string.global_action_split_screen), AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(new ActionItem(getString(R.string.global_action_lock_screen), AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN));
            items.add(new ActionItem(getString(R.string.global_action_take_screenshot), AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT));
        }

        ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(actionAdapter);

        // On recreation the forwarded value is not reapplied, so the selection the spinner
        // restored for itself stays.
        if (savedInstanceState == null) {
            if (isBundleValid(forwardedArgs)) {
                actionSpinner.setSelection(ActionItem.findPosition(actionAdapter, forwardedArgs.getInt("com.zenrotro.fingertask.extra.TYPE")));
            }
        }
    }

    @Override
    public boolean isConfigurationValid() {
        // Every spinner entry is a complete action, so there is nothing to check.
        return true;
    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }
}
