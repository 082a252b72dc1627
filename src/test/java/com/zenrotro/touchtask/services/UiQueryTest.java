package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.CustomVariable;
import com.zenrotro.touchtask.core.filters.TextFilters;
import com.zenrotro.touchtask.ui.FireUiQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The UI query reads the windows' views for the host. */
@RunWith(RobolectricTestRunner.class)
public class UiQueryTest {
	private static final String EXTRA = "com.zenrotro.touchtask.extra.";
	private ServiceController<ExecutorService> controller;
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
	public void connect() {
		controller = Robolectric.buildService(ExecutorService.class).create();
		controller.get().onServiceConnected();
		mailRoot = node(null, "com.mail", null, null, true, false, new Rect(0, 0, 1080, 1920));
		node(mailRoot, "com.mail", "com.mail:id/subject", "Hello", true, false, new Rect(0, 100, 1080, 200));
		node(mailRoot, "com.mail", null, "Send", true, true, new Rect(800, 1700, 1000, 1800));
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
	private static Bundle edit(boolean clickable, String text, String variables) {
		return save(Host.edit(FireUiQuery.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING",
				null, Host.ALL_CAPABILITIES).get(), clickable, text, variables);
	}

	private static Bundle save(FireUiQuery screen, boolean clickable, String text, String variables) {
		((Switch) screen.findViewById(R.id.onlyVisible)).setChecked(true);
		((Switch) screen.findViewById(R.id.onlyClickable)).setChecked(clickable);
		((EditText) screen.findViewById(R.id.editCustomTexts)).setText(text);
		((EditText) screen.findViewById(R.id.editTextVariables)).setText(variables);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		return shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
	}

	/** Sends the service what FireReceiver sends for an ordered FIRE_SETTING of a UI query. */
	private static void fire(Bundle bundle, ArrayList<CustomVariable> variables, int timeout) {
		Intent request = new Intent("com.zenrotro.touchtask.action.PERFORM_UI_QUERY")
				.putExtra(EXTRA + "FEEDBACK", Host.fire(bundle, timeout))
				.putExtra(EXTRA + "CLICKABLE", bundle.getBoolean(EXTRA + "CLICKABLE"))
				.putExtra(EXTRA + "VISIBLE", bundle.getBoolean(EXTRA + "VISIBLE"))
				.putParcelableArrayListExtra(EXTRA + "USER_VARIABLES", variables);
		String text = bundle.getString(EXTRA + "TEXT");
		if (!text.isEmpty()) {
			request.putExtra(EXTRA + "QUERY_FILTER", TextFilters.fromText(text, bundle.getBoolean(EXTRA + "REGEX")));
			request.putExtra(EXTRA + "QUERY_TIMEOUT", timeout);
		}
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(request);
		Host.idle();
	}

	private static List<String> array(Bundle variables, String name) {
		return variables.getStringArrayList(name);
	}

	@Test
	public void hostGetsTheVisibleViewsOfAllWindowsAndTheCustomVariables() {
		Bundle bundle = edit(false, "", "com.mail:id/subject@subject Send@sendlabel");
		fire(bundle, new ArrayList<>(Arrays.asList(new CustomVariable("%subject", "com.mail:id/subject"),
				new CustomVariable("%sendlabel", "Send"))), 30000);
		Intent done = Host.completion();
		assertEquals(-1, Host.resultCode(done));
		Bundle vars = done.getBundleExtra(Host.VARIABLES);
		assertEquals(Arrays.asList("com.mail:id/subject", "", "com.android.systemui:id/clock"), array(vars, "%ttids"));
		assertEquals(Arrays.asList("Hello", "Send", "12:30"), array(vars, "%tttexts"));
		assertEquals(Arrays.asList("com.mail", "com.mail", "com.android.systemui"), array(vars, "%ttapps"));
		assertEquals(Arrays.asList("540 150", "900 1750", "100 30"), array(vars, "%ttpos"));
		assertEquals(Arrays.asList("Mail", "Mail", "Status bar"), array(vars, "%ttwin"));
		assertEquals(Arrays.asList("application", "application", "system"), array(vars, "%ttwintypes"));
		assertEquals("Hello", vars.getString("%subject"));
		assertEquals("Send", vars.getString("%sendlabel"));

		shadowOf(Host.app()).clearBroadcastIntents();
		fire(edit(true, "", ""), null, 30000);
		assertEquals(Arrays.asList("Send"), array(Host.completion().getBundleExtra(Host.VARIABLES), "%tttexts"));
	}

	@Test
	public void pickedViewBecomesACustomVariable() throws Exception {
		ActivityController<FireUiQuery> screen = Host.edit(FireUiQuery.class,
				"com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, Host.ALL_CAPABILITIES);
		screen.get().findViewById(R.id.imageButtonVariables).performClick();
		Host.idle();
		Notification notification = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(4);
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(controller.get()).getGlobalActionsPerformed());

		// the user taps the notification, then drags a finger over the subject in the mail app
		notification.contentIntent.send();
		Host.idle();
		screen.pause().stop();
		AccessibilityEvent hover = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		shadowOf(hover).setSourceNode(mailRoot.getChild(0));
		controller.get().onAccessibilityEvent(hover);
		Host.idle();

		screen.restart().start().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("com.mail:id/subject", dialog.getListView().getAdapter().getItem(1).toString());
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		EditText variables = screen.get().findViewById(R.id.editTextVariables);
		assertEquals("com.mail:id/subject@user1", variables.getText().toString());

		shadowOf(Host.app()).clearBroadcastIntents();
		fire(save(screen.get(), false, "", variables.getText().toString()),
				new ArrayList<>(Arrays.asList(new CustomVariable("%user1", "com.mail:id/subject"))), 30000);
		assertEquals("Hello", Host.completion().getBundleExtra(Host.VARIABLES).getString("%user1"));
	}

	@Test
	public void queryWaitsForItsTextUntilTheTimeout() {
		fire(edit(false, "Sent", ""), null, 1000);
		assertTrue(Host.completions().isEmpty());
		node(mailRoot, "com.mail", null, "Sent", true, false, new Rect());
		controller.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
		assertEquals(-1, Host.resultCode(Host.completion()));

		shadowOf(Host.app()).clearBroadcastIntents();
		fire(edit(false, "Never", ""), null, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, Host.resultCode(Host.completion()));
	}
}
