/*
 * Drives the accessibility service with window, click, key and gesture events, then asks each
 * condition screen's query as the host does, checking result codes 16 (met) and 17 (not met) and
 * the variables returned. Each test gets a freshly connected service in connect(), which
 * disconnect() destroys. query() relies on the service's REQUEST_QUERY broadcasts: it takes the
 * pass-through data of the last one aimed at the screen, so every event under test must come
 * before its query. Other tests edit screens, save them and fire the saved bundles back, covering
 * the app picker, key suppression and the setting switches.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.AppData;
import com.zenrotro.touchtask.ui.FireKeySuppress;
import com.zenrotro.touchtask.ui.QueryFingerGesture;
import com.zenrotro.touchtask.ui.QueryGesture;
import com.zenrotro.touchtask.ui.QueryKey;
import com.zenrotro.touchtask.ui.QueryUiAction;
import com.zenrotro.touchtask.ui.QueryUiUpdate;
import com.zenrotro.touchtask.ui.SelectAppsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.commands.ChangeSettingCommand;
import app.commands.FingerprintQueryCommand;
import app.commands.GestureQueryCommand;
import app.commands.KeyQueryCommand;
import app.commands.KeySuppressAction;
import app.commands.UiActionQueryCommand;

/** The conditions fed by the accessibility service, and the settings that change how it listens. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
	private static final String EDIT_CONDITION = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
	/**
	 * The prefix of this app's extra keys, as in TOUCHTASK + "extra.PACKAGES".
	 */
	private static final String TOUCHTASK = "com.zenrotro.touchtask.";

	/**
	 * Handed to Host.connect; gestureModeIsTurnedOnOffAndToggled reads its flags after each fire,
	 * so the service changes this very object.
	 */
	private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	private ServiceController<ExecutorService> controller;
	private ExecutorService service;

	/** Connects the service as the system does. */
	@Before
	public void connect() throws Exception {
		controller = Host.connect(info);
		service = controller.get();
	}

	@After
	public void disconnect() {
		controller.destroy();
	}

	/**
	 * Puts a package in the shadow package manager with a plain label, so that app lists and label
	 * lookups find it without resources.
	 */
	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, String id, Rect bounds) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setText(text);
		node.setViewIdResourceName(id);
		node.setBoundsInScreen(bounds);
		// The shadow links the child to its parent; a null parent makes the node a root.
		if (parent != null) shadowOf(parent).addChild(node);
		return node;
	}

	private static AccessibilityEvent event(int type, String pkg, AccessibilityNodeInfo source, int windowId) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(pkg);
		// The shadow sets the source node and the window id; the window id is what ties an event
		// to the AccessibilityWindowInfo with the same id.
		shadowOf(event).setSourceNode(source);
		shadowOf(event).setWindowId(windowId);
		return event;
	}

	/** The host answers the last REQUEST_QUERY for the screen's conditions: a QUERY_CONDITION with the data passed through. */
	private static Host.Answer query(Class<?> screen, Bundle config) {
		Bundle data = null;
		// Scans every broadcast sent so far and keeps the data of the last match; if none matches,
		// data stays null and the query gives 17.
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
			if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction()) && screen.getName()
					.equals(sent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))) {
				data = sent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
			}
		}
		return Host.send(Host.query(config, data));
	}

	private static Bundle vars(Host.Answer answer) {
		// Used only on met answers, since a 17 answer may carry no extras.
		return answer.extras.getBundle(Host.VARIABLES);
	}

	private static ArrayList<String> list(String... values) {
		return new ArrayList<>(List.of(values));
	}

	@Test
	public void uiUpdateConditionMatchesAWindowChangeInTheChosenAppWithTheText() {
		install("org.mail", "Mail");
		// Opens a new condition (null bundle) as the host would; the text fields are filled in,
		// then the save menu item returns the bundle.
		QueryUiUpdate screen = Host.edit(QueryUiUpdate.class, EDIT_CONDITION, null, Host.ALL_CAPABILITIES).get();
		((EditText) screen.findViewById(R.id.editText)).setText("Inbox");
		((EditText) screen.findViewById(R.id.editTextApps)).setText("org.mail");
		((EditText) screen.findViewById(R.id.editTextVariables)).setText("org.mail:id/count@unread");
		// Saving puts the configured bundle in the result intent, where the host receives it.
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Bundle config = shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);

		// A root with three children: the "Inbox" title, a "12" count and a "Compose" node with no
		// id.
		AccessibilityNodeInfo root = node(null, null, null, new Rect());
		AccessibilityNodeInfo title = node(root, "Inbox", "org.mail:id/title", new Rect());
		node(root, "12", "org.mail:id/count", new Rect());
		node(root, "Compose", null, new Rect());
		AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
		// Id 7 matches the window id of the events below, and this window supplies %ttwin and
		// %ttwintype.
		shadowOf(window).setId(7);
		shadowOf(window).setTitle("Mail");
		shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
		shadowOf(window).setRoot(root);
		shadowOf(service).setWindows(List.of(window));
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "org.mail", root, 7));
		Host.Answer answer = query(QueryUiUpdate.class, config);
		assertEquals(16, answer.code);
		Bundle vars = vars(answer);
		assertEquals("org.mail", vars.getString("%ttapp"));
		// The texts list every child's text in order, and the ids skip "Compose", which has none.
		// "org.mail:id/count@unread" reads the text of the node with that id, "12", into %unread.
		assertEquals(list("Inbox", "12", "Compose"), vars.getStringArrayList("%tttexts"));
		assertEquals(list("org.mail:id/title", "org.mail:id/count"), vars.getStringArrayList("%ttids"));
		assertEquals("Mail", vars.getString("%ttwin"));
		assertEquals("application", vars.getString("%ttwintype"));
		assertEquals("12", vars.getString("%unread"));

		// Each later event replaces what the query sees, so a mismatch gives 17 even though an
		// earlier event matched.
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.maps", root, 7));
		assertEquals("another app", 17, query(QueryUiUpdate.class, config).code);
		// With the title changed, "Inbox" is no longer on screen.
		title.setText("Sent");
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.mail", root, 7));
		assertEquals("another text", 17, query(QueryUiUpdate.class, config).code);
	}

	@Test
	public void uiActionConditionMatchesATapLongTapOrScrollInTheChosenApp() {
		install("org.mail", "Mail");
		// %ttpoint is the centre of the bounds: x is (100+300)/2 = 200 and y is (200+400)/2 = 300.
		AccessibilityNodeInfo send = node(null, "Send", "org.mail:id/send", new Rect(100, 200, 300, 400));
		// Type 1 with a package list of org.mail matches the long tap below, but, as the next
		// check shows, not a plain tap.
		Bundle longTaps = UiActionQueryCommand.newUiActionQueryBundle(null, 1, list("org.mail"));
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "org.mail", send, 1));
		Host.Answer answer = query(QueryUiAction.class, longTaps);
		assertEquals(16, answer.code);
		Bundle vars = vars(answer);
		assertEquals("200 300", vars.getString("%ttpoint"));
		assertEquals("org.mail", vars.getString("%ttapp"));
		assertEquals("Send", vars.getString("%tttext"));
		assertEquals("org.mail:id/send", vars.getString("%ttid"));
		assertEquals("Long tap", vars.getString("%ttaction"));

		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "org.mail", send, 1));
		assertEquals("a tap is not a long tap", 17, query(QueryUiAction.class, longTaps).code);
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "org.mail", send, 1));
		// Type 3 with a null package list matches the scroll in any app.
		answer = query(QueryUiAction.class, UiActionQueryCommand.newUiActionQueryBundle(null, 3, null));
		assertEquals("Scroll", vars(answer).getString("%ttaction"));
	}

	@Test
	public void keyConditionMatchesTheChosenKeyAndAction() {
		// Action 0 with "25" (KEYCODE_VOLUME_DOWN) matches the release, and the key name and "up"
		// come back as variables.
		Bundle volumeDownReleased = KeyQueryCommand.newKeyQueryBundle(0, list("25"));
		service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		Host.Answer answer = query(QueryKey.class, volumeDownReleased);
		assertEquals(16, answer.code);
		assertEquals("volume down", vars(answer).getString("%ttkey"));
		assertEquals("up", vars(answer).getString("%ttkeyaction"));
		service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("pressed, not released", 17, query(QueryKey.class, volumeDownReleased).code);
	}

	@Test
	public void gestureConditionsMatchTheChosenGesture() {
		service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT);
		Host.Answer answer = query(QueryGesture.class, GestureQueryCommand.newGestureQueryBundle(null,
				list(String.valueOf(AccessibilityService.GESTURE_SWIPE_LEFT))));
		assertEquals(16, answer.code);
		assertEquals("swipe left", vars(answer).getString("%ttgesture"));

		service.getFingerprintGestureController().onGesture(FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP);
		// Unlike the swipe above, the fingerprint gesture is followed by Host.idle(), so anything
		// its callback left on the main looper runs and sends its request before the query reads
		// the broadcasts.
		Host.idle();
		answer = query(QueryFingerGesture.class, FingerprintQueryCommand.newFingerprintQueryBundle(list("4")));
		assertEquals(16, answer.code);
		assertEquals("swipe up", vars(answer).getString("%ttgesture"));
	}

	@Test
	public void keyAndGestureScreensRotatedWhileLoadingLoadAgain() {
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are held rather than run, so both screens are recreated while their loading
		// is still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<?> keys = Host.edit(QueryKey.class, EDIT_CONDITION, KeyQueryCommand.newKeyQueryBundle(0, list("25")), 0);
		ActivityController<?> gestures = Host.edit(QueryGesture.class, EDIT_CONDITION, GestureQueryCommand
				.newGestureQueryBundle(null, list(String.valueOf(AccessibilityService.GESTURE_SWIPE_LEFT))), 0);
		keys.recreate();
		gestures.recreate();
		// The held tasks run only after recreation, and idling then delivers their results. Each
		// new screen must still show its list, with the saved choice as the only checked row.
		held.forEach(Runnable::run);
		Host.idle();
		for (ActivityController<?> screen : List.of(keys, gestures)) {
			ListView loaded = screen.get().findViewById(R.id.listview);
			assertTrue(loaded.getCount() > 1);
			assertEquals("the saved choice is checked", 1, loaded.getCheckedItemCount());
		}
	}

	@Test
	public void listenersSwitchedOffInTheSettingsSendNoEvents() {
		// commit() writes synchronously, so the service sees the switches before the events below.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("listen_change", false)
				.putBoolean("listen_click", false).putBoolean("listen_key", false).commit();
		AccessibilityNodeInfo node = node(null, "Send", "org.mail:id/send", new Rect());
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.mail", node, 1));
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "org.mail", node, 1));
		service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// No broadcast at all: neither the window change, the click nor the key sends a query
		// request.
		assertTrue(shadowOf(Host.app()).getBroadcastIntents().isEmpty());
	}

	/** Android's filter publishes after filter() returns, from its own thread; Robolectric's at once. */
	@Implements(Filter.class)
	public static class LaterFilter extends ShadowFilter {
		/**
		 * Posting to the main looper holds back publishing until the test idles, so code that
		 * reacts after filter() returns runs as it would on a device.
		 */
		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
		}
	}

	@Test
	@Config(shadows = LaterFilter.class)
	public void appPickerReturnsCheckedPackagesToTheScreen() throws InterruptedException {
		// LaterFilter is in effect for this test only; four apps are installed so that the grid
		// and the search have something to list.
		install("org.mail", "Mail");
		install("org.maps", "Maps");
		install("org.clock", "Clock");
		install("org.shop", "eBay Shop");
		QueryUiAction screen = Host.edit(QueryUiAction.class, EDIT_CONDITION, null, Host.ALL_CAPABILITIES).get();
		screen.findViewById(R.id.imageButtonFindApp).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;

		// The picker is built from the intent the screen started for a result.
		SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, pick).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		// Loading ends asynchronously, so the grid is polled up to 100 times, 20 ms apart, with
		// the main looper idled each time: about 2 s in all.
		for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		int clock = -1, maps = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			String pkg = ((AppData) grid.getItemAtPosition(i)).getPackageName();
			if (pkg.equals("org.clock")) clock = i;
			if (pkg.equals("org.maps")) maps = i;
		}
		// Maps is picked before Clock, and the saved list keeps that order.
		grid.performItemClick(null, maps, 0);
		grid.performItemClick(null, clock, 0);

		// searching keeps the picked apps checked; a label in lower case is suggested too. The search
		// box's listener is called as the box calls it: the box's own filter, once Robolectric has
		// shadowed it in an earlier test, would not take LaterFilter.
		SearchView search = (SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.search_menu).getActionView();
		// The listener is read from SearchView's private field through ReflectionHelpers.
		SearchView.OnQueryTextListener typed = ReflectionHelpers.getField(search, "mOnQueryChangeListener");
		typed.onQueryTextSubmit("m*");
		Host.idle();
		// After filtering on "m*", Maps sits at position 1 and is still checked.
		assertEquals("Maps", ((AppData) grid.getItemAtPosition(1)).getLabel());
		assertTrue(grid.isItemChecked(1));
		typed.onQueryTextChange("E");
		// Advancing the main looper by 300 ms lets the typed "E" reach the suggestions adapter
		// before its cursor is read; column 1 of the cursor holds the label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Cursor suggestions = search.getSuggestionsAdapter().getCursor();
		assertTrue(suggestions.moveToFirst());
		assertEquals("eBay Shop", suggestions.getString(1));

		shadowOf(picker).clickMenuItem(R.id.accept);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// The picker's result is delivered to the screen under the same request, before the screen
		// is saved.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Bundle saved = shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
		assertEquals(list("org.maps", "org.clock"), saved.getStringArrayList(TOUCHTASK + "extra.PACKAGES"));
	}

	@Test
	public void keySuppressSwallowsTheSetKeysUntilDisabled() {
		KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Keys 24 and 4 are suppressed: onKeyEvent returns true for volume up, swallowing it, and
		// false for volume down, which is not in the list.
		Host.send(Host.fire(KeySuppressAction.createBundle(null, 0, list("24", "4")), 1000));
		assertTrue(service.onKeyEvent(volumeUp));
		assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// a new screen saves "Disable" with no key checked
		FireKeySuppress screen = Host.edit(FireKeySuppress.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", null,
				Host.ALL_CAPABILITIES).get();
		((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		// Firing the saved Disable bundle stops the suppression, so volume up passes through
		// again.
		Host.send(Host.fire(shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE), 1000));
		assertFalse(service.onKeyEvent(volumeUp));
	}

	@Test
	public void gestureModeIsTurnedOnOffAndToggled() {
		int mode = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
		// Operation 0 turns gesture mode on, 1 turns it off, and 2 toggles it on and then off.
		// Each step of setting 3 is checked through FLAG_REQUEST_TOUCH_EXPLORATION_MODE in the
		// shared info's flags.
		for (int[] step : new int[][]{{0, mode}, {1, 0}, {2, mode}, {2, 0}}) {
			Host.send(Host.fire(ChangeSettingCommand.newSettingBundle(null, step[0], 3), 1000));
			assertEquals("action " + step[0], step[1], info.flags & mode);
		}
	}
}
