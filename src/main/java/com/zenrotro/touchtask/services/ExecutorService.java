package com.zenrotro.touchtask.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.core.AccessibilityTarget;
import com.zenrotro.touchtask.core.CustomVariable;
import com.zenrotro.touchtask.core.executors.ActionExecutor;
import com.zenrotro.touchtask.core.filters.TextFilter;
import com.zenrotro.touchtask.ui.QueryFingerGesture;
import com.zenrotro.touchtask.ui.QueryGesture;
import com.zenrotro.touchtask.ui.QueryKey;
import com.zenrotro.touchtask.ui.QueryUiAction;
import com.zenrotro.touchtask.ui.QueryUiUpdate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The accessibility service. While connected it runs the work that the receivers and the edit
 * screens send it over LocalBroadcastManager, one action name each (see onReceive), and reports
 * the results of the settings to the host through their fire intent (FEEDBACK).
 */
public class ExecutorService extends AccessibilityService {

    private static final String ACTION = "com.zenrotro.touchtask.action.";
    private static final String EXTRA = "com.zenrotro.touchtask.extra.";
    /** Event data passed through the host to QueryReceiver. */
    private static final String EVENT = "com.bald.touchtask.extra.";
    /** Wait for text when the host gave no timeout, as HelperService does. */
    private static final int DEFAULT_TIMEOUT = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fire intents of the executors still running, with their wait-for-text filter or null. Weak,
     * so that one whose target no view can act on, which reports nothing, goes away.
     */
    private final Map<Intent, TextFilter> jobs = new WeakHashMap<>();
    /** Fire intents whose action is done and whose text has not shown yet. */
    private final Map<Intent, TextFilter> waiting = new HashMap<>();
    /** UI query requests, by fire intent, whose text has not shown yet. */
    private final Map<Intent, Intent> queries = new HashMap<>();
    /** Not null while recording the user's gestures. */
    private RecordingFilter recordingFilter;
    /** Whether recording turned gesture mode on, to pick views by dragging a finger over them. */
    private boolean exploringToRecord;
    private final ArrayList<AccessibilityTarget> targets = new ArrayList<>();
    private SystemDialogWatcher dialogWatcher;
    private OverlayManager overlayManager;
    /** Key codes (decimal strings) swallowed in onKeyEvent. */
    private final Set<String> suppressedKeys = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction().substring(ACTION.length())) {
                case "ACTION":
                case "PERFORM_GESTURE":
                    execute(intent);
                    break;
                case "PERFORM_GLOBAL_ACTION":
                    boolean done = performGlobalAction(intent.getIntExtra(EXTRA + "GLOBAL_ACTION", -1));
                    TaskerPlugin.Setting.signalFinish(ExecutorService.this, (Intent) intent.getParcelableExtra(EXTRA + "FEEDBACK"), done ? -1 : 2, null);
                    break;
                case "PERFORM_UI_QUERY":
                    query(intent);
                    break;
                case "SUPPRESS_KEYS":
                    ArrayList<String> keys = intent.getStringArrayListExtra(EXTRA + "SUPPRESS_KEYS");
                    suppressedKeys.clear();
                    if (keys != null) {
                        suppressedKeys.addAll(keys);
                    }
                    break;
                case "GESTURE_MODE":
                    setGestureMode(intent.getIntExtra(EXTRA + "GESTURE_MODE", -1));
                    break;
                case "RECORDING_MODE":
                    if (intent.getBooleanExtra(EXTRA + "RECORDING_MODE", false)) {
                        startRecording((RecordingFilter) intent.getParcelableExtra(EXTRA + "RECORDING_FILTER"));
                    } else {
                        stopRecording();
                    }
                    break;
                case "CREATE":
                case "DELETE":
                case "DELETE_ALL":
                    overlayManager.handleIntent(intent);
                    break;
            }
        }
    };

    /** Sends the user to the home screen, e.g. to pick a target in another app. */
    public static void requestHomeAction(Context context) {
        Intent intent = new Intent(ACTION + "PERFORM_GLOBAL_ACTION");
        intent.putExtra(EXTRA + "GLOBAL_ACTION", GLOBAL_ACTION_HOME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        IntentFilter filter = new IntentFilter();
        overlayManager = new OverlayManager(this);
        overlayManager.start();
        for (String action : new String[]{"ACTION", "PERFORM_GESTURE", "PERFORM_GLOBAL_ACTION", "PERFORM_UI_QUERY",
                "RECORDING_MODE", "SUPPRESS_KEYS", "GESTURE_MODE", "CREATE", "DELETE", "DELETE_ALL"}) {
            filter.addAction(ACTION + action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getFingerprintGestureController().registerFingerprintGestureCallback(
                    new FingerprintGestureController.FingerprintGestureCallback() {
                        @Override
                        public void onGestureDetected(int gesture) {
                            Bundle data = new Bundle();
                            data.putInt(EVENT + "FINGER_CODE", gesture);
                            requestQuery(QueryFingerGesture.class, data);
                        }
                    }, handler);
        }

        dialogWatcher = new SystemDialogWatcher(this);
        dialogWatcher.setListener(new SystemDialogWatcher.Listener() {
            @Override
            public void onRecentApps() {
                stopRecording();
            }

            @Override
            public void onHomeKey() {
                stopRecording();
            }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopRecording();
        if (overlayManager != null) {
            overlayManager.stop();
        }
    }

    /** Runs the executor (GESTURE) of an ACTION or PERFORM_GESTURE request. */
    private void execute(Intent request) {
        final Intent starter = request.getParcelableExtra(EXTRA + "FEEDBACK");
        ActionExecutor executor = request.getParcelableExtra(EXTRA + "GESTURE");
        TextFilter filter = request.getParcelableExtra(EXTRA + "QUERY_FILTER");
        jobs.put(starter, filter);
        if (filter != null) {
            int timeout = request.getIntExtra(EXTRA + "QUERY_TIMEOUT", -1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (jobs.remove(starter) != null || waiting.remove(starter) != null) {
                        TaskerPlugin.Setting.signalFinish(ExecutorService.this, starter, 2, null);
                    }
                }
            }, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        }
        try {
            executor.execute(this, starter);
        } catch (RuntimeException e) {
            finish(starter, 2);
        }
    }

    /**
     * Reports the end of a job to the host once; a job done with a wait-for-text filter is
     * reported when the text shows, or fails at its timeout.
     */
    public void finish(Intent starter, int resultCode) {
        if (!jobs.containsKey(starter)) {
            return;
        }
        TextFilter filter = jobs.remove(starter);
        if (resultCode == -1 && filter != null && !windowShows(filter)) {
            waiting.put(starter, filter);
            return;
        }
        TaskerPlugin.Setting.signalFinish(this, starter, resultCode, null);
    }

    private boolean windowShows(TextFilter filter) {
        for (AccessibilityNodeInfo node : tree(getRootInActiveWindow())) {
            for (CharSequence text : new CharSequence[]{node.getText(), node.getContentDescription()}) {
                if (text != null && filter.matches(text.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The node and all the nodes below it, breadth first. */
    private static List<AccessibilityNodeInfo> tree(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        if (root != null) nodes.add(root);
        for (int n = 0; n < nodes.size(); n++) {
            AccessibilityNodeInfo node = nodes.get(n);
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChild(i) != null) nodes.add(node.getChild(i));
            }
        }
        return nodes;
    }

    /**
     * Answers a UI query (PERFORM_UI_QUERY) at once, or, with a QUERY_FILTER, when a view shows
     * that text, failing with code 2 after QUERY_TIMEOUT.
     */
    private void query(final Intent request) {
        final Intent starter = request.getParcelableExtra(EXTRA + "FEEDBACK");
        if (answerQuery(request)) {
            return;
        }
        queries.put(starter, request);
        int timeout = request.getIntExtra(EXTRA + "QUERY_TIMEOUT", -1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queries.remove(starter) != null) {
                    TaskerPlugin.Setting.signalFinish(ExecutorService.this, starter, 2, null);
                }
            }
        }, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
    }

    /**
     * Walks the node trees of all windows and reports, for each node with a view id or a text that
     * passes the VISIBLE and CLICKABLE limits, its id, text, app, centre "x y", window title and
     * window type as the arrays %ttids ... %ttwintypes; each user variable gets the text of the
     * first node whose id or text is its value. Returns false, reporting nothing, while the
     * QUERY_FILTER text shows nowhere.
     */
    private boolean answerQuery(Intent request) {
        TextFilter filter = request.getParcelableExtra(EXTRA + "QUERY_FILTER");
        boolean visibleOnly = request.getBooleanExtra(EXTRA + "VISIBLE", true);
        boolean clickableOnly = request.getBooleanExtra(EXTRA + "CLICKABLE", false);
        ArrayList<CustomVariable> variables = request.getParcelableArrayListExtra(EXTRA + "USER_VARIABLES");
        Bundle result = new Bundle();
        String[] names = {"%ttids", "%tttexts", "%ttapps", "%ttpos", "%ttwin", "%ttwintypes"};
        ArrayList<ArrayList<String>> lists = new ArrayList<>();
        for (String name : names) {
            lists.add(new ArrayList<String>());
        }
        boolean found = filter == null;
        Rect bounds = new Rect();
        for (AccessibilityWindowInfo window : getWindows()) {
            String title = text(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? window.getTitle() : null);
            String typeName = windowType(window);
            for (AccessibilityNodeInfo node : tree(window.getRoot())) {
                String id = text(node.getViewIdResourceName());
                String value = text(textOf(node));
                if (id.isEmpty() && value.isEmpty()) continue;
                found |= filter != null && filter.matches(value);
                if (variables != null) {
                    for (CustomVariable variable : variables) {
                        if (!result.containsKey(variable.getName())
                                && (variable.getValue().equals(id) || variable.getValue().equals(value))) {
                            result.putString(variable.getName(), value);
                        }
                    }
                }
                if ((visibleOnly && !node.isVisibleToUser()) || (clickableOnly && !node.isClickable())) continue;
                node.getBoundsInScreen(bounds);
                String[] values = {id, value, text(node.getPackageName()),
                        bounds.centerX() + " " + bounds.centerY(), title, typeName};
                for (int i = 0; i < values.length; i++) {
                    lists.get(i).add(values[i]);
                }
            }
        }
        if (!found) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            result.putStringArrayList(names[i], lists.get(i));
        }
        TaskerPlugin.Setting.signalFinish(this, (Intent) request.getParcelableExtra(EXTRA + "FEEDBACK"), -1, result);
        return true;
    }

    private static String text(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    private void startRecording(RecordingFilter filter) {
        recordingFilter = filter;
        targets.clear();
        dialogWatcher.register();
        // In gesture (touch exploration) mode a finger dragged over the screen hovers over the
        // views, picking them without acting on them; recording turns it off again if it was off.
        AccessibilityServiceInfo info = getServiceInfo();
        exploringToRecord = filter.getDrags() && info != null
                && (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) == 0;
        if (exploringToRecord) {
            setGestureMode(0);
        }
    }

    /** Recording ends from the notification, or when the user leaves with home or recent apps. */
    private void stopRecording() {
        if (exploringToRecord) {
            exploringToRecord = false;
            setGestureMode(1);
        }
        recordingFilter = null;
        if (dialogWatcher != null) {
            dialogWatcher.unregister();
        }
    }

    /**
     * Adds the targets of the view the user acted on, if the filter records that kind of gesture,
     * and sends all the targets recorded so far to the edit screen. A filter of taps only records
     * points, for the gestures.
     */
    private void record(AccessibilityEvent event) {
        int type = event.getEventType();
        boolean wanted = type == AccessibilityEvent.TYPE_VIEW_CLICKED ? recordingFilter.getTaps()
                : type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED ? recordingFilter.getLongPresses()
                : type == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER ? recordingFilter.getDrags()
                : type == AccessibilityEvent.TYPE_VIEW_SCROLLED
                && (recordingFilter.getScrolls() || recordingFilter.getSwipes() || recordingFilter.getDrags());
        AccessibilityNodeInfo node = wanted ? event.getSource() : null;
        if (node == null) {
            return;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (recordingFilter.isTapsOnly()) {
            targets.add(new AccessibilityTarget(bounds.centerX() + " " + bounds.centerY(), 2));
        } else {
            CharSequence text = textOf(node);
            if (!TextUtils.isEmpty(text)) {
                targets.add(new AccessibilityTarget(text.toString(), 0));
            }
            if (node.getViewIdResourceName() != null) {
                targets.add(new AccessibilityTarget(node.getViewIdResourceName(), 1));
            }
            targets.add(new AccessibilityTarget(bounds.centerX() + " " + bounds.centerY(), 2));
            if (node.isFocused()) {
                targets.add(new AccessibilityTarget("", 3));
            }
            AccessibilityNodeInfo.CollectionItemInfo item = node.getCollectionItemInfo();
            if (item != null) {
                targets.add(new AccessibilityTarget(item.getColumnIndex() + " " + item.getRowIndex(), 4));
            }
        }
        Intent intent = new Intent(ACTION + "ACCESSIBILITY_TARGET");
        intent.putParcelableArrayListExtra(EXTRA + "TARGETS", new ArrayList<>(targets));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Iterator<Map.Entry<Intent, TextFilter>> pending = waiting.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<Intent, TextFilter> job = pending.next();
            if (windowShows(job.getValue())) {
                pending.remove();
                TaskerPlugin.Setting.signalFinish(this, job.getKey(), -1, null);
            }
        }
        Iterator<Intent> queued = queries.values().iterator();
        while (queued.hasNext()) {
            if (answerQuery(queued.next())) {
                queued.remove();
            }
        }
        if (recordingFilter != null) {
            record(event);
        }
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if (listening("listen_change")) {
                    reportWindowChange(event);
                }
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                if (listening("listen_click")) {
                    reportUiAction(event);
                }
                break;
        }
    }

    private boolean listening(String preference) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(preference, true);
    }

    /**
     * Asks the host to query the conditions edited by the screen, passing the event data through
     * to QueryReceiver.
     */
    private void requestQuery(Class<?> screen, Bundle data) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", screen.getName());
        TaskerPlugin.QueryData.addBundle(intent, data);
        sendBroadcast(intent);
    }

    private static String string(CharSequence text) {
        return text == null ? null : text.toString();
    }

    private static CharSequence textOf(AccessibilityNodeInfo node) {
        return node.getText() != null ? node.getText() : node.getContentDescription();
    }

    /** The window's type as named in its constant, e.g. "application" for TYPE_APPLICATION. */
    private static String windowType(AccessibilityWindowInfo window) {
        return constantName(AccessibilityWindowInfo.class, "TYPE_", window.getType());
    }

    /**
     * A window of an app changed: its package, its title and type, the ids of its views that show
     * text (IDS) with their texts in the same order (TEXTS), then the texts of views without id.
     */
    private void reportWindowChange(AccessibilityEvent event) {
        Bundle data = new Bundle();
        data.putString(EVENT + "PACKAGE", string(event.getPackageName()));
        AccessibilityNodeInfo root = event.getSource();
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getId() == event.getWindowId()) {
                root = window.getRoot() != null ? window.getRoot() : root;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data.putString(EVENT + "WIN", string(window.getTitle()));
                }
                data.putString(EVENT + "WIN_TYPE", windowType(window));
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<String> otherTexts = new ArrayList<>();
        for (AccessibilityNodeInfo node : tree(root)) {
            CharSequence text = textOf(node);
            if (text != null && node.getViewIdResourceName() != null) {
                ids.add(node.getViewIdResourceName());
                texts.add(text.toString());
            } else if (text != null) {
                otherTexts.add(text.toString());
            }
        }
        texts.addAll(otherTexts);
        data.putStringArrayList(EVENT + "IDS", ids);
        data.putStringArrayList(EVENT + "TEXTS", texts);
        requestQuery(QueryUiUpdate.class, data);
    }

    /** A tap (ACTION 0), long tap (1) or scroll (3) on a view: its package, text, id and centre. */
    private void reportUiAction(AccessibilityEvent event) {
        int type = event.getEventType();
        Bundle data = new Bundle();
        data.putInt(EVENT + "ACTION", type == AccessibilityEvent.TYPE_VIEW_CLICKED ? 0
                : type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED ? 1 : 3);
        data.putString(EVENT + "PACKAGE", string(event.getPackageName()));
        AccessibilityNodeInfo node = event.getSource();
        if (node != null) {
            data.putString(EVENT + "TEXT", string(textOf(node)));
            data.putString(EVENT + "ID", node.getViewIdResourceName());
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            data.putParcelable(EVENT + "POINT", new Point(bounds.centerX(), bounds.centerY()));
        }
        requestQuery(QueryUiAction.class, data);
    }

    /**
     * Reports key presses (KEY_ACTION 1 down, 0 up, as the key condition names them) and swallows
     * the suppressed keys.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (listening("listen_key") && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
            Bundle data = new Bundle();
            data.putInt(EVENT + "KEY_ACTION", event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0);
            data.putInt(EVENT + "KEY_CODE", event.getKeyCode());
            requestQuery(QueryKey.class, data);
        }
        return suppressedKeys.contains(Integer.toString(event.getKeyCode()));
    }

    /** Gestures reach the service while it is in gesture (touch exploration) mode. */
    @Override
    protected boolean onGesture(int gestureId) {
        Bundle data = new Bundle();
        data.putInt(EVENT + "GESTURE_CODE", gestureId);
        requestQuery(QueryGesture.class, data);
        return true;
    }

    /** Turns gesture mode on (0), off (1) or toggles it (2). */
    private void setGestureMode(int mode) {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        int flag = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        boolean on = mode == 0 || (mode == 2 && (info.flags & flag) == 0);
        info.flags = on ? info.flags | flag : info.flags & ~flag;
        setServiceInfo(info);
    }

    /**
     * The name the edit screens give a constant of the class: the field name without the prefix,
     * in lower case with spaces, e.g. "volume up" for KEYCODE_VOLUME_UP; the number if none has it.
     */
    private static String constantName(Class<?> owner, String prefix, int code) {
        for (Field field : owner.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && field.getType() == int.class && field.getInt(null) == code) {
                    return field.getName().substring(prefix.length()).toLowerCase(Locale.ENGLISH).replace("_", " ");
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return Integer.toString(code);
    }

    public static String getKeyName(int keyCode) {
        return constantName(KeyEvent.class, "KEYCODE_", keyCode);
    }

    public static String getGestureName(int gestureId) {
        return constantName(AccessibilityService.class, "GESTURE_", gestureId);
    }

    public static String getFingerprintGestureName(int gesture) {
        return constantName(FingerprintGestureController.class, "FINGERPRINT_GESTURE_", gesture);
    }

    @Override
    public void onInterrupt() {
    }
}
