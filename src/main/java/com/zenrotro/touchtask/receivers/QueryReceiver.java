/*
 * Answers Tasker/Locale condition queries: onReceive handles only the QUERY_CONDITION action,
 * reads the saved condition settings from the Locale bundle and the event data from the Tasker
 * pass-through bundle, then decides whether that event meets the condition. The operation code in
 * the settings selects one of six branches (UI update, key, fingerprint, gesture, overlay event,
 * UI action). Each branch compares its settings with the event fields and sets result code 16 or
 * 17. When the host asks for results, a matching branch also fills a bundle with %tt variables,
 * using matchesAny for text filtering, getAppLabel to check the package and the inherited
 * parseVariables for user-defined variables.
 */
package com.zenrotro.touchtask.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;

import app.commands.ActionType;
import lib.android.plugin.locale.PluginHelper;
import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.CustomVariable;
import com.zenrotro.touchtask.core.filters.TextFilter;
import com.zenrotro.touchtask.core.filters.TextFilters;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.ArrayList;

/**
 * Passes false to the base constructor, which builds the command registry used below to validate
 * the condition settings.
 */
public final class QueryReceiver extends VariableReceiver {
    public QueryReceiver() {
        super(false);
    }

    /**
     * Builds the filter once from pattern and isRegex, then returns true at the first non-null
     * value it matches. A null list, an empty list or a list of only nulls gives false, so a
     * configured text never matches an event that carried no texts.
     */
    private boolean matchesAny(ArrayList<String> values, String pattern, boolean isRegex) {
        if (values == null) {
            return false;
        }

        final TextFilter filter = TextFilters.create(pattern, isRegex);
        for (String value : values) {
            if (value != null && filter.matches(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the installed app's label through PackageManager, or null when context or
     * packageName is null, the package is not installed or no label is found; callers use only the
     * null check.
     */
    private String getAppLabel(Context context, String packageName) {
        if (packageName == null || context == null) {
            return null;
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                final CharSequence label = packageManager.getApplicationLabel(appInfo);
                if (label != null) {
                    return label.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed: no label
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored without setting a result code.
        if (!("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))) {
            return;
        }

        // The checks run on both the outer intent and its settings bundle before any value is
        // read.
        PluginHelper.checkIntent(intent);

        final Bundle localeConfig = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginHelper.checkBundle(localeConfig);

        // result codes: 16 = condition met, 17 = condition not met
        if (!TaskerPlugin.QueryData.hostSupportsPassThrough(intent.getExtras())) {
            // Without pass-through support there is no event data to compare, so the condition
            // reports not met.
            setResultCode(17);
            return;
        }

        final Bundle bundle = TaskerPlugin.QueryData.getBundle(intent);

        // A missing pass-through bundle is treated the same way.
        if (bundle == null) {
            setResultCode(17);
            return;
        }

        PluginHelper.checkBundle(bundle);

        // Absent strings, lists and the point come back null and absent ints come back -1, so a -1
        // code only matches a configured code list that contains "-1".
        final String packageName = bundle.getString("com.bald.touchtask.extra.PACKAGE", null);
        final String text = bundle.getString("com.bald.touchtask.extra.TEXT", null);
        final String id = bundle.getString("com.bald.touchtask.extra.ID", null);
        final int actionId = bundle.getInt("com.bald.touchtask.extra.ACTION", -1);
        final ArrayList<String> ids
                = bundle.getStringArrayList("com.bald.touchtask.extra.IDS");
        final ArrayList<String> texts
                = bundle.getStringArrayList("com.bald.touchtask.extra.TEXTS");
        final int keyAction = bundle.getInt("com.bald.touchtask.extra.KEY_ACTION", -1);
        final int keyCode = bundle.getInt("com.bald.touchtask.extra.KEY_CODE", -1);
        final int gestureCode = bundle.getInt("com.bald.touchtask.extra.GESTURE_CODE", -1);
        final int fingerCode = bundle.getInt("com.bald.touchtask.extra.FINGER_CODE", -1);
        final Point point = bundle.getParcelable("com.bald.touchtask.extra.POINT");


        final String windowName = bundle.getString("com.bald.touchtask.extra.WIN");
        final String windowType = bundle.getString("com.bald.touchtask.extra.WIN_TYPE");

        // RICHIESTA DI VALIDAZIONE DEL BUNDLE
        if (commandRegistry.validate(localeConfig)) {
            // The stored operation is used as an ActionType ordinal, so 0 selects the first
            // constant; a value outside the enum's range throws ArrayIndexOutOfBoundsException.
            final int opCode = localeConfig.getInt("com.zenrotro.meteotask.extra.OPERATION");
            final ActionType actionType = ActionType.values()[opCode];

            // Each branch sets 16 only when every configured test passes; action types without a
            // case here leave the result code unchanged.
            switch (actionType) {
                case QUERY_UI_UPDATE: {
                    final ArrayList<String> configPackages
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.PACKAGES");
                    final String configText = localeConfig.getString("com.zenrotro.touchtask.extra.TEXT");
                    boolean configRegex = localeConfig.getBoolean("com.zenrotro.touchtask.extra.REGEX");

                    // A null configText or null configPackages skips that test. Example:
                    // configPackages ["com.a"] with packageName "com.b" gives 17 whatever the
                    // texts, while null for both accepts any UI update.
                    if ((configText != null && !matchesAny(texts, configText, configRegex)) ||
                            (configPackages != null && !configPackages.contains(packageName))) {
                        setResultCode(17);
                    } else {
                        // Variables are built only when the host requests results; the result code
                        // is set in either case.
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();

                            // %ttapp is set only when the package resolves to a label, and it
                            // holds the package name.
                            final String label = getAppLabel(context, packageName);
                            if (label != null) {
                                b.putString("%ttapp", packageName);
                            }
                            if (texts != null) {
                                b.putStringArrayList("%tttexts", texts);
                            }
                            if (ids != null) {
                                b.putStringArrayList("%ttids", ids);
                            }
                            if (windowName != null) {
                                b.putString("%ttwin", windowName);
                            }
                            if (windowType != null) {
                                b.putString("%ttwintype", windowType);
                            }
                            final ArrayList<CustomVariable> vars = parseVariables(localeConfig, "com.zenrotro.touchtask.extra.VARIABLES");
                            // Maps user variables onto texts by position: ids ["btn_ok"], texts
                            // ["OK"] and a variable ("%okvar", "btn_ok") make %okvar "OK". Index i
                            // reads both lists, so texts must be at least as long as ids, and if
                            // several ids match one variable the last one wins.
                            if (texts != null && ids != null && vars != null) {
                                for (int i = 0, s = ids.size(); i < s; i++) {
                                    for (CustomVariable var : vars) {
                                        if (ids.get(i).equals(var.getValue())) {
                                            b.putString(var.getName(), texts.get(i));
                                        }
                                    }
                                }
                            }

                            // Merges the collected variables into the broadcast's result extras,
                            // creating the extras if they are absent.
                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
                case QUERY_KEY: {
                    // Key codes are stored as decimal strings, so the event's int is converted
                    // before the lookup. Example: a configured action of 3 with codes ["24","25"]
                    // matches keyCode 24 for any key action, and a null list never matches.
                    final int configKeyAction
                            = localeConfig.getInt("com.zenrotro.touchtask.extra.ACTION");
                    final ArrayList<String> configKeyCodes
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.KEYS");

                    // key action 3 matches any key action
                    if ((configKeyAction != 3
                            && configKeyAction != keyAction) ||
                            (configKeyCodes == null
                                    || !configKeyCodes.contains(Integer.valueOf(keyCode).toString()))) {
                        setResultCode(17);
                    } else {
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();
                            // Only actions 0 and 1 get a name; %ttkey is set only for non-negative
                            // codes, so the -1 default adds nothing.
                            if (keyAction == 0) {
                                b.putString("%ttkeyaction", "up");
                            } else if (keyAction == 1) {
                                b.putString("%ttkeyaction", "down");
                            }
                            if (keyCode >= 0) {
                                b.putString("%ttkey", ExecutorService.getKeyName(keyCode));
                            }

                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
                case QUERY_FINGERPRINT: {
                    final ArrayList<String> configGestures
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.GESTURES");

                    // The fingerprint code is looked up as a decimal string in the configured
                    // list. A null list fails, and so does the -1 default of an absent code unless
                    // "-1" is listed.
                    if (configGestures == null
                            || !configGestures.contains(Integer.valueOf(fingerCode).toString())) {
                        setResultCode(17);
                    } else {
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();
                            if (fingerCode >= 0) {
                                b.putString("%ttgesture", ExecutorService.getFingerprintGestureName(fingerCode));
                            }
                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
                // Applies the same test as the fingerprint branch to the gesture code and names
                // the code with getGestureName.
                case QUERY_GESTURE: {
                    final ArrayList<String> configGestures
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.GESTURES");

                    if (configGestures == null
                            || !configGestures.contains(Integer.valueOf(gestureCode).toString())) {
                        setResultCode(17);
                    } else {
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();
                            if (gestureCode >= 0) {
                                b.putString("%ttgesture", ExecutorService.getGestureName(gestureCode));
                            }
                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
                case OVERLAY_EVENTS: {
                    final String configName
                            = localeConfig.getString("com.zenrotro.touchtask.extra.NAME");
                    final ArrayList<String> configGestures
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.EVENTS");

                    // A configured name must equal the event's id exactly, and a null name accepts
                    // any id. The event code is then looked up as a decimal string, so events
                    // ["0","5"] accept codes 0 and 5, which are labelled as single tap and fling
                    // below.
                    if (configName != null && !configName.equals(id)) {
                        setResultCode(17);
                    } else if (configGestures == null
                            || !configGestures.contains(Integer.valueOf(gestureCode).toString())) {
                        setResultCode(17);
                    } else {
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();
                            if (id != null) {
                                b.putString("%ttname", id);
                            }
                            // Event codes 0 to 5 map to localized labels; any other code leaves
                            // %ttevent unset while the condition still counts as met.
                            switch (gestureCode) {
                                case 0: {
                                    b.putString("%ttevent", context.getString(R.string.single_tap));
                                    break;
                                }
                                case 1: {
                                    b.putString("%ttevent", context.getString(R.string.double_tap));
                                    break;
                                }
                                case 2: {
                                    b.putString("%ttevent", context.getString(R.string.long_tap));
                                    break;
                                }
                                case 3: {
                                    b.putString("%ttevent", context.getString(R.string.move_up));
                                    break;
                                }
                                case 4: {
                                    b.putString("%ttevent", context.getString(R.string.move_down));
                                    break;
                                }
                                case 5: {
                                    b.putString("%ttevent", context.getString(R.string.fling));
                                    break;
                                }
                            }
                            // Coordinates are written as separate decimal strings here, unlike the
                            // combined "x y" form in the UI action branch.
                            if (point != null) {
                                b.putString("%ttxpos", Integer.toString(point.x));
                                b.putString("%ttypos", Integer.toString(point.y));
                            }
                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
                case QUERY_UI_ACTION: {
                    // Type 2 accepts any action id; any other type must equal the event's id. A
                    // non-null package list must also contain the event's package.
                    final int configActionId
                            = localeConfig.getInt("com.zenrotro.touchtask.extra.TYPE");
                    final ArrayList<String> configPackages
                            = localeConfig.getStringArrayList("com.zenrotro.touchtask.extra.PACKAGES");

                    // type 2 matches any action
                    if (configActionId != 2 && configActionId != actionId) {
                        setResultCode(17);
                    } else if (configPackages != null && !configPackages.contains(packageName)) {
                        setResultCode(17);
                    } else {
                        if (TaskerPlugin.Results.isRequested(intent.getExtras())) {
                            final Bundle b = new Bundle();


                            final String label = getAppLabel(context, packageName);

                            if (point != null) {
                                // Example: point (120, 450) gives %ttpoint "120 450".
                                b.putString("%ttpoint", point.x + " " + point.y);
                            }
                            if (label != null) {
                                b.putString("%ttapp", packageName);
                            }
                            if (text != null) {
                                b.putString("%tttext", text);
                            }
                            if (id != null) {
                                b.putString("%ttid", id);
                            }

                            // Only action ids 0, 1 and 3 get a name; any other id, including 2 and
                            // the -1 default, leaves %ttaction unset.
                            if (actionId == 0) {
                                b.putString("%ttaction", "Tap");
                            } else if (actionId == 1) {
                                b.putString("%ttaction", "Long tap");
                            } else if (actionId == 3) {
                                b.putString("%ttaction", "Scroll");
                            }
                            TaskerPlugin.addVariableBundle(getResultExtras(true), b);
                        }
                        setResultCode(16);
                    }
                    break;
                }
            }
        } else {
            // Settings the registry rejects always report not met.
            setResultCode(17);
        }
    }
}
