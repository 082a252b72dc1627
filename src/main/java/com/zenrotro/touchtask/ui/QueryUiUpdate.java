/*
 * A plug-in edit screen that configures a UI-update query: optional text with a regex switch, an
 * optional package list, and a space-separated list of "label@key" custom variables. The add
 * button posts a notification whose tap broadcasts a recording-mode request to
 * NotificationReceiver. A local ACCESSIBILITY_TARGET broadcast then hands a target list to
 * TargetReceiver, and onResume shows it as a multi-choice dialog whose OK appends the ticked
 * labels to the variables field. The fields targets, checkedItems and itemLabels are shared by the
 * receiver, onResume, the dialog listeners and onSaveInstanceState. getBlurb, getResultBundle and
 * the variable lists read the views that setupPlugin assigns.
 */
package com.zenrotro.touchtask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.commands.UiUpdateQueryCommand;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AccessibilityTarget;
import com.zenrotro.touchtask.core.AppData;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.receivers.NotificationReceiver;
import com.zenrotro.touchtask.services.ExecutorService;
import com.zenrotro.touchtask.services.RecordingFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is the "edit" activity for the Locale Plug-in.
 */
public class QueryUiUpdate extends AbstractLocaleActivity implements View.OnClickListener
{
    /**
     * Text sent to the bundle together with the regex switch state.
     */
    private EditText textEditText;
    private EditText appsEditText;
    private AlertDialog warningDialog;
    private Switch regexSwitch;
    /**
     * Space-separated "label@key" entries, checked by isConfigurationValid and read by
     * parseVariables.
     */
    private EditText variablesEditText;
    /**
     * Latest target list received; a non-empty list makes onResume show the selection dialog, and
     * any dialog button or cancel sets it back to null.
     */
    private ArrayList<AccessibilityTarget> targets = null;
    /**
     * Registered in setupPlugin and unregistered in onDestroy.
     */
    private TargetReceiver targetReceiver = new TargetReceiver();
    /**
     * Tick state for each target, index for index; the dialog gets this same array and its
     * listener writes into it.
     */
    private boolean[] checkedItems;
    /**
     * Target values shown in the dialog; appendSelectedVariables reads them by the same index as
     * checkedItems.
     */
    private CharSequence[] itemLabels;

