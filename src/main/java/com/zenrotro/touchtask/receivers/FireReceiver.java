/*
 * Handles a plugin host's fire-setting broadcast by checking its bundle, mapping an operation
 * index to an ActionType and running one branch per type. Most branches turn bundle extras into a
 * new Intent and hand it on in one of three ways: as a local broadcast to ExecutorService, as a
 * wake-locked HelperService start, or to ScreenCaptureService or UnlockActivity. Branches that
 * answer later set result code 3 and pass the original intent as FEEDBACK, so the receiving
 * component can report completion. Parse failures end with result code 2 or setResultOk(false),
 * and setting toggles are written straight to the default SharedPreferences.
 */
package com.zenrotro.touchtask.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.commands.ActionType;
import lib.android.plugin.locale.PluginHelper;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.core.CropImageInfo;
import com.zenrotro.touchtask.core.CustomVariable;
import com.zenrotro.touchtask.core.ListPoint;
import com.zenrotro.touchtask.core.actions.ActionFactory;
import com.zenrotro.touchtask.core.actions.GestureAction;
import com.zenrotro.touchtask.core.executors.ActionExecutorFactory;
import com.zenrotro.touchtask.core.filters.TextFilters;
import com.zenrotro.touchtask.core.gestures.GesturePinch;
import com.zenrotro.touchtask.core.gestures.GestureSwipe;
import com.zenrotro.touchtask.services.ExecutorService;
import com.zenrotro.touchtask.services.HelperService;
import com.zenrotro.touchtask.services.ScreenCaptureService;
import com.zenrotro.touchtask.ui.MainActivity;
import com.zenrotro.touchtask.ui.UnlockActivity;

import java.util.ArrayList;
import java.util.Objects;

public class FireReceiver extends VariableReceiver {

    public FireReceiver() {
        super(true);
    }

    /**
     * Handles settings change
     * @param context context
     * @param bundle plugin bundle
     */
    private void changeSetting(Context context, Bundle bundle) {

        // Both default to -1, which matches no case below, so a bundle without these keys changes
        // nothing.
        int type = bundle.getInt("com.zenrotro.touchtask.extra.SETTING", -1);
        int action = bundle.getInt("com.zenrotro.touchtask.extra.ACTION", -1);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Types 0 to 2 each toggle one preference key, type 3 forwards the value as a gesture mode
        // to ExecutorService, and any other type is ignored.
        switch (type) {
            case 0:
                applyToggleAction(preferences, "listen_click", action);
                break;

            case 1:
                applyToggleAction(preferences, "listen_change", action);
                break;

            case 2:
                applyToggleAction(preferences, "listen_key", action);
                break;

            case 3:
                Intent serviceIntent = new Intent(context, ExecutorService.class);
                serviceIntent.setAction("com.zenrotro.touchtask.action.GESTURE_MODE");
                serviceIntent.putExtra("com.zenrotro.touchtask.extra.GESTURE_MODE", action);
                WakeLockReceiver.sendLocalBroadcast(context, serviceIntent);
                break;
        }

    }

    /**
     * Action 0 stores true, 1 stores false and 2 flips the stored value; any other action writes
     * nothing. A missing key reads as true, so toggling an unset key stores false. apply() writes
     * asynchronously.
     */
    private void applyToggleAction(SharedPreferences prefs, String key, int action) {
        switch(action) {
            case 0:
                prefs.edit().putBoolean(key, true).apply();
                break;
            case 1:
                prefs.edit().putBoolean(key, false).apply();
                break;
            case 2:
                prefs.edit().putBoolean(key, !prefs.getBoolean(key, true)).apply();
                break;
        }
    }

