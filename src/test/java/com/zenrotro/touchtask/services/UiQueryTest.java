/*
 * Checks the UI query against two fake windows: an application window, "Mail", with a subject, a
 * send button and a hidden draft, and a system status bar with a clock. connect builds these node
 * trees on the connected accessibility service before each test, and disconnect destroys it
 * afterwards. Each test saves a bundle through the FireUiQuery edit screen, fires it as the host
 * does, and reads the completion's variables: lists with one entry per view, custom variables
 * named by id or text, filtering by visible and clickable, picking a view by touch exploration,
 * and waiting for text until the timeout.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.FireUiQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The UI query reads the windows' views for the host. */
@RunWith(RobolectricTestRunner.class)
public class UiQueryTest {
	/**
	 * The info is handed to the connected service, and tests read its flags to see whether the
	 * service asked for touch exploration.
	 */
	private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	private ServiceController<ExecutorService> controller;
	/**
	 * Kept so that tests can add nodes to the mail window after setup, such as a greeting or a
	 * "Sent" label.
	 */
	private AccessibilityNodeInfo mailRoot;

	private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String app, String id, String text,
			boolean visible, boolean clickable, Rect bounds) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setPackageName(app);
		node.setViewIdResourceName(id);
		node.setText(text);
		node.setVisibleToUser(visible);
		node.setClickable(clickable);
		node.setBoundsInScreen(bounds);
		// A root node is created with a null parent; any other node is linked as the last child of
		// its parent.
		if (parent != null) shadowOf(parent).addChild(node);
		return node;
	}

	private static AccessibilityWindowInfo window(int type, String title, AccessibilityNodeInfo root) {
		AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
		shadowOf(window).setType(type);
		shadowOf(window).setTitle(title);
		shadowOf(window).setRoot(root);
		return window;
	}

	@Before
	public void connect() throws Exception {
		controller = Host.connect(info);
		// The mail root is visible, has no id or text, and covers a 1080 by 1920 screen.
		mailRoot = node(null, "com.mail", null, null, true, false, new Rect(0, 0, 1080, 1920));
		node(mailRoot, "com.mail", "com.mail:id/subject", "Hello", true, false, new Rect(0, 100, 1080, 200));
		node(mailRoot, "com.mail", null, "Send", true, true, new Rect(800, 1700, 1000, 1800));
		// The draft is hidden and has empty bounds, so only a query without the visible filter
		// reports it.
		node(mailRoot, "com.mail", "com.mail:id/draft", "Draft", false, false, new Rect(0, 0, 0, 0));
		AccessibilityNodeInfo bar = node(null, "com.android.systemui", "com.android.systemui:id/clock", "12:30",
				true, false, new Rect(0, 0, 200, 60));
		shadowOf(controller.get()).setWindows(Arrays.asList(window(AccessibilityWindowInfo.TYPE_APPLICATION, "Mail", mailRoot),
				window(AccessibilityWindowInfo.TYPE_SYSTEM, "Status bar", bar)));
	}

	@After
	public void disconnect() {
		controller.destroy();
	}

	/** The bundle the edit screen saves. */
	private static Bundle edit(boolean visible, boolean clickable, String text, String variables) {
		return save(Host.edit(FireUiQuery.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING",
				null, Host.ALL_CAPABILITIES).get(), visible, clickable, text, variables);
	}

	private static Bundle save(FireUiQuery screen, boolean visible, boolean clickable, String text, String variables) {
		((Switch) screen.findViewById(R.id.onlyVisible)).setChecked(visible);
		((Switch) screen.findViewById(R.id.onlyClickable)).setChecked(clickable);
		((EditText) screen.findViewById(R.id.editCustomTexts)).setText(text);
		((EditText) screen.findViewById(R.id.editTextVariables)).setText(variables);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		return shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
	}

	/** Fires the saved bundle as the host does and checks that FireReceiver leaves the result pending. */
	private static void fire(Bundle bundle, int timeout) {
		assertEquals(3, Host.send(Host.fire(bundle, timeout)).code);
		Host.idle();
	}

	private static List<String> array(Bundle variables, String name) {
		return variables.getStringArrayList(name);
	}

	@Test
	public void hostGetsTheVisibleViewsOfAllWindowsAndTheCustomVariables() {
		// Entries are separated by spaces and each one is "id or text@name": the subject is named
		// by its id, the button by its text.
		Bundle bundle = edit(true, false, "", "com.mail:id/subject@subject Send@sendlabel");
		fire(bundle, 30000);
		Intent done = Host.completion();
		assertEquals(-1, Host.resultCode(done));
		Bundle vars = done.getBundleExtra(Host.VARIABLES);
		// The send button has no id, so its entry is empty and keeps the lists lined up with the
		// texts; the hidden draft is missing.
		assertEquals(Arrays.asList("com.mail:id/subject", "", "com.android.systemui:id/clock"), array(vars, "%ttids"));
		assertEquals(Arrays.asList("Hello", "Send", "12:30"), array(vars, "%tttexts"));
		assertEquals(Arrays.asList("com.mail", "com.mail", "com.android.systemui"), array(vars, "%ttapps"));
		// Each position is the centre of the bounds: (0,100)-(1080,200) gives "540 150",
		// (800,1700)-(1000,1800) gives "900 1750", and (0,0)-(200,60) gives "100 30".
		assertEquals(Arrays.asList("540 150", "900 1750", "100 30"), array(vars, "%ttpos"));
		assertEquals(Arrays.asList("Mail", "Mail", "Status bar"), array(vars, "%ttwin"));
		assertEquals(Arrays.asList("application", "application", "system"), array(vars, "%ttwintypes"));
		assertEquals("Hello", vars.getString("%subject"));
		assertEquals("Send", vars.getString("%sendlabel"));

		// With no filter the hidden draft appears; with visible and clickable only the send button
		// is left.
		for (Object[] limits : new Object[][]{{false, false, "[Hello, Send, Draft, 12:30]"}, {true, true, "[Send]"}}) {
			shadowOf(Host.app()).clearBroadcastIntents();
			fire(edit((Boolean) limits[0], (Boolean) limits[1], "", ""), 30000);
			assertEquals(limits[2], array(Host.completion().getBundleExtra(Host.VARIABLES), "%tttexts").toString());
		}
	}

	@Test
	public void pickedViewBecomesACustomVariable() throws Exception {
		ActivityController<FireUiQuery> screen = Host.edit(FireUiQuery.class,
				"com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, Host.ALL_CAPABILITIES);
		// Tapping the picker posts notification 4 and sends the user home so that they can reach
		// the other app.
		screen.get().findViewById(R.id.imageButtonVariables).performClick();
		Host.idle();
		Notification notification = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(4);
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(controller.get()).getGlobalActionsPerformed());

		// the user taps the notification, then drags a finger over the subject in the mail app
		notification.contentIntent.send();
		Host.idle();
		int exploring = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
		assertEquals(exploring, info.flags & exploring);
		screen.pause().stop();
		AccessibilityEvent hover = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		// The hovered view sits under the mail root with text "Hello all" and id
		// com.mail:id/greeting.
		shadowOf(hover).setSourceNode(node(mailRoot, "com.mail", "com.mail:id/greeting", "Hello all", true, false, new Rect()));
		controller.get().onAccessibilityEvent(hover);
		// Deleting the notification ends exploration and clears the flag again.
		notification.deleteIntent.send();   // the user swipes the notification away
		Host.idle();
		assertEquals(0, info.flags & exploring);

		screen.restart().start().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists the picked view's text first and its id second.
		assertEquals("com.mail:id/greeting", dialog.getListView().getAdapter().getItem(1).toString());
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		EditText variables = screen.get().findViewById(R.id.editTextVariables);
		// The space in the text becomes %20, because entries are separated by spaces, and the
		// names user1 and user2 follow the order in which items were picked.
		assertEquals("Hello%20all@user1 com.mail:id/greeting@user2", variables.getText().toString());

		shadowOf(Host.app()).clearBroadcastIntents();
		fire(save(screen.get(), true, false, "", variables.getText().toString()), 30000);
		Bundle found = Host.completion().getBundleExtra(Host.VARIABLES);
		assertEquals("Hello all", found.getString("%user1"));
		assertEquals("Hello all", found.getString("%user2"));
	}

	@Test
	public void queryWaitsForItsTextUntilTheTimeout() {
		// The custom text "Sent" is not on screen yet, so the query must wait rather than answer.
		fire(edit(true, false, "Sent", ""), 1000);
		assertTrue(Host.completions().isEmpty());
		node(mailRoot, "com.mail", null, "Sent", true, false, new Rect());
		// A content-change event makes the query look again and find the new node before the 1000
		// ms timeout.
		controller.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
		assertEquals(-1, Host.resultCode(Host.completion()));

		shadowOf(Host.app()).clearBroadcastIntents();
		fire(edit(true, false, "Never", ""), 1000);
		// "Never" never appears, so once the 1000 ms have passed the query fails with code 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, Host.resultCode(Host.completion()));
	}
}
