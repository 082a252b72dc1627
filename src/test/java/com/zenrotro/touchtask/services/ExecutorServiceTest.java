/*
 * Fires UI action, gesture and global action settings at the accessibility service, and checks
 * what it does in a fake window of another app and which result codes reach the host later.
 * connect() builds a window of four nodes whose actions are logged in performed, and the two
 * shadows give Robolectric the view-id search and focus lookup that the service's targeting needs.
 * fire() shows only the receiver's immediate code, 3 in every test. The outcome arrives afterwards
 * through completion intents, read in order by results(): -1 for success and 2 for failure, as the
 * gesture test's completed and cancelled callbacks show.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.commands.PerformGestureAction;
import app.commands.UiAction;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.ActionItem;
import com.zenrotro.touchtask.ui.FirePerformActions;
import com.zenrotro.touchtask.ui.FirePerformGlobal;
import com.zenrotro.touchtask.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * The host fires the UI action, gesture and global action settings; the accessibility service
 * performs them in the window of another app and the host gets their result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExecutorServiceTest.WindowNode.class, ExecutorServiceTest.WindowService.class})
public class ExecutorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The window's action log, shared by every node's listener and cleared for each case.
    private final List<String> performed = new ArrayList<>();
    private ServiceController<ExecutorService> controller;
    private ExecutorService service;
    // The active window's root, set in connect() and grown by tests that add nodes.
    private AccessibilityNodeInfo root;

    /** What the system's accessibility connection finds in a window, which Robolectric leaves out. */
    @Implements(AccessibilityNodeInfo.class)
    public static class WindowNode extends ShadowAccessibilityNodeInfo {
        /**
         * The real node that this shadow stands for.
         */
        @RealObject AccessibilityNodeInfo self;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            // Searches the node's whole subtree, itself included, for exact view-id matches in
            // breadth-first order.
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (AccessibilityNodeInfo node : walk(self)) {
                if (viewId.equals(node.getViewIdResourceName())) found.add(node);
            }
            return found;
        }
    }

    @Implements(AccessibilityService.class)
    public static class WindowService extends ShadowAccessibilityService {
        @RealObject AccessibilityService self;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // The focus kind is ignored: the first focused node of the active window, breadth
            // first, is returned, which in connect()'s tree is the edit node.
            for (AccessibilityNodeInfo node : walk(self.getRootInActiveWindow())) {
                if (node.isFocused()) return node;
            }
            return null;
        }
    }

    static List<AccessibilityNodeInfo> walk(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        // Walks breadth first from the root; for connect()'s tree the order is root, ok, edit,
        // item.
        Queue<AccessibilityNodeInfo> queue = new LinkedList<>(Arrays.asList(root));
        while (!queue.isEmpty()) {
            AccessibilityNodeInfo node = queue.remove();
            all.add(node);
            for (int i = 0; i < node.getChildCount(); i++) queue.add(node.getChild(i));
        }
        return all;
    }

    /** A node of the window of another app; what it performs is logged as "name action [args]". */
    AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String name, CharSequence text, String id, Rect bounds, int... actions) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setViewIdResourceName(id);
        node.setBoundsInScreen(bounds);
        for (int action : actions) node.addAction(action);
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            StringBuilder entry = new StringBuilder(name + " " + action);
            // Argument keys are sorted so that the log does not depend on bundle order. The
            // selection end key sorts before the start key, so selecting all of "hello" logs "5
            // 0".
            if (args != null) for (String key : new TreeSet<>(args.keySet())) entry.append(" ").append(args.get(key));
            performed.add(entry.toString());
            // Every action reports success to the caller.
            return true;
        });
        if (parent != null) shadowOf(parent).addChild(node);
        return node;
    }

    @Before
    public void connect() {
        controller = Robolectric.buildService(ExecutorService.class).create();
        service = controller.get();
        // The service is created and then connected by hand, as the system would call it.
        service.onServiceConnected();
        root = node(null, "root", null, "app:id/list", new Rect(0, 0, 1080, 1920),
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        // A styled label, so selecting by text must match a CharSequence that is not a String.
        node(root, "ok", new SpannableString("OK") /* a styled label */, "app:id/ok", new Rect(100, 100, 300, 200),
                AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_LONG_CLICK);
        AccessibilityNodeInfo edit = node(root, "edit", "hello", "app:id/edit", new Rect(100, 300, 900, 400),
                AccessibilityNodeInfo.ACTION_SET_TEXT, AccessibilityNodeInfo.ACTION_SET_SELECTION, AccessibilityNodeInfo.ACTION_CUT,
                AccessibilityNodeInfo.ACTION_COPY, AccessibilityNodeInfo.ACTION_PASTE, AccessibilityNodeInfo.ACTION_FOCUS);
        // The focused node is what findFocus returns for selection method 3.
        edit.setFocused(true);
        AccessibilityNodeInfo item = node(root, "item", "Row", null, new Rect(0, 500, 1080, 600), AccessibilityNodeInfo.ACTION_CLICK);
        // Row 2, column 0 of its collection, each spanning one cell; this is what the list index
        // "0 2" selects.
        item.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(2, 1, 0, 1, false));
        // What the service sees as the active window's root.
        shadowOf(service).setRootInActiveWindow(root);
    }

    /** LocalBroadcastManager outlives the test: the service leaves it on destroy. */
    @After
    public void disconnect() {
        controller.destroy();
    }

    /** Plays the host: FIRE_SETTING as an ordered broadcast; returns the result code the receiver set. */
    static int fire(Bundle bundle) {
        // 5000 is passed as Host.fire's second value; the code returned is what the receiver
        // answers at once.
        return Host.send(Host.fire(bundle, 5000)).code;
    }

    /** The result codes the host got through its completion intent, oldest first. */
    static List<Integer> results() {
        List<Integer> codes = new ArrayList<>();
        // The tests that compare whole lists expect this list to be empty before their first fire.
        for (Intent completion : Host.completions()) codes.add(Host.resultCode(completion));
        return codes;
    }

    /** Plays the host: opens an edit screen, lets fill set it up, saves, and returns the saved bundle. */
    static <T extends Activity> Bundle save(ActivityController<T> screen, Consumer<T> fill) {
        // fill runs before saving, so the selections it makes end up in the bundle.
        fill.accept(screen.get());
        shadowOf(screen.get()).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        return shadowOf(screen.get()).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Host.edit(screen, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, Host.ALL_CAPABILITIES);
    }

    static void select(Activity screen, int spinner, int value) {
        Spinner view = screen.findViewById(spinner);
        // Selects by the action value the spinner items carry, not by row position.
        view.setSelection(ActionItem.findPosition((ArrayAdapter<ActionItem>) view.getAdapter(), value));
    }

    void completeGestures() {
        for (GestureDispatch dispatch : shadowOf(service).getGesturesDispatched()) {
            // Completing each dispatched gesture tells the service it has finished; clearing the
            // list lets the next check count only later dispatches.
            dispatch.callback().onCompleted(dispatch.description());
        }
        shadowOf(service).getGesturesDispatched().clear();
    }

    static RectF bounds(GestureDescription gesture, int stroke) {
        RectF bounds = new RectF();
        // A single-point tap gives a zero-size rectangle at that point, while a swipe spans from
        // its start to its end.
        gesture.getStroke(stroke).getPath().computeBounds(bounds, false);
        return bounds;
    }

    @Test
    public void uiActionsBySelectionMethod() {
        // Action ids are AccessibilityNodeInfo action values; 16 is ACTION_CLICK. The first row
        // taps OK three times, 500 ms apart, which logs three clicks and one result. Scroll
        // forward on OK lands on root, the parent that declares scrolling. The point 500 350 falls
        // inside edit's bounds, and method 3 acts on the focused edit node. The last row finds
        // nothing, logs no action and reports 2.
        Object[][] cases = {
                // selection method, selection, action id, text, tap count, tap delay, what the window performed, result
                {0, "OK", 16, "", "3", "500", "[ok 16, ok 16, ok 16]", -1},
                {0, "OK", 4096, "", "", "", "[root 4096]", -1},
                {1, "app:id/edit", 2097152, "new", "", "", "[edit 2097152 new]", -1},
                {1, "app:id/edit", 131072, "", "", "", "[edit 131072 5 0]", -1},
                {2, "500 350", 16384, "", "", "", "[edit 16384]", -1},
                {3, "", 32768, "", "", "", "[edit 32768]", -1},
                {3, "", 65536, "", "", "", "[edit 65536]", -1},
                {3, "", 1, "", "", "", "[edit 1]", -1},
                {4, "0 2", 16, "", "", "", "[item 16]", -1},
                {1, "app:id/list", 8192, "", "", "", "[root 8192]", -1},
                {0, "Missing", 32, "", "", "", "[]", 2},
        };
        for (Object[] c : cases) {
            performed.clear();
            int before = results().size();
            assertEquals(3, fire(UiAction.createUiActionBundle((Integer) c[2], (Integer) c[0], (String) c[1], (String) c[3],
                    (String) c[4], (String) c[5], "", false)));
            // Two seconds cover the slowest row, three taps 500 ms apart, plus any wait before the
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Arrays.toString(c), c[6], performed.toString());
            assertEquals(Arrays.toString(c), Arrays.asList(c[7]), results().subList(before, results().size()));
        }

        // a tap at a point is a gesture there, repeated as asked
        fire(UiAction.createUiActionBundle(16, 2, "200 150", "", "2", "100", "", false));
        // The first of two taps at 200 150; the second is dispatched only after the first
        // completes and 100 ms pass.
        assertEquals(new RectF(200, 150, 200, 150), bounds(shadowOf(service).getGesturesDispatched().get(0).description(), 0));
        completeGestures();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        completeGestures();
        assertEquals(-1, (int) results().get(results().size() - 1));
        // Eleven table rows plus this tap, each adding exactly one result.
        assertEquals(12, results().size());
    }

    @Test
    public void waitsForTextBeforeReporting() {
        // a missing target is reported at once, and not again when the wait times out
        fire(UiAction.createUiActionBundle(16, 0, "Missing", "", "", "", "Sent", false));
        assertEquals(Arrays.asList(2), results());
        // The pattern "Do.e" with its flag set is met once the "Done" node appears, while "Never"
        // is never met; neither reports before the content change event.
        fire(UiAction.createUiActionBundle(16, 0, "OK", "", "", "", "Do.e", true));
        fire(UiAction.createUiActionBundle(16, 0, "OK", "", "", "", "Never", false));
        assertEquals(Arrays.asList(2), results());
        node(root, "done", "Done", null, new Rect(0, 0, 10, 10));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertEquals(Arrays.asList(2, -1), results());
        // Five seconds pass the wait for "Never", which then reports 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(2, -1, 2), results());
    }

    @Test
    public void gesturesAreDispatched() {
        // A swipe from 100 1000 to 100 200 over 300 ms becomes one stroke with those bounds and
        // that duration.
        assertEquals(3, fire(PerformGestureAction.createSwipeBundle(app, "100 1000", "100 200", "300", "", false)));
        assertEquals(3, fire(PerformGestureAction.createPinchBundle(app, "540 960", "100", "500", "0", "400", "", false)));
        List<GestureDispatch> dispatched = new ArrayList<>(shadowOf(service).getGesturesDispatched());
        assertEquals(new RectF(100, 200, 100, 1000), bounds(dispatched.get(0).description(), 0));
        assertEquals(300, dispatched.get(0).description().getStroke(0).getDuration());
        GestureDescription pinch = dispatched.get(1).description();
        // Both pinch strokes stay on y 960: one lies between 50 and 250 right of the centre 540,
        // the other between 50 and 250 left of it.
        assertEquals(new RectF(590, 960, 790, 960), bounds(pinch, 0));
        assertEquals(new RectF(290, 960, 490, 960), bounds(pinch, 1));
        // Completing the swipe reports -1 and cancelling the pinch reports 2, in callback order.
        dispatched.get(0).callback().onCompleted(dispatched.get(0).description());
        dispatched.get(1).callback().onCancelled(pinch);
        assertEquals(Arrays.asList(-1, 2), results());
    }

    @Test
    public void globalActionsArePerformed() {
        for (int action : new int[]{AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS}) {
            // Each global action is set through the edit screen, saved and fired; the service
            // receives them in order, as the constant values 2, 1 and 4.
            assertEquals(3, fire(save(open(FirePerformGlobal.class), screen -> select(screen, R.id.spinner, action))));
        }
        assertEquals(Arrays.asList(2, 1, 4), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(Arrays.asList(-1, -1, -1), results());
    }

    /** Enables the service as the system would, with what its manifest entry and configuration declare. */
    void enableService() throws Exception {
        // Finds the app's own accessibility service together with its meta data, which holds the
        // service's configuration.
        ResolveInfo resolved = app.getPackageManager().queryIntentServices(new Intent("android.accessibilityservice.AccessibilityService")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // Reflection builds the info from the resolved service, as the system does.
        AccessibilityServiceInfo info = AccessibilityServiceInfo.class.getConstructor(ResolveInfo.class, Context.class)
                .newInstance(resolved, app);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Arrays.asList(info));
    }

    @Test
    public void mainActivityFindsTheServiceEnabled() throws Exception {
        // The service counts as disabled until the shadow accessibility manager lists it.
        assertFalse(MainActivity.isAccessibilityServiceEnabled(app));
        enableService();
        assertTrue(MainActivity.isAccessibilityServiceEnabled(app));
    }

    @Test
    public void selectPointRecordsTheTappedTarget() throws Exception {
        enableService();
        ActivityController<FirePerformActions> screen = open(FirePerformActions.class);
        // Choosing Select point posts notification 5 and sends the user home, as the checks below
        // show.
        shadowOf(screen.get()).clickMenuItem(R.id.selectPoint);
        Host.idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());

        // the user taps the notification, then a list row of another app
        notification.contentIntent.send();
        Host.idle();
        // The edit screen goes to the background while the user works in the other app.
        screen.pause().stop();
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        // Child 2 is the list row, with bounds 0 500 1080 600.
        shadowOf(click).setSourceNode(root.getChild(2));
        service.onAccessibilityEvent(click);
        // the home key ends the recording: taps after it are not targets
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.idle();
        // Child 0 is the OK button, tapped after the home key, so it must not become a target.
        shadowOf(click).setSourceNode(root.getChild(0));
        service.onAccessibilityEvent(click);
        Host.idle();

        // back on the edit screen, the user picks the row's list index
        screen.restart().start().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            targets.add(((TextView) dialog.getListView().getAdapter().getView(i, null, dialog.getListView())).getText().toString());
        }
        // Offers one choice for each way to reach the row: its text, its centre (1080/2 = 540 and
        // (500+600)/2 = 550), and its list index, column 0 row 2.
        assertEquals("[By text: Row, By point: 540 550, By list index: 0 2]", targets.toString());
        shadowOf(dialog).clickOnItem(0);   // then changes their mind
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Bundle saved = save(screen, s -> { });
        // Method 4 is the list index choice, the third entry in the dialog; firing the saved
        // bundle clicks the row.
        assertEquals(4, saved.getInt("com.zenrotro.touchtask.extra.SEL_METHOD"));
        assertEquals(3, fire(saved));
        assertEquals("[item 16]", performed.toString());
        assertEquals(Arrays.asList(-1), results());
    }
}
