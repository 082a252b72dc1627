/*
 * Checks overlays drawn over other apps by the accessibility ExecutorService, driven only through
 * plugin bundles fired via Host and observed through Robolectric's window manager. Each test
 * starts a fresh service, marks it connected so fired bundles reach it, and destroys it
 * afterwards. Screen and keyguard broadcasts test which windows stay while locked, and switching
 * off the overlay permission tests the notification. Touches on a window become REQUEST_QUERY
 * broadcasts, whose pass-through data the host then hands back to the QueryOverlay condition.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.QueryOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.commands.OverlayAction;

/** Overlays over other apps: created, kept across screen and keyguard changes, deleted, and their events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text overlays measure their text
public class OverlayTest {
	/**
	 * A resource URI in the app's own package, so the image overlay needs no file on disk.
	 */
	private static final String ICON = "android.resource://com.zenrotro.touchtask/drawable/ic_launcher";
	private ServiceController<ExecutorService> service;
	/**
	 * Shadow whose locked state the keyguard test flips before sending screen broadcasts.
	 */
	private ShadowKeyguardManager keyguard;

	@Before
	public void connect() {
		// Read permission for image sources and the overlay permission are set before the service
		// starts; one test turns overlays off again.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		keyguard = shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE));
		service = Robolectric.buildService(ExecutorService.class).create();
		// create() only runs onCreate, so onServiceConnected is called here before any bundle is
		// fired.
		service.get().onServiceConnected();
	}

	@After
	public void disconnect() {
		// Destroys the service built in connect; each test builds its own.
		service.destroy();
	}

	/** Fires a saved bundle as the host does: FireReceiver hands it to the accessibility service's overlays. */
	private static void fire(Bundle bundle) {
		// Uses a timeout hint of 0 and ignores the answer code; tests judge only by the windows
		// that appear.
		Host.send(Host.fire(bundle, 0));
	}

	/** The windows over other apps, as Robolectric's WindowManager holds them. */
	private static List<View> windows() {
		WindowManager windowManager = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
		// The shadow's list of views added through WindowManager, in the order they were added,
		// which the tests index by position.
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}

	private static void broadcast(String action) {
		Host.app().sendBroadcast(new Intent(action));
		// Idles after sending so the receivers have run before the next check.
		Host.idle();
	}

	@Test
	public void textAndImageOverlaysShowOverOtherAppsAndFollowTheKeyguard() {
		// The arguments give name, position 10 20, size 300 100, text, a flag and two colours; the
		// second colour is the background checked below.
		fire(OverlayAction.createOverlayBundle("text", "10 20", "300 100", "Hi", false, "#ff00ff00", "#ff112233"));
		fire(OverlayAction.createOverlayBundle("image", "0 500", "", ICON, true, "", ""));
		List<View> shown = windows();
		assertEquals(2, shown.size());
		ImageView text = (ImageView) shown.get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) text.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
		assertEquals(new Point(10, 20), new Point(params.x, params.y));
		assertEquals(new Point(300, 100), new Point(params.width, params.height));
		// Drawn as text: a bitmap of the window's size on the background colour.
		BitmapDrawable drawn = (BitmapDrawable) text.getDrawable();
		// For the 300-wide window the text bitmap is 301 pixels wide, and its corner holds the
		// background colour 0xff112233.
		assertEquals(301, drawn.getBitmap().getWidth());
		assertEquals(0xff112233, drawn.getBitmap().getPixel(0, 0));
		assertNotNull(((ImageView) shown.get(1)).getDrawable());

		// While locked, a screen off and on leaves only the image overlay, created with true as
		// its flag; the text overlay, created with false, returns only after ACTION_USER_PRESENT.
		keyguard.setKeyguardLocked(true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(List.of(shown.get(1)), windows());
		keyguard.setKeyguardLocked(false);
		broadcast(Intent.ACTION_USER_PRESENT);
		assertEquals(2, windows().size());
	}

	@Test
	public void withoutTheOverlayPermissionTheUserIsAskedAndNothingShows() {
		// Turned off after connect, so the service starts with the permission but finds it missing
		// when the bundle arrives.
		ShadowSettings.setCanDrawOverlays(false);
		fire(OverlayAction.createOverlayBundle("text", "", "", "Hi", false, "", ""));
		assertTrue(windows().isEmpty());
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts the request as notification id 6, titled with the permission_error
		// string.
		assertEquals(Host.app().getString(R.string.permission_error),
				shadowOf(shadowOf(notifications).getNotification(6)).getContentTitle());
	}

	@Test
	public void deleteByNameThenDeleteAll() {
		// Three overlays with only a background colour, removed first one by name and then all
		// together.
		for (String name : new String[]{"a", "b", "c"})
			fire(OverlayAction.createOverlayBundle(name, "", "", "", false, "", "#ff0000ff"));
		assertEquals(3, windows().size());
		// Removes b only, leaving a and c.
		fire(OverlayAction.createNamedOverlayBundle("b"));
		assertEquals(2, windows().size());
		fire(OverlayAction.createDeleteAllBundle());
		assertTrue(windows().isEmpty());
	}

	private static void touch(View view, int action, long downTime, long delay, int x, int y) {
		// Event time is downTime plus delay, so events sharing a downTime form one gesture in
		// time; metaState is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + delay, action, x, y, 0));
	}

	private static void wait(int ms) {
		// Advances the main looper's clock and runs callbacks that became due, so timed gestures
		// can complete.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The pass-through data of the REQUEST_QUERY broadcasts the overlays sent for QueryOverlay. */
	private static List<Bundle> requests() {
		List<Bundle> data = new ArrayList<>();
		// Keeps only broadcasts aimed at QueryOverlay, in the order sent, so list positions follow
		// the order of the touch events.
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
			if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())
					&& QueryOverlay.class.getName().equals(sent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY")))
				data.add(sent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA"));
		return data;
	}

	/** The condition QueryOverlay saves for an overlay name (empty: any) and the events at these list positions. */
	private static Bundle condition(String name, int... events) {
		// Opens the condition screen with all host capabilities, checks each given list position,
		// types the name and saves, returning the bundle the host would keep.
		QueryOverlay screen = Host.edit(QueryOverlay.class, "com.twofortyfouram.locale.intent.action.EDIT_CONDITION",
				null, Host.ALL_CAPABILITIES).get();
		for (int event : events) ((ListView) screen.findViewById(R.id.listview)).setItemChecked(event, true);
		((EditText) screen.findViewById(R.id.editTextName)).setText(name);
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		return shadowOf(screen).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
	}

	@Test
	public void tapDoubleTapLongTapMoveAndFlingSatisfyTheOverlayCondition() {
		fire(OverlayAction.createOverlayBundle("ov", "", "", "", false, "", "#ff0000ff"));
		View overlay = windows().get(0);
		// Each gesture starts from the current uptime, so its events come after those of the
		// previous gesture.
		long t = SystemClock.uptimeMillis();
		touch(overlay, MotionEvent.ACTION_DOWN, t, 0, 50, 60);   // tap
		touch(overlay, MotionEvent.ACTION_UP, t, 50, 50, 60);
		// The pauses between gestures keep one gesture from being read as part of the next.
		wait(500);
		t = SystemClock.uptimeMillis();
		touch(overlay, MotionEvent.ACTION_DOWN, t, 0, 50, 60);   // double tap
		touch(overlay, MotionEvent.ACTION_UP, t, 50, 50, 60);
		// The second tap starts 100 ms after the first, and the expected events below show it read
		// as a double tap.
		touch(overlay, MotionEvent.ACTION_DOWN, t + 100, 0, 50, 60);
		touch(overlay, MotionEvent.ACTION_UP, t + 100, 50, 50, 60);
		wait(500);
		t = SystemClock.uptimeMillis();
		touch(overlay, MotionEvent.ACTION_DOWN, t, 0, 50, 60);   // long tap
		// The finger stays down for 1000 ms of looper time before lifting, which yields the long
		// tap.
		wait(1000);
		touch(overlay, MotionEvent.ACTION_UP, t, 1000, 50, 60);
		t = SystemClock.uptimeMillis();
		touch(overlay, MotionEvent.ACTION_DOWN, t, 0, 50, 60);   // move and fling
		// Moves 100 then 200 pixels in 10 ms steps before lifting, which ends in a fling.
		touch(overlay, MotionEvent.ACTION_MOVE, t, 10, 150, 70);
		touch(overlay, MotionEvent.ACTION_MOVE, t, 20, 350, 80);
		touch(overlay, MotionEvent.ACTION_UP, t, 30, 400, 80);
		wait(500);

		// The host queries the condition with each event's pass-through data.
		Bundle anyOverlay = condition("", 0, 1, 2, 3, 4, 5);
		StringBuilder events = new StringBuilder();
		for (Bundle event : requests()) {
			Host.Answer answer = Host.send(Host.query(anyOverlay, event));
			// A condition accepting all six list positions answers 16 to every request, and the
			// variables name the overlay and the event.
			assertEquals(16, answer.code);
			Bundle variables = answer.extras.getBundle(Host.VARIABLES);
			assertEquals("ov", variables.getString("%ttname"));
			events.append(variables.getString("%ttevent"));
			// Only some events carry %ttxpos and %ttypos; the taps and the fling add just their
			// event name.
			if (variables.containsKey("%ttxpos"))
				events.append(' ').append(variables.getString("%ttxpos")).append(' ').append(variables.getString("%ttypos"));
			events.append(", ");
		}
		assertEquals("touch down 50 60, single tap, touch down 50 60, double tap, touch down 50 60, touch down 50 60, "
				+ "long tap, touch down 50 60, move 150 70, move 350 80, fling, ", events.toString());

		// A named condition needs that name, and any condition one of its events.
		Bundle move = requests().get(8);
		// Position 3 accepts this move, so the condition named ov answers 16, while the name
		// other, or positions 0 and 4 alone, answer 17.
		assertEquals(16, Host.send(Host.query(condition("ov", 3), move)).code);
		assertEquals(17, Host.send(Host.query(condition("other", 3), move)).code);
		assertEquals(17, Host.send(Host.query(condition("", 0, 4), move)).code);
	}
}
