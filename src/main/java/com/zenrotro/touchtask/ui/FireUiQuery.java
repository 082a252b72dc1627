/*
 * Edits a UI-query command: three switches (visible only, clickable only, regex), a custom-text
 * field and a field of space-separated label@name variable tokens, turned by the overridden hooks
 * into a blurb, a UiQueryCommand bundle and lists of variables. Accessibility targets arrive as a
 * parcelable list over a local broadcast. The next onResume turns them into a multi-choice dialog,
 * and OK appends the checked labels to the variables field as new tokens. The fields targets,
 * itemLabels and checkedItems carry that hand-off, and the first two survive recreation through
 * onSaveInstanceState and setupPlugin. The variables button posts a notification whose tap and
 * dismissal broadcast start and stop of recording mode.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.commands.UiQueryCommand;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AccessibilityTarget;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.receivers.NotificationReceiver;
import com.zenrotro.touchtask.services.ExecutorService;
import com.zenrotro.touchtask.services.RecordingFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FireUiQuery
        extends AbstractLocaleActivity
        implements View.OnClickListener {

    private EditText variablesField;
    private EditText customTextsField;
    private Switch onlyVisibleSwitch;
    private Switch onlyClickableSwitch;
    private Switch regexSwitch;
    private AlertDialog targetDialog;
    /**
     * Pending target list from the last broadcast; null means there is nothing to offer. onResume
     * shows the dialog only while it is non-null and non-empty, and every way of closing the
     * dialog sets it back to null.
     */
    private ArrayList<AccessibilityTarget> targets = null;
    /**
     * Dialog labels, one per target and index-aligned with checkedItems; rebuilt on each onResume
     * from each target's value and read by appendUserVariables.
     */
    private CharSequence[] itemLabels;
    /**
     * One flag per target. The dialog listener writes it, and this same array is saved and
     * restored across recreation.
     */
    private boolean[] checkedItems;

    /**
     * Registered in setupPlugin and unregistered in onDestroy. It only stores the list; the dialog
     * appears at the next onResume, not here.
     */
    private class TargetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET".equals(intent.getAction())) {

                // The extra may be absent, giving null, which onResume treats as nothing to show.
                targets = intent.getParcelableArrayListExtra("com.zenrotro.touchtask.extra.TARGETS");
                // A new list starts with nothing ticked.
                checkedItems = null;

            }

        }
    }

    private TargetReceiver targetReceiver = new TargetReceiver();

    public FireUiQuery() {

        super(UiQueryCommand.class);

    }

    @Override
    protected int getRequestedTimeout() {

        // Timeout of 30000 milliseconds (30 seconds), returned to the base class.
        return 30000;

    }

    private void showVariablesNotification() {

        NotificationChannels.ChannelSpec spec = NotificationChannels.ChannelSpec.MISC_CHANNEL;
        NotificationChannels.createChannel(this, spec);

        // FLAG_ONE_SHOT lets each pending intent fire once.
        int flags = PendingIntent.FLAG_ONE_SHOT;

        Intent intentStartRecord = new Intent(this, NotificationReceiver.class);
        intentStartRecord.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        intentStartRecord.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", true);

        // The recording filter enables scrolls and drags and rides along with the start intent.
        RecordingFilter.Builder builder = new RecordingFilter.Builder();
        builder.withScrolls();
        builder.withDrags();
        intentStartRecord.putExtra("com.zenrotro.touchtask.extra.RECORDING_FILTER", builder.build());
        // The two intents share component and action and differ only in extras, which do not count
        // when pending intents are matched. The request codes 0 and 1 keep them from replacing
        // each other.
        PendingIntent piStartRecord = PendingIntent.getBroadcast(this, 0, intentStartRecord, flags);

        Intent intentStopRecord = new Intent(this, NotificationReceiver.class);
        intentStopRecord.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        intentStopRecord.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", false);
        PendingIntent piStopRecord = PendingIntent.getBroadcast(this, 1, intentStopRecord, flags);

        NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this, spec.getId());
        builderNotification.setSmallIcon(R.drawable.ic_notification);
        builderNotification.setContentTitle(getString(R.string.select_custom_variable_title));
        builderNotification.setContentText(getString(R.string.select_custom_variables));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(getString(R.string.select_custom_variables));
        builderNotification.setStyle(bigTextStyle);
        // A tap on the notification starts recording mode; dismissing it sends the stop intent.
        builderNotification.setContentIntent(piStartRecord);
        builderNotification.setDeleteIntent(piStopRecord);
        builderNotification.setPriority(NotificationCompat.PRIORITY_MAX);

        // getColor(int, Theme) only exists from API 23; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            builderNotification.setColor(getResources().getColor(R.color.colorAccent, null));

        } else {

            //noinspection deprecation
            builderNotification.setColor(getResources().getColor(R.color.colorAccent));

        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (null != nm) {

            // A fixed id of 4, so posting again replaces the earlier notification instead of
            // stacking.
            nm.notify(4, builderNotification.build());

        }

        ExecutorService.requestHomeAction(this);

    }

    /**
     * Splits the field on single spaces, and each token must be exactly label@name with "%name" a
     * valid variable name. One bad token empties the whole result. For example, "Ok@user1
     * Go@user2" gives ["%user1", "%user2"]. A double space makes an empty token of one part, and
     * "Ok@" splits to ["Ok"] because trailing empty strings are dropped, so both yield an empty
     * list.
     */
    private List<String> parseVariables() {

        List<String> result = new ArrayList<>();
        String content = variablesField.getText().toString();

        if (content.isEmpty()) {

            return Collections.emptyList();

        }

        // Labels added by appendUserVariables are encoded, so a space in one cannot split a token
        // here.
        String[] variables = content.split(" ");

        for (String var : variables) {

            String[] parse = var.split("@");

            if (parse.length != 2 || !TaskerPlugin.isValidName("%" + parse[1])) {

                return Collections.emptyList();

            }

            result.add("%" + parse[1]);

        }

        return result;

    }

    /**
     * Adds one token per checked item. Numbering continues from the current token count. For
     * example, the field "A@user1" with two items checked becomes "A@user1 B@user2 C@user3".
     * Labels are percent-encoded, so one holding a space or "@" stays a single token.
     */
    private void appendUserVariables() {

        if (null == checkedItems || null == itemLabels) {

            return;

        }

        int counter = 0;

        if (!variablesField.getText().toString().isEmpty()) {

            counter = variablesField.getText().toString().split(" ").length;

        }

        for (int i = 0; i < checkedItems.length; i++) {

            if (checkedItems[i]) {

                if (counter == 0) {

                    counter++;
                    variablesField.setText(Uri.encode(itemLabels[i].toString(), ":/") + "@user" + counter);

                } else {

                    counter++;
                    variablesField.setText(variablesField.getText() + " "
                            + Uri.encode(itemLabels[i].toString(), ":/") + "@user" + counter);

                }

            }
        }
    }

    /**
     * The switch states appear in the blurb as "true" or "false". The custom text is included only
     * when it is non-empty.
     */
    @Override
    protected String getBlurb() {

        String customText = customTextsField.getText().toString();

        if (customText.isEmpty()) {

            return getString(R.string.blurb_ui_query,
                    Boolean.valueOf(onlyVisibleSwitch.isChecked()).toString(),
                    Boolean.valueOf(onlyClickableSwitch.isChecked()).toString());

        } else {

            return getString(R.string.blurb_ui_query_text,
                    Boolean.valueOf(onlyVisibleSwitch.isChecked()).toString(),
                    Boolean.valueOf(onlyClickableSwitch.isChecked()).toString(),
                    customText);

        }

    }

    @Override
    protected Bundle getResultBundle() {

        // Passes the raw field texts; parsing and validation happen elsewhere.
        return UiQueryCommand.newUiQueryBundle(
                this,
                variablesField.getText().toString(),
                customTextsField.getText().toString(),
                regexSwitch.isChecked(),
                onlyVisibleSwitch.isChecked(),
                onlyClickableSwitch.isChecked());

    }

    /**
     * Each entry is "name\ntitle\ndescription". The fixed variables come first, then one entry per
     * parsed custom name. A malformed variables field contributes no custom entries.
     */
    @Override
    protected List<String> getIntentVariables() {

        List<String> result = new ArrayList<>();

        result.add("%ttids()\n" + getString(R.string.ttids_title) + "\n");
        result.add("%tttexts()\n" + getString(R.string.tttexts_title) + "\n");
        result.add("%ttapps()\n" + getString(R.string.ttapps_title) + "\n");
        result.add("%ttpos()\n" + getString(R.string.ttpos_title) + "\n" + getString(R.string.ttpos_desc));

        // The window variable is listed only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            result.add("%ttwin()\n" + getString(R.string.ttwins_title) + "\n");

        }

        result.add("%ttwintypes()\n"
                + getString(R.string.ttwintypes_title)
                + "\n" + getString(R.string.ttwintype_desc));

        String desc = getString(R.string.custom_variable);

        for (String var : parseVariables()) {

            result.add(var + "\n" + desc + "\n");

        }

        return result;

    }

    /**
     * Lists the extra keys only for fields that hold text; if both are empty, it falls back to the
     * parent's list.
     */
    @Override
    protected List<String> getBundleVariables() {

        List<String> result = new ArrayList<>();

        if (!variablesField.getText().toString().isEmpty()) {
            result.add("com.zenrotro.touchtask.extra.VARIABLES");
        }

        if (!customTextsField.getText().toString().isEmpty()) {
            result.add("com.zenrotro.touchtask.extra.TEXT");
        }

        if (result.size() > 0) {

            return result;

        } else {

            return super.getBundleVariables();
        }

    }

    @Override
    public void onClick(View v) {

        // The variables button opens the recording notification; the two var buttons go to
        // showVariablesDialog with their own id.
        int id = v.getId();
        if (id == R.id.imageButtonVariables) {

            showVariablesNotification();

        } else {

            showVariablesDialog(id);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (targetDialog != null && targetDialog.isShowing()) {

            targetDialog.dismiss();

        }

        try {

            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(targetReceiver);

        } catch (Exception ignored) {

            //Receiver not registered, ignore it

        }

    }

    /**
     * Rebuilds the dialog from the current targets on every resume while a list is pending, so it
     * comes back after rotation or after returning from another app.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (targets != null && targets.size() > 0) {

            // Any earlier dialog is closed first so only one is ever showing.
            if (targetDialog != null && targetDialog.isShowing()) {

                targetDialog.dismiss();

            }

            // Checks restored from saved state survive rotation; a new list arrives with none. The
            // size test keeps every index in range.
            if (checkedItems == null || checkedItems.length != targets.size()) {

                checkedItems = new boolean[targets.size()];

            }

            // For example, a list of three targets gives three labels and, if no saved flags
            // match, three unchecked boxes.
            itemLabels = new CharSequence[targets.size()];
            for (int i = 0; i < itemLabels.length; i++) {

                itemLabels[i] = targets.get(i).getValue();

            }

            // The builder gets checkedItems itself as the initial state, and the listener writes
            // back into the same array.
            targetDialog = new AlertDialog.Builder(this)
                    .setMultiChoiceItems(itemLabels,
                            checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    checkedItems[which] = isChecked;

                                }
                            })
                    .setTitle(R.string.select_views)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Clearing targets stops the dialog from reappearing on the
                                    // next resume.
                                    targets = null;

                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Cleared before appending, so the dialog does not reopen at
                                    // the next resume.
                                    targets = null;
                                    appendUserVariables();

                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    // Back or an outside tap clears them too, as cancel does.
                                    targets = null;

                                }
                            })
                    .create();

            targetDialog.show();

        }

    }

    /**
     * Each key is written only when its value is non-null. A missing key reads back as null in
     * setupPlugin, so the two states match.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (targets != null) {
            outState.putParcelableArrayList("targets", targets);
        }

        if (checkedItems != null) {
            outState.putBooleanArray("checked", checkedItems);
        }

    }

    /**
     * The receiver is registered before anything else, so a broadcast arriving during setup is not
     * lost.
     */
    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle intentBundle) {

        setContentView(R.layout.fire_ui_query);

        IntentFilter targetFilter = new IntentFilter("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET");
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(targetReceiver, targetFilter);

        onlyVisibleSwitch = (Switch) findViewById(R.id.onlyVisible);
        onlyClickableSwitch = (Switch) findViewById(R.id.onlyClickable);
        regexSwitch = (Switch) findViewById(R.id.isRegex);

        variablesField = (EditText) findViewById(R.id.editTextVariables);
        customTextsField = (EditText) findViewById(R.id.editCustomTexts);

        ImageButton buttonVariables = (ImageButton) findViewById(R.id.imageButtonVariables);
        buttonVariables.setOnClickListener(this);
        ImageButton variablesVarButton = (ImageButton) findViewById(R.id.imageButtonVariablesVar);
        linkButtonToEditText(variablesVarButton, variablesField);
        variablesVarButton.setOnClickListener(this);

        ImageButton customTextsVarButton = (ImageButton) findViewById(R.id.imageButtonCustomTextsVar);
        linkButtonToEditText(customTextsVarButton, customTextsField);
        customTextsVarButton.setOnClickListener(this);

        // A fresh start loads the edited bundle into the views. After recreation, only the dialog
        // state is restored, and the field and switch contents are left to the views' own saved
        // state.
        if (null == savedInstanceState) {

            if (isBundleValid(intentBundle)) {

                // A missing text extra becomes an empty field. The missing boolean extras read as
                // false.
                variablesField.setText(intentBundle.getString("com.zenrotro.touchtask.extra.VARIABLES", ""));
                customTextsField.setText(intentBundle.getString("com.zenrotro.touchtask.extra.TEXT", ""));
                onlyVisibleSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.touchtask.extra.VISIBLE"));
                regexSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.touchtask.extra.REGEX", false));
                onlyClickableSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.touchtask.extra.CLICKABLE"));

            }

        } else {

            // Either value may be null here. onResume then resizes checkedItems if its length
            // differs from the list.
            targets = savedInstanceState.getParcelableArrayList("targets");
            checkedItems = savedInstanceState.getBooleanArray("checked");

        }

    }

    @Override
    public boolean isConfigurationValid() {

        // With variables present, every token must be label@name with a valid name, and no label
        // or name may appear twice. For example, "A@x A@y" fails on the repeated label A. The
        // regex check below runs only when this field is empty.
        if (!variablesField.getText().toString().isEmpty()) {

            Set<String> labels = new HashSet<>();
            Set<String> names = new HashSet<>();

            for (String s : variablesField.getText().toString().split(" ")) {

                String[] tmp = s.split("@");
                if (tmp.length != 2 || labels.contains(tmp[0]) || names.contains(tmp[1]) || !TaskerPlugin.isValidName("%" + tmp[1])) {

                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;

                }

                labels.add(tmp[0]);
                names.add(tmp[1]);

            }

            return true;

        } else {

            if (regexSwitch.isChecked()) {

                try {

                    // In regex mode, the custom text must compile as a pattern, or else pass the
                    // shape test below.
                    Pattern.compile(customTextsField.getText().toString());

                } catch (Exception ignored) {

                    // The fallback accepts text shaped like one variable reference, optionally
                    // followed by a parenthesised number or variable. Such a text need not compile
                    // as a pattern itself.
                    if (!customTextsField.getText().toString()
                            .matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {

                        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;

                    }

                }

            }

        }

        return true;
    }
}
