/*
 * Edits the configuration of one UI action performed through the accessibility API: the user picks
 * an action, a way to select the target node and its inputs, and the overridden hooks of the base
 * activity turn those widgets into a blurb, a result bundle, a list of variable keys, a timeout
 * and a validity check. Target picking runs as a loop: the selectPoint menu item posts a recording
 * notification, a local broadcast later drops a list of targets into `targets`, onResume shows
 * them in a single-choice dialog, and OK copies the chosen one into the selection widgets.
 * `targets` and `currentSelection` are the state shared across these steps and across recreation.
 */
package com.zenrotro.touchtask.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.commands.UiAction;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AccessibilityTarget;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.core.TargetAdapter;
import com.zenrotro.touchtask.receivers.NotificationReceiver;
import com.zenrotro.touchtask.services.ExecutorService;
import com.zenrotro.touchtask.services.RecordingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to request the performance of ui actions through the accessibility
 * API.
 */
public class FirePerformActions extends AbstractLocaleActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Pending list of recorded targets; non-null means the picker dialog must be shown on the next
     * onResume, and every way of closing that dialog sets it back to null so it is not shown
     * again.
     */
    private ArrayList<AccessibilityTarget> targets = null;
    /**
     * Built fresh in onResume for each target list; stays null until a list has arrived, which
     * applySelectedTarget checks for.
     */
    private TargetAdapter targetAdapter;
    private ArrayAdapter<ActionItem> selectionMethodAdapter;
    private Spinner actionSpinner;
    private Spinner selectionMethodSpinner;
    private EditText writeInput;
    private EditText selectionInput;
    private TextView selectionPointView;
    private EditText waitInput;
    private Switch regexSwitch;
    private EditText tapNumInput;
    private EditText tapDelayInput;
    private LinearLayout writeLayout;
    private LinearLayout multipleTapLayout;
    private ImageButton selectionVarButton;
    private AlertDialog dialog;
    /**
     * Selection method value (0 to 4, not the spinner position) last accepted; onItemSelected
     * compares against it so the selection text is cleared only when the method really changes. It
     * starts at 2 because by point is the first entry in the method list.
     */
    private int currentSelection;
    /**
     * Registered in setupPlugin and unregistered in onDestroy.
     */
    private TargetReceiver targetReceiver = new TargetReceiver();

    public FirePerformActions() {
        super(UiAction.class);
    }

    /**
     * Only stores the list it receives; the dialog is built later in onResume, so targets
     * delivered while the activity is in the background are shown once it returns.
     */
    private class TargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET".equals(intent.getAction())) {
                // Replaces any earlier pending list; a missing extra leaves `targets` null, so no
                // dialog follows.
                targets = intent.getParcelableArrayListExtra("com.zenrotro.touchtask.extra.TARGETS");
            }
        }
    }

    /**
     * Take the selected Target from the dialog and display it.
     */
    private void applySelectedTarget() {
        // No dialog has been built yet, so there is nothing to read.
        if(targetAdapter == null) return;

        //take selected target
        SparseBooleanArray checked = targetAdapter.getCheckedStates();
        AccessibilityTarget target = null;
        // Takes the first key whose checked value is true; the dialog's click handler clears the
        // others, so at most one entry is true. The key is the adapter position of the row.
        for (int cur = 0; cur < checked.size(); cur++) {
            int key = checked.keyAt(cur);
            boolean value = checked.valueAt(cur);
            if(!value) continue;
            target = targetAdapter.getItem(key);
            break;
        }

        //display it
        if(target != null) {
            // Set before the spinner moves so that onItemSelected, when the spinner reports the
            // new position, sees no change of method and keeps the text set just below instead of
            // clearing it.
            currentSelection = target.getType();
            // The target type is a method value, which differs from the spinner position (by point
            // is value 2 at position 0), hence the lookup.
            selectionMethodSpinner.setSelection(ActionItem.findPosition(selectionMethodAdapter, target.getType()));
            selectionInput.setText(target.getValue());
        }
    }

    /**
     * Start the target selection procedure: post a notification whose intents
     * start or cancel the recording mode.
     */
    private void startRecordingMode() {
        // The channel is created before posting, since on Android 8 and later a notification on a
        // missing channel is not shown.
        NotificationChannels.ChannelSpec channelSpec = NotificationChannels.ChannelSpec.MISC_CHANNEL;
        NotificationChannels.createChannel(this, channelSpec);

        Intent onTargetRecordIntent = new Intent(this, NotificationReceiver.class);
        onTargetRecordIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        onTargetRecordIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", true);
        // Scrolls, taps, pinches and swipes are all enabled in the filter sent with the start
        // intent.
        RecordingFilter.Builder filterBuilder = new RecordingFilter.Builder();
        filterBuilder.withScrolls();
        filterBuilder.withTaps();
        filterBuilder.withPinches();
        filterBuilder.withSwipes();
        onTargetRecordIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_FILTER", filterBuilder.build());
        // Both intents share component and action and differ only in extras, which PendingIntent
        // matching ignores; the distinct request codes 0 and 1 keep them as two separate
        // PendingIntents. FLAG_ONE_SHOT lets each fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                onTargetRecordIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent onCancelRecordIntent = new Intent(this, NotificationReceiver.class);
        onCancelRecordIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        onCancelRecordIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", false);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 1,
                onCancelRecordIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelSpec.getId());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getString(R.string.select_point));
        builder.setContentText(getString(R.string.select_point_not_text));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(getString(R.string.select_point_not_text));
        builder.setStyle(bigTextStyle);
        builder.setContentIntent(pendingIntent);
        // Dismissing the notification sends the intent with the extra set to false.
        builder.setDeleteIntent(cancelIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        //set the accent color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(getResources().getColor(R.color.colorAccent, null));
        } else {
            builder.setColor(getResources().getColor(R.color.colorAccent));
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // A fixed id, so posting again replaces an earlier recording notification instead of
            // adding a second one.
            notificationManager.notify(5, builder.build());
        }

        //request the home action
        ExecutorService.requestHomeAction(this);
    }

    @Override
    protected boolean handleDefaultMenuItem(MenuItem item) {
        // With the accessibility service off, only a toast is shown and the item is consumed;
        // otherwise recording starts and the item still goes on to the base handler, whose result
        // is returned.
        if(item.getItemId() == R.id.selectPoint) {
            boolean accEnabled = MainActivity.isAccessibilityServiceEnabled(this);
            if (!accEnabled) {
                Toast.makeText(this, R.string.accessility_service_disabled, Toast.LENGTH_SHORT).show();
                return true;
            }
            startRecordingMode();
        }
        return super.handleDefaultMenuItem(item);
    }

    @Override
    protected String getBlurb() {
        // The focus variant takes no selection text, since focus mode has no selection input.
        String descr;

        // selection method 3: focus
        if (((ActionItem)selectionMethodSpinner.getSelectedItem()).getValue() == 3) {
            descr = getString(R.string.blurb_perform_action_focus,
                    ((ActionItem) actionSpinner.getSelectedItem()).getLabel(),
                    ((ActionItem)selectionMethodSpinner.getSelectedItem()).getLabel());
        } else {
            descr = getString(R.string.blurb_perform_action,
                    ((ActionItem) actionSpinner.getSelectedItem()).getLabel(),
                    ((ActionItem)selectionMethodSpinner.getSelectedItem()).getLabel(),
                    selectionInput.getText().toString());
        }

        return descr;
    }

    @Override
    protected Bundle getResultBundle() {
        //build the result bundle
        ActionItem action = (ActionItem) actionSpinner.getSelectedItem();

        ActionItem selMethod = (ActionItem) selectionMethodSpinner.getSelectedItem();

        // Inputs are passed as raw text, so they may hold variable names instead of numbers;
        // isConfigurationValid is where their form is checked.
        Bundle resultBundle = UiAction.createUiActionBundle(action.getValue(),
                selMethod.getValue(),
                selectionInput.getText().toString(),
                writeInput.getText().toString(),
                tapNumInput.getText().toString(),
                tapDelayInput.getText().toString(),
                waitInput.getText().toString(),
                regexSwitch.isChecked());
        return resultBundle;
    }

    @Override
    protected List<String> getBundleVariables() {
        // Lists the bundle keys whose inputs are in use. Example: a tap by point with tap count
        // "3" and empty delay and wait fields gives TAP_NUM and SELECTION; a long tap by focus
        // with an empty wait field gives an empty list, so the base class's list is returned
        // instead.
        ActionItem action = (ActionItem) actionSpinner.getSelectedItem();

        ArrayList<String> vars = new ArrayList<String>();
        if(!waitInput.getText().toString().isEmpty())
            vars.add("com.zenrotro.touchtask.extra.WAIT_TEXT");
        if(action.getValue() == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            vars.add("com.zenrotro.touchtask.extra.TEXT");
        } else if(action.getValue() == AccessibilityNodeInfo.ACTION_CLICK) {
            if(!tapNumInput.getText().toString().isEmpty())
                vars.add("com.zenrotro.touchtask.extra.TAP_NUM");
            if(!tapDelayInput.getText().toString().isEmpty())
                vars.add("com.zenrotro.touchtask.extra.TAP_DELAY");
        }
        if (((ActionItem)selectionMethodSpinner.getSelectedItem()).getValue() != 3) {
            vars.add("com.zenrotro.touchtask.extra.SELECTION");
        }
        return vars.isEmpty() ? super.getBundleVariables() : vars;
    }

    /**
     * The timeout is tap delay times tap count, but never below 30000. Example: 5 taps with delay
     * 10000 give 50000; 3 taps with delay 2000 give 6000, so 30000 is returned. Text that is not a
     * number, such as a variable, leaves its factor at 0, which also yields 30000, as does any
     * action other than a tap.
     */
    @Override
    protected int getRequestedTimeout() {
        int type = ((ActionItem)actionSpinner.getSelectedItem()).getValue();
        long tapDelay = 0;
        int tapNum = 0;
        if(type == AccessibilityNodeInfo.ACTION_CLICK) {
            if(!tapNumInput.getText().toString().isEmpty()) {
                try {
                    tapNum = Integer.parseInt(tapNumInput.getText().toString());
                    // A count below 1 zeroes the product, so the default timeout applies.
                    if(tapNum < 1) tapNum = 0;
                } catch(NumberFormatException nfe) {}
            }
            if(!tapDelayInput.getText().toString().isEmpty()) {
                try {
                    tapDelay = Long.parseLong(tapDelayInput.getText().toString());
                    if(tapDelay < 0) tapDelay = 0;
                } catch(NumberFormatException nfe) {}
            }
        }

        long timeout = tapDelay * tapNum;
        if(timeout > 30000)
            return (int) timeout;
        return 30000;
    }

    @Override
    protected void inflateHelpMenu(Menu menu) {
        // Picking a point on screen is offered for every method except focus;
        // invalidateOptionsMenu in onItemSelected reruns this whenever the method changes.
        getMenuInflater().inflate(R.menu.menu_with_pointer, menu);

        int mode = ((ActionItem)selectionMethodSpinner.getSelectedItem()).getValue();
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 4:
                menu.findItem(R.id.selectPoint).setEnabled(true);
                break;
            case 3:
                menu.findItem(R.id.selectPoint).setEnabled(false);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // All five variable buttons share this listener and are told apart by their view id.
        showVariablesDialog(view.getId());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed so it is not left attached to the destroyed window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        try {
            // Any exception from unregistering is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(targetReceiver);
        } catch (Exception e) {}
    }

    @Override
    public boolean isConfigurationValid() {
        // Checks run as one else-if chain, so the tap fields are checked only after the selection
        // checks pass, and each failure shows the same toast.
        int action = ((ActionItem) actionSpinner.getSelectedItem()).getValue();
        ActionItem selMethod = (ActionItem) selectionMethodSpinner.getSelectedItem();

        //a selection is required unless the focus is used
        if(selMethod.getValue() != 3 && selectionInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
	//make sure the point input is valid
        }else if(selMethod.getValue() == 2 &&
                !selectionInput.getText().toString().isEmpty() &&
                selectionInput.getText().toString().split(" ").length != 2 &&
                !selectionInput.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }else if(action == AccessibilityNodeInfo.ACTION_CLICK){
            //make sure the input is numeric and no negative or zero
            if(!tapNumInput.getText().toString().isEmpty()) {
                try {
                    int value = Integer.parseInt(tapNumInput.getText().toString());
                    if (value <= 0) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    if(!tapNumInput.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
            // The delay may be 0 but not negative: "-5" fails, while non-numeric text must match
            // the same variable pattern.
            if(!tapDelayInput.getText().toString().isEmpty()) {
                try {
                    long value = Long.parseLong(tapDelayInput.getText().toString());
                    if (value < 0) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    if(!tapDelayInput.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected
     * (android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both spinners share this listener, so the visible fields are recomputed from both
        // selections whatever spinner fired. The text field is shown only for set text and the tap
        // count and delay fields only for a tap.
        int action = ((ActionItem)actionSpinner.getSelectedItem()).getValue();
        if(action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            writeLayout.setVisibility(View.VISIBLE);
            multipleTapLayout.setVisibility(View.GONE);
        } else if(action == AccessibilityNodeInfo.ACTION_CLICK) {
            writeLayout.setVisibility(View.GONE);
            multipleTapLayout.setVisibility(View.VISIBLE);
        } else {
            writeLayout.setVisibility(View.GONE);
            multipleTapLayout.setVisibility(View.GONE);
        }

        int mode = ((ActionItem)selectionMethodSpinner.getSelectedItem()).getValue();

        // Spinners also report their initial selection, so the method is compared with
        // currentSelection before the selection text is cleared; setupPlugin and
        // applySelectedTarget set currentSelection ahead of time so text they fill in survives
        // this.
        if(parent.getId() == R.id.spinnerSelectionMethod && currentSelection != mode) {
            currentSelection = mode;
            selectionInput.setText("");
        }
        // Rebuilds the options menu so inflateHelpMenu can enable or disable selectPoint for the
        // new method.
        invalidateOptionsMenu();

        switch (mode) {
            case 0: // by text
                selectionInput.setVisibility(View.VISIBLE);
                selectionPointView.setVisibility(View.VISIBLE);
                selectionVarButton.setVisibility(View.VISIBLE);
                selectionInput.setHint(R.string.hint_generic_text);
                break;
            case 1: // by id
                selectionInput.setVisibility(View.VISIBLE);
                selectionVarButton.setVisibility(View.VISIBLE);
                selectionPointView.setVisibility(View.VISIBLE);
                selectionInput.setHint(R.string.hint_view_id);
                break;
            case 2: // by point
                selectionInput.setVisibility(View.VISIBLE);
                selectionVarButton.setVisibility(View.VISIBLE);
                selectionPointView.setVisibility(View.VISIBLE);
                selectionInput.setHint(R.string.hint_cartesian);
                break;
            case 3: // by focus
                selectionInput.setVisibility(View.GONE);
                selectionVarButton.setVisibility(View.GONE);
                selectionPointView.setVisibility(View.GONE);
                break;
            case 4: // by list index
                selectionInput.setVisibility(View.VISIBLE);
                selectionPointView.setVisibility(View.VISIBLE);
                selectionVarButton.setVisibility(View.VISIBLE);
                selectionInput.setHint(R.string.hint_list_index);
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
     * (android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    protected void onResume() {
        // A non-null list here means targets arrived or were restored; any dialog still open from
        // an earlier list is dismissed before the new one is built.
        super.onResume();

        //we have some data to show
        if(targets != null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            targetAdapter = new TargetAdapter(this, android.R.layout.select_dialog_singlechoice, targets);
            // -1 starts with no row checked, so OK without a tap leaves the selection unchanged,
            // because applySelectedTarget finds no true entry.
            dialog = new AlertDialog.Builder(this).setSingleChoiceItems(targetAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // Replaces the earlier pick, as the radio shown does, so applySelectedTarget
                    // takes the row last tapped.
                    targetAdapter.getCheckedStates().clear();
                    targetAdapter.setChecked(position, true);
                }
            }).setTitle(R.string.selection_method)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            //null targets so the resumed activity does not display the dialog again and again
                            FirePerformActions.this.targets = null;
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Cleared first, so a later onResume does not reopen the dialog.
                            FirePerformActions.this.targets = null;
                            applySelectedTarget();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or an outside tap clears them too, as the cancel button does.
                            FirePerformActions.this.targets = null;
                        }
                    }).create();

            dialog.show();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending list is saved so the dialog reappears after recreation: setupPlugin reads it
        // back under the same key and onResume shows it.
        if(targets != null) {
            outState.putParcelableArrayList("targets", targets);
        }
        // Saved so the restored method matches the spinner and the first onItemSelected after
        // recreation does not clear the selection text.
        outState.putInt("currentSelection", currentSelection);
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle plugin) {
        setContentView(R.layout.fire_perform_action);
        // Registered here, before the rest of setup, and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET");
        LocalBroadcastManager.getInstance(this).registerReceiver(targetReceiver, filter);

        //get items for retrieval and transfer
        writeLayout = (LinearLayout)findViewById(R.id.writeLayout);
        actionSpinner = (Spinner)findViewById(R.id.spinnerAction);
        writeInput = (EditText) findViewById(R.id.editTextWrite);
        selectionMethodSpinner = (Spinner)findViewById(R.id.spinnerSelectionMethod);
        selectionInput = (EditText) findViewById(R.id.editTextSelection);
        selectionPointView = (TextView) findViewById(R.id.textViewSelectionPoint);
        tapNumInput = (EditText) findViewById(R.id.editTextNumTap);
        tapDelayInput = (EditText) findViewById(R.id.editTextDelayTap);
        multipleTapLayout = (LinearLayout) findViewById(R.id.multipleTapLayout);
        selectionVarButton = (ImageButton) findViewById(R.id.imageButtonTextSelectionVar);
	    waitInput = (EditText) findViewById(R.id.editWaitTexts);
		regexSwitch = (Switch) findViewById(R.id.isRegex);

        linkButtonToEditText(selectionVarButton, selectionInput);
        selectionVarButton.setOnClickListener(this);

        ImageButton variableButton = (ImageButton) findViewById(R.id.imageButtonWriteVar);
        linkButtonToEditText(variableButton, writeInput);
        variableButton.setOnClickListener(this);

        variableButton = (ImageButton) findViewById(R.id.imageButtonNumTapVar);
        linkButtonToEditText(variableButton, tapNumInput);
        variableButton.setOnClickListener(this);

        variableButton = (ImageButton) findViewById(R.id.imageButtonDelayTapVar);
        linkButtonToEditText(variableButton, tapDelayInput);
        variableButton.setOnClickListener(this);

        variableButton = (ImageButton) findViewById(R.id.imageButtonWaitTextsVar);
        linkButtonToEditText(variableButton, waitInput);
        variableButton.setOnClickListener(this);

        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // Each entry carries an AccessibilityNodeInfo action constant as its value, which is what
        // goes into the bundle as the action type.
        actions.add(new ActionItem(getString(R.string.gesture_tap), AccessibilityNodeInfo.ACTION_CLICK));
        actions.add(new ActionItem(getString(R.string.gesture_long_tap), AccessibilityNodeInfo.ACTION_LONG_CLICK));
        actions.add(new ActionItem(getString(R.string.scroll_backward), AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD));
        actions.add(new ActionItem(getString(R.string.scroll_forward), AccessibilityNodeInfo.ACTION_SCROLL_FORWARD));
        actions.add(new ActionItem(getString(R.string.action_cut), AccessibilityNodeInfo.ACTION_CUT));
        actions.add(new ActionItem(getString(R.string.action_copy), AccessibilityNodeInfo.ACTION_COPY));
        actions.add(new ActionItem(getString(R.string.action_paste), AccessibilityNodeInfo.ACTION_PASTE));
        actions.add(new ActionItem(getString(R.string.by_focus), AccessibilityNodeInfo.ACTION_FOCUS));

	    // ACTION_SET_TEXT is available from Android 5 (API 21 - Lollipop) onward
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actions.add(new ActionItem(getString(R.string.action_set), AccessibilityNodeInfo.ACTION_SET_TEXT));
        }

        actions.add(new ActionItem(getString(R.string.action_select_text), AccessibilityNodeInfo.ACTION_SET_SELECTION));
        // The adapter is kept only locally; restoring the action later looks up positions through
        // it.
        ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, actions);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(actionAdapter);

        ArrayList<ActionItem> methods = new ArrayList<ActionItem>();
        // Entry order differs from value order: by point (2) is position 0, which is why
        // currentSelection starts at 2 and why positions are found through findPosition.
        methods.add(new ActionItem(getString(R.string.by_point), 2));
        methods.add(new ActionItem(getString(R.string.by_id), 1));
        methods.add(new ActionItem(getString(R.string.by_text), 0));
        methods.add(new ActionItem(getString(R.string.by_focus), 3));
        methods.add(new ActionItem(getString(R.string.by_list_index), 4));
        selectionMethodAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, methods);
        selectionMethodAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        selectionMethodSpinner.setAdapter(selectionMethodAdapter);
        currentSelection = 2;

        // Listeners are attached only after both adapters are set.
        selectionMethodSpinner.setOnItemSelectedListener(this);
        actionSpinner.setOnItemSelectedListener(this);

        // Values are read from the plugin bundle only on a fresh start; after recreation only the
        // pending targets and currentSelection are read back here.
        if (savedInstanceState == null) {
            if (isBundleValid(plugin)) {
	            //the user says that the text is a regular expression
	            regexSwitch.setChecked(plugin.getBoolean("com.zenrotro.touchtask.extra.WAIT_REGEX"));
			    //wait for texts input
	            waitInput.setText(plugin.getString("com.zenrotro.touchtask.extra.WAIT_TEXT"));
                actionSpinner.setSelection(ActionItem.findPosition(actionAdapter, plugin.getInt("com.zenrotro.touchtask.extra.TYPE")));
                // Set before the spinner selection and the text below, so the listener sees no
                // change of method and keeps the restored selection text.
                currentSelection = plugin.getInt("com.zenrotro.touchtask.extra.SEL_METHOD");
                selectionMethodSpinner.setSelection(ActionItem.findPosition(selectionMethodAdapter, plugin.getInt("com.zenrotro.touchtask.extra.SEL_METHOD")));

                // Focus mode has no selection, so the input and its label are hidden and no text
                // is read.
                if(((ActionItem) selectionMethodSpinner.getSelectedItem()).getValue() == 3) {
                    selectionInput.setVisibility(View.GONE);
                    selectionPointView.setVisibility(View.GONE);
                } else {
                    selectionInput.setText(plugin.getString("com.zenrotro.touchtask.extra.SELECTION"));
                }

                // The stored text is restored only when the restored action is set text.
                if(((ActionItem) actionSpinner.getSelectedItem()).getValue() == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    writeInput.setText(plugin.getString("com.zenrotro.touchtask.extra.TEXT"));
                    writeInput.setVisibility(View.VISIBLE);
                }

                // Tap count and delay are restored whatever the action, so they remain filled if
                // the user switches to a tap.
                tapNumInput.setText(plugin.getString("com.zenrotro.touchtask.extra.TAP_NUM"));
                tapDelayInput.setText(plugin.getString("com.zenrotro.touchtask.extra.TAP_DELAY"));
            }
        } else {
            targets = savedInstanceState.getParcelableArrayList("targets");
            currentSelection = savedInstanceState.getInt("currentSelection");
        }
    }
}