    /**
     * Type 0 creates or updates a named overlay, type 1 deletes one by name, type 2 deletes all of
     * them; a missing type or any other value does nothing.
     */
    private void manageOverlay(Context context, Bundle bundle) {

        int type = bundle.getInt("com.zenrotro.touchtask.extra.TYPE", -1);
        if (type == -1)
            return;

        if (type == 0) {
            String name = bundle.getString("com.zenrotro.touchtask.extra.NAME", "");
            String coordString = bundle.getString("com.zenrotro.touchtask.extra.COORD");
            String dimString = bundle.getString("com.zenrotro.touchtask.extra.DIM");
            // -1 marks a size or position that was not given or did not parse; such values are
            // never forwarded.
            int width = -1, height = -1;
            int x = -1, y = -1;

            if (dimString != null) {
                // Expects exactly two tokens split on a single space, so "200 100" gives width 200
                // and height 100, while "200x100" or "200 100 5" leaves both at -1.
                String[] a = dimString.split(" ");
                if (a.length == 2) {

                    // If the width parses but the height fails, width keeps its value and height
                    // stays -1; the positivity check below then drops both.
                    try {
                        width = Integer.parseInt(a[0]);
                        height = Integer.parseInt(a[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            if (coordString != null) {
                // Same two-token format for the position, for example "10 20" gives x 10 and y 20.
                String[] a = coordString.split(" ");
                if (a.length == 2) {

                    try {
                        x = Integer.parseInt(a[0]);
                        y = Integer.parseInt(a[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String image = bundle.getString("com.zenrotro.touchtask.extra.IMAGE");
            boolean keyguard = bundle.getBoolean("com.zenrotro.touchtask.extra.KEUGUARD");
            String textColor = bundle.getString("com.zenrotro.touchtask.extra.TEXT_COLOR");
            String backColor = bundle.getString("com.zenrotro.touchtask.extra.BCK_COLOR");

            // Nothing is sent unless an image or a background colour is given, so a bundle with
            // only a name and size creates no overlay.
            if (!TextUtils.isEmpty(image) || !TextUtils.isEmpty(backColor)) {

                Intent intent = new Intent(context, ExecutorService.class);
                intent.setAction("com.zenrotro.touchtask.action.CREATE");
                intent.putExtra("com.zenrotro.touchtask.extra.NAME", name);
                intent.putExtra("com.zenrotro.touchtask.extra.IMAGE", image);
                intent.putExtra("com.zenrotro.touchtask.extra.KEYGUARD", keyguard);
                intent.putExtra("com.zenrotro.touchtask.extra.VERS", bundle.getInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE"));
                // An empty text colour is left out, while the background colour is added even when
                // empty because one of image or colour is already known to be present.
                if (!TextUtils.isEmpty(textColor))
                    intent.putExtra("com.zenrotro.touchtask.extra.TEXT_COLOR", textColor);
                intent.putExtra("com.zenrotro.touchtask.extra.BCK_COLOR", backColor);

                // Size goes only when both sides are positive, so a zero width drops the height
                // too.
                if (height > 0 && width > 0) {
                    intent.putExtra("com.zenrotro.touchtask.extra.HEIGHT", height);
                    intent.putExtra("com.zenrotro.touchtask.extra.WIDTH", width);
                }
                // Zero is a valid coordinate here, so "0 0" is forwarded as the top-left point.
                if (x >= 0 && y >= 0) {
                    intent.putExtra("com.zenrotro.touchtask.extra.COORD", new Point(x, y));
                }

                WakeLockReceiver.sendLocalBroadcast(context, intent);
            }

        } else if (type == 1) {

            // A missing name becomes an empty string rather than null.
            String name = bundle.getString("com.zenrotro.touchtask.extra.NAME", "");
            Intent intent = new Intent(context, ExecutorService.class);
            intent.setAction("com.zenrotro.touchtask.action.DELETE");
            intent.putExtra("com.zenrotro.touchtask.extra.NAME", name);

            WakeLockReceiver.sendLocalBroadcast(context, intent);

        } else if (type == 2) {

            Intent intent = new Intent(context, ExecutorService.class);
            intent.setAction("com.zenrotro.touchtask.action.DELETE_ALL");
            WakeLockReceiver.sendLocalBroadcast(context, intent);
        }
    }

    /**
     * Two tokens give a plain point, so "10 20" becomes (10, 20). Three or more tokens use the
     * first token as a string and the next two as numbers, so "a 10 20" keeps "a". One token
     * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException;
     * callers catch both.
     */
    public static ListPoint parseListPoint(String str) {

        Objects.requireNonNull(str);
        String[] a = str.split(" ");
        if (a.length == 2) {
            return new ListPoint(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
        } else
            return new ListPoint(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
    }

    /**
     * Reads "x y" and ignores any further tokens; a single token throws
     * ArrayIndexOutOfBoundsException and null throws NullPointerException.
     */
    public static Point parsePoint(String str) {
        Objects.requireNonNull(str);
        String [] a = str.split(" ");
        return new Point(Integer.parseInt(a[0]), Integer.parseInt(a[1]) );
   }

    /**
     * Returns without setting any result code when TYPE or SEL_METHOD is missing or negative.
     * Selection method 2 parses the selection as a point and 4 as a list point; other methods pass
     * the raw string, which may be null. A parse failure sets result code 2.
     */
    private void performAction(Context context, Intent feedbackIntent, Bundle bundle) {

        int action = bundle.getInt("com.zenrotro.touchtask.extra.TYPE", -1);
        if (action < 0)
            return;

        int method = bundle.getInt("com.zenrotro.touchtask.extra.SEL_METHOD", -1);
        if (method < 0)
            return;

        String selectionString = bundle.getString("com.zenrotro.touchtask.extra.SELECTION");
        Object selectionObject = selectionString;

        switch (method) {
            case 2:
                try {
                    selectionObject = parsePoint(selectionString);
                }
                catch (Exception e) {
                    setResultCode(2);
                    return;
                }
                break;

            case 4:
                try {
                    selectionObject = parseListPoint(selectionString);
                }
                catch (Exception e) {
                    setResultCode(2);
                    return;
                }
                break;

            default:
                break;
        }

        // Null means not given; both are passed on as null in that case.
        Integer tapNum = null;
        Long tapDelay = null;
        Intent intent = new Intent("com.zenrotro.touchtask.action.ACTION");
        String text = bundle.getString("com.zenrotro.touchtask.extra.TEXT");

        // Both values parse in one try block: if TAP_NUM parses but TAP_DELAY does not, tapNum
        // keeps its value and tapDelay stays null. A missing string also throws
        // NumberFormatException from parseInt or parseLong.
        try {
            tapNum = Integer.parseInt(bundle.getString("com.zenrotro.touchtask.extra.TAP_NUM"));
            tapDelay = Long.parseLong(bundle.getString("com.zenrotro.touchtask.extra.TAP_DELAY"));
        } catch (NumberFormatException | OutOfMemoryError e) {
        }

        // The feedback is the incoming fire intent itself, carried along so the executor can
        // answer the host.
        intent.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", feedbackIntent);
        try {
            // Any exception while the action or its executor is built, for example an action type
            // the factory rejects, sets result code 2 and sends nothing.
            intent.putExtra("com.zenrotro.touchtask.extra.GESTURE",
                    ActionExecutorFactory.create(method, ActionFactory.create(action, text, selectionObject, tapNum, tapDelay), selectionObject));
        }
        catch (Exception e) {
            setResultCode(2);
            return;
        }

        // A wait text adds a text filter, literal or regex, plus the timeout the host put in the
        // fire intent's extras.
        String filterText = bundle.getString("com.zenrotro.touchtask.extra.WAIT_TEXT");
        if (!TextUtils.isEmpty(filterText)) {

            intent.putExtra("com.zenrotro.touchtask.extra.QUERY_FILTER",
                    TextFilters.fromText(filterText,
                            bundle.getBoolean("com.zenrotro.touchtask.extra.WAIT_REGEX", false)));

            intent.putExtra("com.zenrotro.touchtask.extra.QUERY_TIMEOUT",
                    TaskerPlugin.Timeouts.fromExtras(feedbackIntent.getExtras()));
        }

        // Custom Parcelable extras need the app's class loader when the receiving side unmarshals
        // them.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        setResultCode(3);   // do not complete at this point, after actions executed execution is complete
        intent.setClass(context, ExecutorService.class);
        WakeLockReceiver.sendLocalBroadcast(context, intent);
    }

    /**
     * Starts activity if it is possible.
     * On Android 10 and later activities can be started only if drawing over other apps
     * is allowed or the accessibility service is enabled
     * @param context context
     * @param intent intent
     * @return true if activity was started
     */
    private boolean startActivitySafely(Context context, Intent intent) {
        // Below Android 10 this check is skipped and the start is simply tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(context) &&
                    !MainActivity.isAccessibilityServiceEnabled(context))
                return false;
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the fire-setting action is handled; any other broadcast reaching this receiver is
        // dropped.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
            return;

        PluginHelper.checkIntent(intent);

        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginHelper.checkBundle(bundle);

        // commandRegistry comes from the parent class; a bundle it rejects is dropped silently.
        if (!commandRegistry.validate(bundle))
            return;

        // The operation is an index into ActionType.values(), so 0 picks the first constant; a
        // missing key (-1) or an index past the end is ignored.
        int operation = bundle.getInt("com.zenrotro.meteotask.extra.OPERATION", -1);
        ActionType[] actionTypes = ActionType.values();
        if (operation < 0 || operation >= actionTypes.length)
            return;

        ActionType actionType = actionTypes[operation];

        if (actionType == ActionType.QUERY_IMAGE) {

            // Only ordered broadcasts carry a result back to the sender, so branches that report
            // asynchronously drop non-ordered ones.
            if (!isOrderedBroadcast())
                return;

            setResultCode(3);

            // The original intent goes along so the helper service can report the final result.
            WakeLockReceiver.startServiceWithWakeLock(context,
                    HelperService.createQueryImageIntent(context, bundle, intent));

        }
        else if (actionType == ActionType.PERFORM_FACE_DETECTION) {

            if (!isOrderedBroadcast())
                return;

            setResultCode(3);

            // The timeout is read from the fire intent's extras and handed to the face detection
            // job.
            WakeLockReceiver.startServiceWithWakeLock(context,
                    HelperService.createFaceDetectionIntent(context, bundle,
                            TaskerPlugin.Timeouts.fromExtras(intent.getExtras()), intent));

        }
        else if (actionType == ActionType.MANAGE_OVERLAY) {

            // Overlay management sets no result code, so it behaves the same for ordered and
            // non-ordered broadcasts.
            manageOverlay(context, bundle);


        } else if (actionType == ActionType.PERFORM_OCR) {

            if (!isOrderedBroadcast())
                return;

            setResultCode(3);

            String photoPath = bundle.getString("com.zenrotro.touchtask.extra.FILE_PATH");
            int rotDegree = bundle.getInt("com.zenrotro.touchtask.extra.ROTATION");
            Intent newIntent;
            // TYPE 0 or a missing TYPE runs OCR; any other value reads a barcode from the same
            // file and rotation.
            if (bundle.getInt("com.zenrotro.touchtask.extra.TYPE", 0) == 0)
                newIntent = HelperService.createOcrIntent(context, photoPath, rotDegree, intent);
            else
                newIntent = HelperService.createBarcodeIntent(context, photoPath, rotDegree, intent);

            WakeLockReceiver.startServiceWithWakeLock(context, newIntent);

        }
        else if (actionType == ActionType.PERFORM_UNLOCK_SCREEN) {

            Intent i = new Intent(context, UnlockActivity.class);

            // Unlocking also works for non-ordered broadcasts; only ordered ones get a pending
            // result and a FEEDBACK intent.
            if (isOrderedBroadcast()) {
                setResultCode(3);
                i.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", intent);
            }

            i.putExtra("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED", bundle.getBoolean("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED", true));
            // Required because the activity is started from a receiver context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If the start is refused or fails, failure is reported through setResultOk(false).
            if (!startActivitySafely(context, i))
                setResultOk(false);

        }
        else if (actionType == ActionType.PERFORM_CHANGE_SETTING) {

            changeSetting(context, bundle);

        }
        else if (actionType == ActionType.PERFORM_KEY_SUPPRESS) {

            Intent newIntent = new Intent("com.zenrotro.touchtask.action.SUPPRESS_KEYS");
            // Without a KEYS entry the intent carries no key list at all.
            if (bundle.containsKey("com.zenrotro.touchtask.extra.KEYS"))
                newIntent.putExtra("com.zenrotro.touchtask.extra.SUPPRESS_KEYS",
                        bundle.getStringArrayList("com.zenrotro.touchtask.extra.KEYS"));

            newIntent.setClass(context, ExecutorService.class);
            WakeLockReceiver.sendLocalBroadcast(context, newIntent);

        } else if (actionType == ActionType.PERFORM_UI_QUERY) {

            if (!isOrderedBroadcast())
                return;

            setResultCode(3);

            Intent newIntent = new Intent("com.zenrotro.touchtask.action.PERFORM_UI_QUERY");
            newIntent.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", intent);
            // Defaults: matches need not be clickable, but must be visible unless the bundle says
            // otherwise.
            newIntent.putExtra("com.zenrotro.touchtask.extra.CLICKABLE", bundle.getBoolean("com.zenrotro.touchtask.extra.CLICKABLE", false));
            newIntent.putExtra("com.zenrotro.touchtask.extra.VISIBLE", bundle.getBoolean("com.zenrotro.touchtask.extra.VISIBLE", true));
            ArrayList<CustomVariable> inputVariables =
                    parseVariables(bundle, "com.zenrotro.touchtask.extra.VARIABLES");

            String text = bundle.getString("com.zenrotro.touchtask.extra.TEXT");
            // Same filter and timeout pattern as the wait text used by actions and gestures.
            if (text != null && !text.isEmpty()) {
                newIntent.putExtra("com.zenrotro.touchtask.extra.QUERY_FILTER",
                        TextFilters.fromText(text,
                                bundle.getBoolean("com.zenrotro.touchtask.extra.REGEX", false)));

                newIntent.putExtra("com.zenrotro.touchtask.extra.QUERY_TIMEOUT",
                        TaskerPlugin.Timeouts.fromExtras(intent.getExtras()));
            }

            // Variables go only when the list is non-null and non-empty.
            if (inputVariables != null && inputVariables.size() > 0)
                newIntent.putParcelableArrayListExtra("com.zenrotro.touchtask.extra.USER_VARIABLES", inputVariables);

            newIntent.setClass(context, ExecutorService.class);
            WakeLockReceiver.sendLocalBroadcast(context, newIntent);

        } else if (actionType == ActionType.PERFORM_GLOBAL_ACTION) {

            if (!isOrderedBroadcast())
                return;

            // A missing or negative type returns before result code 3 is set, so the broadcast
            // finishes without a pending result.
            int gActionType = bundle.getInt("com.zenrotro.fingertask.extra.TYPE", -1);
            if (gActionType < 0)
                return;

            setResultCode(3);

            Intent newIntent = new Intent("com.zenrotro.touchtask.action.PERFORM_GLOBAL_ACTION");
            newIntent.putExtra("com.zenrotro.touchtask.extra.GLOBAL_ACTION", gActionType);
            newIntent.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", intent);
            newIntent.setClass(context, ExecutorService.class);

            WakeLockReceiver.sendLocalBroadcast(context, newIntent);

        } else if (actionType == ActionType.PERFORM_SCREEN_CAPTURE) {

            // Capture type 0 adds duration, resolution and audio, type 2 adds crop, pixel, compare
            // file and palette; any other non-negative type sends only the type.
            int captureType = bundle.getInt("com.zenrotro.touchtask.extra.TYPE", -1);
            if (captureType < 0)
                return;

            Intent newIntent = new Intent("com.zenrotro.touchtask.action.SCREEN_CAPTURE");
            newIntent.putExtra("com.zenrotro.touchtask.extra.CAPTURE", captureType);
            if (captureType == 0) {

                // A missing or non-numeric duration just leaves the extra out.
                try {
                    newIntent.putExtra("com.zenrotro.touchtask.extra.DURATION",
                            Integer.parseInt(bundle.getString("com.zenrotro.touchtask.extra.DURATION")));
                } catch (NumberFormatException ignore) {
                }

                newIntent.putExtra("com.zenrotro.touchtask.extra.RESOLUTION", bundle.getInt("com.zenrotro.touchtask.extra.RESOLUTION"));
                newIntent.putExtra("com.zenrotro.touchtask.extra.AUDIO", bundle.getBoolean("com.zenrotro.touchtask.extra.AUDIO", false));

            } else if (captureType == 2) {
                // If the crop text does not parse into CropImageInfo, no crop extra is added.
                CropImageInfo info =
                        CropImageInfo.parse(bundle.getString("com.zenrotro.touchtask.extra.CROP"));
                if (info != null)
                    newIntent.putExtra("com.zenrotro.touchtask.extra.CROP_INFO", info);
                // The pixel is given as "x y"; any parse failure, including a missing value,
                // leaves the extra out.
                try {
                    newIntent.putExtra("com.zenrotro.touchtask.extra.PIXEL_COLOR",
                            parsePoint(bundle.getString("com.zenrotro.touchtask.extra.PIXEL")));
                }
                catch (Exception e) {
                }

                String compareFile  = bundle.getString("com.zenrotro.touchtask.extra.COMPARE");
                if (compareFile != null)
                    newIntent.putExtra("com.zenrotro.touchtask.extra.COMPARE_PATH", compareFile);
                newIntent.putExtra("com.zenrotro.touchtask.extra.PALETTE", bundle.getBoolean("com.zenrotro.touchtask.extra.PALETTE", false));
            }
            // Capture also runs for non-ordered broadcasts; feedback is attached only when a
            // result can be returned.
            if (isOrderedBroadcast()) {
                setResultCode(3);
                newIntent.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", intent);
            }

            newIntent.setClass(context, ScreenCaptureService.class);
            startServiceCompat(context, newIntent);


        } else if (actionType == ActionType.PERFORM_ACTION) {


            if (!isOrderedBroadcast())
                return;

            // performAction sets its own result codes, 2 on failure and 3 once the work is handed
            // off.
            performAction(context, intent, bundle);

        } else if (actionType == ActionType.PERFORM_GESTURE) {

            if (!isOrderedBroadcast())
                return;

            // Stroke 0 is a swipe and 1 a pinch; a missing stroke fails, and any other value
            // returns without setting a result.
            int stroke = bundle.getInt("com.zenrotro.fingertask.extra.TYPE", -1);
            if (stroke < 0) {
                setResultOk(false);
                return;
            }
            GestureAction gesture;
            try {
                if (stroke == 0) {
                    Point point1 = parsePoint(bundle.getString("com.zenrotro.fingertask.extra.POINT1"));
                    Point point2 = parsePoint(bundle.getString("com.zenrotro.fingertask.extra.POINT2"));
                    // A duration of zero is accepted; only negative values fail.
                    long duration = Long.parseLong(bundle.getString("com.zenrotro.fingertask.extra.DURATION"));
                    if (duration < 0) {
                        setResultOk(false);
                        return;
                    }

                    gesture = new GestureSwipe(point1, point2, duration);
                } else if (stroke == 1) {
                    Point point1 = parsePoint(bundle.getString("com.zenrotro.fingertask.extra.POINT1"));
                    int spacing1 = Integer.parseInt(bundle.getString("com.zenrotro.fingertask.extra.START_SPACING"));
                    // Both finger spacings must be positive and the orientation must lie from 0 to
                    // 360 inclusive.
                    if (spacing1 <= 0) {
                        setResultOk(false);
                        return;
                    }
                    int spacing2 = Integer.parseInt(bundle.getString("com.zenrotro.fingertask.extra.END_SPACING"));
                    if (spacing2 <= 0) {
                        setResultOk(false);
                        return;
                    }
                    int orient = Integer.parseInt(bundle.getString("com.zenrotro.fingertask.extra.ORIENTATION"));
                    if (orient < 0 || orient > 360) {
                        setResultOk(false);
                        return;
                    }
                    long duration = Long.parseLong(bundle.getString("com.zenrotro.fingertask.extra.DURATION"));
                    if (duration < 0) {
                        setResultOk(false);
                        return;
                    }

                    gesture = new GesturePinch(point1, spacing1, spacing2, orient, duration);

                } else {
                    return;
                }
            }
            catch (Exception e) {
                setResultOk(false);
                return;
            }

            // Pending is set only after the gesture has been fully built and checked.
            setResultCode(3);

            Intent newIntent = new Intent("com.zenrotro.touchtask.action.PERFORM_GESTURE");
            // Uses method value 2, the same value performAction uses for point selections.
            newIntent.putExtra("com.zenrotro.touchtask.extra.GESTURE", ActionExecutorFactory.create(2, gesture));

            String filterText = bundle.getString("com.zenrotro.touchtask.extra.WAIT_TEXT");
            if (!TextUtils.isEmpty(filterText)) {
                newIntent.putExtra("com.zenrotro.touchtask.extra.QUERY_FILTER",
                        TextFilters.fromText(filterText,
                                bundle.getBoolean("com.zenrotro.touchtask.extra.WAIT_REGEX", false)));
                newIntent.putExtra("com.zenrotro.touchtask.extra.QUERY_TIMEOUT",
                        TaskerPlugin.Timeouts.fromExtras(intent.getExtras()));
            }

            newIntent.putExtra("com.zenrotro.touchtask.extra.FEEDBACK", intent);
            newIntent.setExtrasClassLoader(getClass().getClassLoader());   // for gestures
            newIntent.setClass(context, ExecutorService.class);
            WakeLockReceiver.sendLocalBroadcast(context, newIntent);
        }
    }


}
