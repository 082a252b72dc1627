/*
 * Configures a gesture, either a swipe between two points or a pinch around one point, and gives
 * the entered values to the base activity as a result bundle, a blurb and a list of keys that may
 * hold variables. The spinner value picks the mode: 1 means pinch and any other value means swipe.
 * Points can be picked on screen. The menu posts a notification that starts tap recording when
 * tapped, and TargetReceiver stores the targets broadcast under ACCESSIBILITY_TARGET. onResume
 * then shows them in a dialog, and applySelectedTargets copies the chosen one into the visible
 * fields. A pending target list survives recreation through the saved instance state.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.commands.PerformGestureAction;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AccessibilityTarget;
import com.zenrotro.touchtask.core.TargetAdapter;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.receivers.NotificationReceiver;
import com.zenrotro.touchtask.services.ExecutorService;
import com.zenrotro.touchtask.services.RecordingFilter;

import java.util.ArrayList;
import java.util.List;

public class FirePerformGestures extends AbstractLocaleActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Targets received from the recording broadcast and not yet handled. Null means nothing is
     * pending, and every way out of the target dialog sets it back to null so the dialog is not
     * shown again on the next resume.
     */
    private ArrayList<AccessibilityTarget> selectedTargets = null;
    /**
     * Created once with the activity, so the same instance is registered in setupPlugin and
     * unregistered in onDestroy.
     */
    private TargetReceiver targetReceiver = new TargetReceiver();
    private LinearLayout swipeLayout;
    private LinearLayout pinchLayout;
    private Spinner actionSpinner;
    private EditText pointText;
    private EditText startSpacingText;
    private EditText endSpacingText;
    private EditText orientationText;
    private EditText durationPinchText;
    private EditText startSwipeText;
    private EditText endSwipeText;
    private EditText durationSwipeText;
    private EditText waitTextsEdit;
    private Switch regexSwitch;
    private AlertDialog targetDialog;
    /**
     * Rebuilt in onResume for each pending target list; applySelectedTargets reads its checked
     * states.
     */
    private TargetAdapter targetAdapter;

    public FirePerformGestures() {
        super(PerformGestureAction.class);
    }

    /**
     * Copies each checked target's value into the fields of the current mode. In swipe mode the
     * end field is filled only when the start field has text and the end field is empty; otherwise
     * the start field is overwritten. For example, with both fields empty, a first pick sets the
     * start, a second sets the end and a third overwrites the start. In pinch mode the value
     * always goes to the centre point field.
     */
    private void applySelectedTargets() {
        // Nothing to apply if no target dialog was ever built.
        if (targetAdapter == null) {
            return;
        }

        SparseBooleanArray checkedItems = targetAdapter.getCheckedStates();

        // A SparseBooleanArray can hold keys stored as false, so each value is tested and not just
        // the presence of the key.
        for (int idx = 0; idx < checkedItems.size(); idx++) {
            int position = checkedItems.keyAt(idx);
            if (checkedItems.valueAt(idx)) {
                AccessibilityTarget target = targetAdapter.getItem(position);
                if (target != null) {
                    if (((ActionItem) actionSpinner.getSelectedItem()).getValue() != 1) {
                        if (!startSwipeText.getText().toString().isEmpty() && endSwipeText.getText().toString().isEmpty()) {
                            endSwipeText.setText(target.getValue());
                        } else {
                            startSwipeText.setText(target.getValue());
                        }
                    } else {
                        pointText.setText(target.getValue());
                    }
                }
            }
        }
    }

    /**
     * Posts a notification that controls tap recording, then asks ExecutorService for a home
     * action. Tapping the notification broadcasts the start intent with a filter limited to taps;
     * dismissing it broadcasts the stop intent.
     */
    private void showRecordingNotification() {
        NotificationChannels.ChannelSpec channelSpec = NotificationChannels.ChannelSpec.MISC_CHANNEL;
        // On Android 8 and later a notification needs its channel to exist first, so the channel
        // is created before posting.
        NotificationChannels.createChannel(this, channelSpec);

        Intent startIntent = new Intent(this, NotificationReceiver.class);
        startIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        startIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", true);
        RecordingFilter.Builder builder = new RecordingFilter.Builder();
        builder.withTaps();
        startIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_FILTER", builder.build());
        // Request codes 0 and 1 keep the two pending intents apart. The intents differ only in
        // extras, which do not count when PendingIntents are matched, so a shared code would hand
        // back the start intent for the stop case. FLAG_ONE_SHOT lets each one be sent only once.
        PendingIntent startPending = PendingIntent.getBroadcast(this, 0, startIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent stopIntent = new Intent(this, NotificationReceiver.class);
        stopIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        stopIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", false);
        PendingIntent stopPending = PendingIntent.getBroadcast(this, 1, stopIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(this, channelSpec.getId());
        builderCompat.setSmallIcon(R.drawable.ic_notification);
        builderCompat.setContentTitle(getString(R.string.select_point));
        builderCompat.setContentText(getString(R.string.select_point_not_text));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getString(R.string.select_point_not_text));
        builderCompat.setStyle(style);
        builderCompat.setContentIntent(startPending);
        builderCompat.setDeleteIntent(stopPending);
        builderCompat.setPriority(NotificationCompat.PRIORITY_MAX);
        // The getColor overload that takes a Theme exists from API 23; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builderCompat.setColor(getResources().getColor(R.color.colorAccent, null));
        } else {
            builderCompat.setColor(getResources().getColor(R.color.colorAccent));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 5 means posting again replaces the earlier recording notification
            // instead of adding another.
            notificationManager.notify(5, builderCompat.build());
        }

        ExecutorService.requestHomeAction(this);
    }

    @Override
    protected boolean handleDefaultMenuItem(MenuItem item) {
        // Only the select-point item gets special handling. When the accessibility service is off,
        // the item is consumed with a toast. Otherwise the notification is posted and the item
        // still falls through to the base handler.
        if (item.getItemId() == R.id.selectPoint) {
            if (!MainActivity.isAccessibilityServiceEnabled(this)) {
                Toast.makeText(this, R.string.accessility_service_disabled, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                showRecordingNotification();
            }
        }
        return super.handleDefaultMenuItem(item);
    }

    /**
     * The blurb names the selected gesture by its spinner label.
     */
    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_perform_gesture, ((ActionItem)actionSpinner.getSelectedItem()).getLabel());
    }

    /**
     * Swipe bundles carry start, end and duration; pinch bundles carry point, both spacings,
     * orientation and duration. Both also carry the wait text and the regex switch.
     */
    @Override
    protected Bundle getResultBundle() {
        if (((ActionItem)actionSpinner.getSelectedItem()).getValue() != 1) {
            return PerformGestureAction.createSwipeBundle(this,
                    startSwipeText.getText().toString(),
                    endSwipeText.getText().toString(),
                    durationSwipeText.getText().toString(),
                    waitTextsEdit.getText().toString(),
                    regexSwitch.isChecked());
        } else {
            return PerformGestureAction.createPinchBundle(this,
                    pointText.getText().toString(),
                    startSpacingText.getText().toString(),
                    endSpacingText.getText().toString(),
                    orientationText.getText().toString(),
                    durationPinchText.getText().toString(),
                    waitTextsEdit.getText().toString(),
                    regexSwitch.isChecked());
        }
    }

    /**
     * Lists the result-bundle keys whose values may hold variables, matching the fields
     * getResultBundle reads for the same mode. The wait-text key is listed only when that field
     * has text.
     */
    @Override
    protected List<String> getBundleVariables() {
        ArrayList<String> vars = new ArrayList<>();

        if (!waitTextsEdit.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.touchtask.extra.WAIT_TEXT");
        }

        if (((ActionItem)actionSpinner.getSelectedItem()).getValue() != 1) {
            vars.add("com.zenrotro.fingertask.extra.POINT1");
            vars.add("com.zenrotro.fingertask.extra.POINT2");
            vars.add("com.zenrotro.fingertask.extra.DURATION");
        } else {
            vars.add("com.zenrotro.fingertask.extra.POINT1");
            vars.add("com.zenrotro.fingertask.extra.START_SPACING");
            vars.add("com.zenrotro.fingertask.extra.END_SPACING");
            vars.add("com.zenrotro.fingertask.extra.ORIENTATION");
            vars.add("com.zenrotro.fingertask.extra.DURATION");
        }

        return vars;
    }

    @Override
    protected void inflateHelpMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_with_pointer, menu);
    }

    /**
     * Passes the button id on. Each variable button was tied to its EditText by
     * linkButtonToEditText in setupPlugin.
     */
    @Override
    public void onClick(View v) {
        showVariablesDialog(v.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed leaks its window, so it is
        // dismissed first.
        if ((targetDialog != null) && targetDialog.isShowing()) {
            targetDialog.dismiss();
        }

        // Any failure while unregistering is swallowed so that teardown finishes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(targetReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Shows only the panel of the selected mode. The hidden panel's fields keep their text, but
     * getResultBundle and isConfigurationValid ignore them.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (((ActionItem)actionSpinner.getSelectedItem()).getValue() != 1) {
            swipeLayout.setVisibility(View.VISIBLE);
            pinchLayout.setVisibility(View.GONE);
        } else {
            swipeLayout.setVisibility(View.GONE);
            pinchLayout.setVisibility(View.VISIBLE);
         }
    }

    /**
     * Targets reach TargetReceiver while the activity is in the background, and the dialog for
     * them is built here once the activity is visible again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (selectedTargets != null) {
            // Avoids stacking a second dialog over one built on an earlier resume.
            if ((targetDialog != null) && targetDialog.isShowing()) {
                targetDialog.dismiss();
            }

            // A fresh adapter starts with nothing checked, and -1 opens the dialog with no row
            // preselected.
            targetAdapter = new TargetAdapter(this, android.R.layout.select_dialog_singlechoice, selectedTargets);

            targetDialog = new AlertDialog.Builder(this)
                           .setSingleChoiceItems(targetAdapter, -1, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Toggles the tapped row in the adapter's own checked states,
                                   // which applySelectedTargets reads. Tapping the same row again
                                   // unchecks it.
                                   targetAdapter.setChecked(which, !targetAdapter.isChecked(which));
                               }
                           })
                           .setTitle(R.string.selection_method)
                           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Cancel drops the pending targets without touching any field.
                                   selectedTargets = null;
                               }
                           })
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Clears the pending list before applying, so the dialog is not
                                   // rebuilt on the next resume; the adapter still holds the
                                   // targets being applied.
                                   selectedTargets = null;
                                   applySelectedTargets();
                               }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   // Back or an outside tap clears it too, as cancel does.
                                   selectedTargets = null;
                               }
                           })
                           .create();

            targetDialog.show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Keeps a pending list across recreation, for example a rotation while the dialog is open.
     * setupPlugin reads it back, and the next onResume shows the dialog again with nothing
     * checked.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedTargets != null) {
            outState.putParcelableArrayList("targets", selectedTargets);
        }
    }

    /**
     * Builds the form, registers for target broadcasts and fills the mode spinner. It then loads a
     * saved configuration or restores pending targets.
     */
    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle forwardedArgs) {
        setContentView(R.layout.fire_perform_gesture);

        // Registered here and unregistered only in onDestroy, so broadcasts that arrive while the
        // activity is paused still reach the receiver.
        IntentFilter intentFilter = new IntentFilter("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET");
        LocalBroadcastManager.getInstance(this).registerReceiver(targetReceiver, intentFilter);

        swipeLayout = (LinearLayout)findViewById(R.id.swipeLayout);
        pinchLayout = (LinearLayout)findViewById(R.id.pinchLayout);
        actionSpinner = (Spinner) findViewById(R.id.spinnerAction);
        waitTextsEdit = (EditText)findViewById(R.id.editWaitTexts);
        regexSwitch = (Switch)findViewById(R.id.isRegex);

        // Values 0 and 1 are the codes the other methods test, with 1 meaning pinch.
        ActionItem items[] = {
                new ActionItem(getString(R.string.gesture_swipe), 0),
                new ActionItem(getString(R.string.gesture_pinch), 1)
        };

        ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setOnItemSelectedListener(this);

        pointText = (EditText)findViewById(R.id.editTextPoint);
        startSpacingText = (EditText)findViewById(R.id.editTextStartSpacing);
        endSpacingText = (EditText)findViewById(R.id.editTextEndSpacing);
        orientationText = (EditText)findViewById(R.id.editTextOrientation);
        durationPinchText = (EditText)findViewById(R.id.editTextDurationPinch);
        startSwipeText = (EditText)findViewById(R.id.editTextStartSwipe);
        endSwipeText = (EditText)findViewById(R.id.editTextEndSwipe);
        durationSwipeText = (EditText)findViewById(R.id.editTextDurationSwipe);

        // Each variable button is tied to its field and routed to onClick, which opens the
        // variables dialog for that button's id.
        ImageButton imageButton = (ImageButton)findViewById(R.id.imageButtonTextPointVar);
        linkButtonToEditText(imageButton, pointText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonStartSpacingVar);
        linkButtonToEditText(imageButton, startSpacingText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonEndSpacingVar);
        linkButtonToEditText(imageButton, endSpacingText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonOrientationVar);
        linkButtonToEditText(imageButton, orientationText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonDurationPinchVar);
        linkButtonToEditText(imageButton, durationPinchText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonStartSwipeVar);
        linkButtonToEditText(imageButton, startSwipeText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonEndSwipeVar);
        linkButtonToEditText(imageButton, endSwipeText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonDurationSwipeVar);
        linkButtonToEditText(imageButton, durationSwipeText);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.imageButtonWaitTextsVar);
        linkButtonToEditText(imageButton, waitTextsEdit);
        imageButton.setOnClickListener(this);

        // Forwarded values are loaded only on a fresh start. On recreation the fields keep their
        // restored text, and only the pending targets are read back.
        if (savedInstanceState == null) {
            if (isBundleValid(forwardedArgs)) {
                regexSwitch.setChecked(forwardedArgs.getBoolean("com.zenrotro.touchtask.extra.WAIT_REGEX"));
                waitTextsEdit.setText(forwardedArgs.getString("com.zenrotro.touchtask.extra.WAIT_TEXT"));
                // The stored type picks the spinner entry, and visibility is set directly below
                // instead of waiting for the spinner callback.
                actionSpinner.setSelection(ActionItem.findPosition(actionAdapter, forwardedArgs.getInt("com.zenrotro.fingertask.extra.TYPE")));
                if (((ActionItem)actionSpinner.getSelectedItem()).getValue() != 1) {
                    swipeLayout.setVisibility(View.VISIBLE);
                    pinchLayout.setVisibility(View.GONE);
                    // POINT1 holds the swipe start here and the pinch centre below; DURATION is
                    // shared the same way.
                    startSwipeText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.POINT1"));
                    endSwipeText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.POINT2"));
                    durationSwipeText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.DURATION"));
                } else {
                    swipeLayout.setVisibility(View.GONE);
                    pinchLayout.setVisibility(View.VISIBLE);
                    pointText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.POINT1"));
                    startSpacingText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.START_SPACING"));
                    endSpacingText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.END_SPACING"));
                    orientationText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.ORIENTATION"));
                    durationPinchText.setText(forwardedArgs.getString("com.zenrotro.fingertask.extra.DURATION"));
                }
            }
        } else {
            selectedTargets = savedInstanceState.getParcelableArrayList("targets");
        }
    }

    /**
     * Checks only the current mode's fields and shows the same invalid-input toast on the first
     * failure. Numeric fields take either a number or a variable reference. Text that does not
     * parse must be a % followed by at least two word characters, neither the first nor the last
     * an underscore, optionally with a bracketed suffix. For example "%dur" and "%my_var" pass,
     * while "%d", "%_x" and "abc" fail.
     */
    @Override
    public boolean isConfigurationValid() {
        if (((ActionItem)actionSpinner.getSelectedItem()).getValue() != 1) {
            // Point fields are only checked for being non-empty; their format is not tested here.
            if (startSwipeText.getText().toString().isEmpty() ||
                    endSwipeText.getText().toString().isEmpty() || durationSwipeText.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }

            try {
                long duration = Long.parseLong(durationSwipeText.getText().toString());
                // A duration of zero is accepted and only negatives are rejected. A number too
                // large for a long throws and then has to match the variable pattern.
                if (duration < 0) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException ex) {
                // Check that we have a %var
                if (!durationSwipeText.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            if (pointText.getText().toString().isEmpty() || startSpacingText.getText().toString().isEmpty()
                    || endSpacingText.getText().toString().isEmpty() || orientationText.getText().toString().isEmpty()
                    || durationPinchText.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }

            try {
                int spacing = Integer.parseInt(startSpacingText.getText().toString());
                // Spacings must be strictly positive: "0" and "-5" fail, "12" passes.
                if (spacing <= 0) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException ex) {
                if (!startSpacingText.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            try {
                int spacing = Integer.parseInt(endSpacingText.getText().toString());
                if (spacing <= 0) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException ex) {
                if (!endSpacingText.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            try {
                long duration = Long.parseLong(durationPinchText.getText().toString());
                if (duration < 0) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException ex) {
                if (!durationPinchText.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

    /**
     * Only stores the list; the dialog is built later in onResume.
     */
    private class TargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored. If the extra is absent the list becomes null, which
            // leaves nothing pending.
            if ("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET".equals(intent.getAction())) {
                // Save it for later (when activity is resumed)
                selectedTargets = intent.getParcelableArrayListExtra("com.zenrotro.touchtask.extra.TARGETS");
            }
        }
    }
}