    public QueryUiUpdate() {
        super(UiUpdateQueryCommand.class);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this writes the fields on the same
     * thread that onResume reads them on.
     */
    private class TargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET".equals(intent.getAction())) {
                targets = intent.getParcelableArrayListExtra("com.zenrotro.touchtask.extra.TARGETS");
                // A new list starts with nothing ticked.
                checkedItems = null;
            }
        }
    }

    /**
     * Shows the warning only while "dont_show_again_settings" is false; it is set true only when
     * OK is pressed with the box ticked.
     */
    private void showWarningDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontShow = prefs.getBoolean("dont_show_again_settings", false);
        if (!dontShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog)).inflate(R.layout.dont_show_again, null);
            final CheckBox dontShowAgainBox = view.findViewById(R.id.checkBox);
            TextView message = view.findViewById(R.id.message);
            message.setText(R.string.query_warning);
            builder.setTitle(R.string.info).setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            if (dontShowAgainBox.isChecked()) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QueryUiUpdate.this).edit();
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

    /**
     * Builds two broadcasts to NotificationReceiver with the same action: tapping the notification
     * sends recording mode true with a filter for scrolls, drags and long presses, and dismissing
     * it sends false. Request codes 0 and 1 keep the two PendingIntents apart, because extras
     * alone do not make PendingIntents distinct.
     */
    private void showVariablesNotification() {
        NotificationChannels.ChannelSpec channel = NotificationChannels.ChannelSpec.MISC_CHANNEL;
        NotificationChannels.createChannel(this, channel);
        Intent mainIntent = new Intent(this, NotificationReceiver.class);
        mainIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        mainIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", true);
        RecordingFilter.Builder builder = new RecordingFilter.Builder();
        builder.withScrolls();
        builder.withDrags();
        builder.withLongPresses();
        mainIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_FILTER", builder.build());
        // FLAG_ONE_SHOT lets each PendingIntent be sent only once.
        PendingIntent pendingMainIntent = PendingIntent.getBroadcast(this, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent stopIntent = new Intent(this, NotificationReceiver.class);
        stopIntent.setAction("com.zenrotro.touchtask.action.RECORDING_MODE");
        stopIntent.putExtra("com.zenrotro.touchtask.extra.RECORDING_MODE", false);
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 1, stopIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilderApp = new NotificationCompat.Builder(this, channel.getId());
        notificationBuilderApp.setSmallIcon(R.drawable.ic_notification);
        notificationBuilderApp.setContentTitle(getString(R.string.select_custom_variable_title));
        notificationBuilderApp.setContentText(getString(R.string.select_custom_variables));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getString(R.string.select_custom_variables));
        notificationBuilderApp.setStyle(style);
        notificationBuilderApp.setContentIntent(pendingMainIntent);
        notificationBuilderApp.setDeleteIntent(pendingStopIntent);
        notificationBuilderApp.setPriority(NotificationCompat.PRIORITY_MAX);
        // The two-argument getColor exists from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationBuilderApp.setColor(getResources().getColor(R.color.colorAccent, null));
        else
            notificationBuilderApp.setColor(getResources().getColor(R.color.colorAccent));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 4 means a second post replaces the earlier notification rather than adding another.
        if (mNotificationManager != null)
            mNotificationManager.notify(4, notificationBuilderApp.build());
        ExecutorService.requestHomeAction(this);
    }

    /**
     * All or nothing: each space-separated entry must split into exactly two parts on "@" with a
     * key that passes TaskerPlugin.isValidName after a "%" prefix, or the whole result is empty.
     * For example, "Title@user1 Price@user2" gives %user1 and %user2, while "Title@user1 Bad"
     * gives an empty list.
     */
    private List<String> parseVariables() {
        List<String> vars = new ArrayList<>();
        String varsString = variablesEditText.getText().toString();
        if (varsString.isEmpty())
            return Collections.emptyList();
        String[] tmp = varsString.split(" ");
        for (String t : tmp) {
            String[] split = t.split("@");
            if (split.length != 2 || !TaskerPlugin.isValidName("%" + split[1])) {
                return Collections.emptyList();
            } else {
                vars.add("%" + split[1]);
            }
        }
        return vars;
    }

    /**
     * Numbers new keys after the entries already present. With "A@user1" in the field and "Buy
     * now" ticked, offset starts at 1 and the field becomes "A@user1 Buy%20now@user2".
     */
    private void appendSelectedVariables() {
        if (checkedItems == null || itemLabels == null) return;
        int offset = 0;
        boolean firstItem = variablesEditText.getText().toString().isEmpty();
        if (!firstItem)
            offset = variablesEditText.getText().toString().split(" ").length;
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                // Offset is 0 only for the first tick into an empty field, which sets the text
                // without a leading space.
                if (offset == 0) {
                    offset++;
                    // Uri.encode keeps ":" and "/" but escapes spaces and "@" so a label cannot
                    // break the space and "@" splitting used elsewhere.
                    variablesEditText.setText(Uri.encode(itemLabels[i].toString(), ":/") + "@user" + offset);
                } else {
                    offset++;
                    variablesEditText.setText(variablesEditText.getText() + " " +
                            Uri.encode(itemLabels[i].toString(), ":/") + "@user" + offset);
                }
            }
        }
    }

    @Override
    protected String getBlurb() {
        int blurbMaxLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        String apps;
        if (!appsEditText.getText().toString().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // String.split drops trailing empty pieces; entries starting with "%" are shown as
            // written, others by their app label.
            List<String> packages = new ArrayList<>(Arrays.asList(appsEditText.getText().toString().split(",")));
            Iterator<String> iterator = packages.iterator();
            if (iterator.hasNext()) {
                String pkg = iterator.next();
                if (pkg.startsWith("%"))
                    sb.append(pkg);
                else
                    sb.append(AppData.getAppLabel(this, pkg));
                int counter = 0;
                // Caps the list at the first entry plus ten more.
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
        // Two formats: with the text when it is set, without it otherwise; each falls back to a
        // count of entries from TextUtils.split when too long.
        if (!TextUtils.isEmpty(textEditText.getText())) {
            String blurb = getString(R.string.blurb_ui_update_with_text,
                    apps, textEditText.getText().toString());
            if (blurb.length() > blurbMaxLength) {
                blurb = getString(R.string.blurb_ui_update_with_text_apps,
                        (TextUtils.split(appsEditText.getText().toString(), ",").length),
                        textEditText.getText().toString());
            }
            return blurb;
        } else {
            String blurb =  getString(R.string.blurb_ui_update, apps);
            if (blurb.length() > blurbMaxLength) {
                blurb = getString(R.string.blurb_ui_update_apps,
                        (TextUtils.split(appsEditText.getText().toString(), ",").length));
            }
            return blurb;
        }
    }

    @Override
    protected Bundle getResultBundle() {
        // Null when the field is empty, so the bundle then carries no package list.
        ArrayList<String> packages = null;
        if (!appsEditText.getText().toString().isEmpty())
            packages = new ArrayList<>(Arrays.asList(TextUtils.split(appsEditText.getText().toString(), ",")));
        // The variables field is passed as its raw text.
        return UiUpdateQueryCommand.newUiUpdateQueryBundle(this,
                textEditText.getText().toString(),
                regexSwitch.isChecked(),
                variablesEditText.getText().toString(),
                packages);
    }

    @Override
    protected List<String> getIntentVariables() {
      // Fixed variables come first, then one entry per custom key from parseVariables; an invalid
      // variables field adds none.
      List<String> list = new ArrayList<>();
      list.add("%ttapp\n" + getString(R.string.ttapp_title) + "\n");
      list.add("%ttwin\n" + getString(R.string.ttwin_title) + "\n");
      list.add("%ttwintype\n" + getString(R.string.ttwintype_title) + "\n" + getString(R.string.ttwintype_desc));
      list.add("%tttexts()\n" + getString(R.string.tttexts_title) + "\n");
      list.add("%ttids()\n" + getString(R.string.ttids_title) + "\n");
      String var = getString(R.string.custom_variable);
      for (String v : parseVariables())
          list.add(v + "\n" + var + "\n");
      return list;
    }

    @Override
    protected List<String> getBundleVariables() {
      // Each key is listed only when its field has text.
      List<String> variableList = new ArrayList<>();
      if (!textEditText.getText().toString().isEmpty())
          variableList.add("com.zenrotro.touchtask.extra.TEXT");
      if (!variablesEditText.getText().toString().isEmpty())
          variableList.add("com.zenrotro.touchtask.extra.VARIABLES");
      if (!appsEditText.getText().toString().isEmpty())
          variableList.add("com.zenrotro.touchtask.extra.PACKAGES");
      return variableList;
    }

    @Override
    public boolean isConfigurationValid() {
        // Rejects an entry without exactly one "@", a repeated label or key, or a key that
        // TaskerPlugin.isValidName rejects after a "%" prefix. For example, "A@x B@x" fails on the
        // duplicate key. An empty field is valid.
        if (!variablesEditText.getText().toString().isEmpty()) {
            // Labels and keys seen so far, so each entry is compared with all earlier ones; the
            // first bad entry shows a toast and returns false.
            Set<String> labels = new HashSet<>();
            Set<String> keys = new HashSet<>();
            String[] tmp = variablesEditText.getText().toString().split(" ");
            for (String t : tmp) {
                String[] split = t.split("@");
                if (split.length != 2 || labels.contains(split[0]) || keys.contains(split[1]) ||
                        !TaskerPlugin.isValidName("%" + split[1])) {
                    Toast.makeText(QueryUiUpdate.this, R.string.invalid_input, Toast.LENGTH_SHORT)
                            .show();
                    return false;
                } else {
                    labels.add(split[0]);
                    keys.add(split[1]);
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the app picker; its "result" list replaces the apps field. Other
        // requests go to the base class.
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
        // The add button starts the notification flow, the find-app button opens the picker, and
        // the remaining buttons open the variables dialog for their linked fields.
        if (view.getId() == R.id.imageButtonVariables) {
            showVariablesNotification();
        } else if (view.getId() == R.id.imageButtonFindApp) {
            List<AppData> list = new ArrayList<>();
            // An empty field gives an empty array, so the picker starts with nothing selected.
            String[] split = TextUtils.split(appsEditText.getText().toString(), ",");
            for (String s : split) {
                AppData data = new AppData();
                data.setPackageName(s);
                list.add(data);
            }
            Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("start", (ArrayList<AppData>) list);
            // Any exception while starting the picker is dropped.
            try {
                startActivityForResult(intent, 1);
            } catch (Exception ignored) { }
        } else {
            showVariablesDialog(view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
        try {
            // Wrapped in try so an unregister failure does not interrupt destruction.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(targetReceiver);
        } catch (Exception ignored) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the selection dialog only when a non-empty target list is waiting.
        if (targets == null || targets.size() <= 0) return;
        // The selection dialog reuses warningDialog, so a warning still open is dismissed first
        // and onDestroy dismisses whichever is showing.
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
        // Ticks saved over a recreation are kept; a new list arrives with none (see TargetReceiver).
        if (checkedItems == null || checkedItems.length != targets.size())
            checkedItems = new boolean[targets.size()];
        // Labels are rebuilt on each resume from the current targets.
        itemLabels = new CharSequence[targets.size()];
        for (int i = 0; i < itemLabels.length; i++) {
            itemLabels[i] = targets.get(i).getValue();
        }
        warningDialog = new AlertDialog.Builder(this)
                .setMultiChoiceItems(itemLabels, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setTitle(R.string.select_views)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Clearing targets stops the dialog from reappearing on the next resume.
                        targets = null;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Clears targets before appending so the dialog does not return on the next
                    // resume.
                    public void onClick(DialogInterface dialog,int id) {
                        targets = null;
                        appendSelectedVariables();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap clears them too, as cancel does.
                        targets = null;
                    }
                }).create();
        warningDialog.show();
    }

    /**
     * Saves the waiting targets and their ticks so that, after recreation, setupPlugin restores
     * them and onResume shows the dialog again with the same ticks.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (targets != null)
            outState.putParcelableArrayList("targets", targets);
        if (checkedItems != null)
            outState.putBooleanArray("checked", checkedItems);
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle localeBundle) {
        setContentView(R.layout.query_ui_update);
        IntentFilter filter = new IntentFilter("com.zenrotro.touchtask.action.ACCESSIBILITY_TARGET");
        // Registered before any other setup so a target broadcast can be received for the whole
        // life of the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(targetReceiver, filter);
        textEditText = findViewById(R.id.editText);
        appsEditText = findViewById(R.id.editTextApps);
        variablesEditText = findViewById(R.id.editTextVariables);
        regexSwitch = findViewById(R.id.isRegex);
        ImageButton imageButton = findViewById(R.id.imageButtonTextVar);
        linkButtonToEditText(imageButton, textEditText);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonVarsVar);
        linkButtonToEditText(imageButton, variablesEditText);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonAppVar);
        linkButtonToEditText(imageButton, appsEditText);
        imageButton.setOnClickListener(this);
        ImageButton findButton = findViewById(R.id.imageButtonFindApp);
        findButton.setOnClickListener(this);
        ImageButton addButton = findViewById(R.id.imageButtonVariables);
        // Wraps the button icon so DrawableCompat can tint it; getColor picks the API 23 form when
        // available.
        Drawable drawable = DrawableCompat.wrap(addButton.getDrawable());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorAccent, null));
        else
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorAccent));
        addButton.setOnClickListener(this);
        // A fresh creation shows the warning and loads the bundle; a recreation instead restores
        // the pending targets and ticks.
        if (savedInstanceState == null) {
            showWarningDialog();
            if (isBundleValid(localeBundle)) {
                ArrayList<String> pkgs = localeBundle.getStringArrayList("com.zenrotro.touchtask.extra.PACKAGES");
                if (pkgs != null)
                    appsEditText.setText(TextUtils.join(",", pkgs));
                textEditText.setText(localeBundle.getString("com.zenrotro.touchtask.extra.TEXT"));
                // The variables text and regex flag default to empty and false when the bundle
                // lacks them.
                variablesEditText.setText(localeBundle.getString("com.zenrotro.touchtask.extra.VARIABLES", ""));
                regexSwitch.setChecked(localeBundle.getBoolean("com.zenrotro.touchtask.extra.REGEX", false));
            }
        } else {
            targets = savedInstanceState.getParcelableArrayList("targets");
            checkedItems = savedInstanceState.getBooleanArray("checked");
        }
    }
}
