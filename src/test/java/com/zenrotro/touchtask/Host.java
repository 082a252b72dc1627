package com.zenrotro.touchtask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.os.RemoteException;

import com.zenrotro.touchtask.services.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Proxy;

import java.util.Arrays;
import java.util.List;

/** Plays the automation host in tests: opens edit screens, fires settings, queries conditions. */
public final class Host {
	public static final String COMPLETED = "host.test.COMPLETED";
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
	/** Every capability the plug-in asks about: returned variables, replacement, relevant variables, sync, pass-through. */
	public static final int ALL_CAPABILITIES = 4 | 8 | 16 | 32 | 64;

	/** Result of an ordered broadcast as the host reads it. */
	public static final class Answer {
		public int code;
		public Bundle extras;
	}

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens an edit screen as the host does: for a result, with the saved bundle and the host's extras. */
	public static <T extends Activity> ActivityController<T> edit(Class<T> screen, String action, Bundle saved,
			int capabilities, String... relevantVariables) {
		Intent intent = new Intent(action).setClass(app(), screen)
				.putExtra(CAPABILITIES, capabilities)
				.putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", relevantVariables);
		if (saved != null) intent.putExtra(EXTRA_BUNDLE, saved);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A FIRE_SETTING intent with a completion intent and a timeout hint. */
	public static Intent fire(Bundle bundle, int timeoutMs) {
		Bundle hints = new Bundle();
		hints.putInt("net.dinglisch.android.tasker.hints.TIMEOUT", timeoutMs);
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.setPackage(app().getPackageName())
				.putExtra(EXTRA_BUNDLE, bundle)
				.putExtra(CAPABILITIES, ALL_CAPABILITIES)
				.putExtra("net.dinglisch.android.tasker.extras.HINTS", hints)
				.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
						new Intent(COMPLETED).toUri(Intent.URI_INTENT_SCHEME));
	}

	/** A QUERY_CONDITION intent carrying the event data that a REQUEST_QUERY passed through. */
	public static Intent query(Bundle config, Bundle eventData) {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
				.setPackage(app().getPackageName())
				.putExtra(EXTRA_BUNDLE, config)
				.putExtra(CAPABILITIES, ALL_CAPABILITIES);
		if (eventData != null) intent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", eventData);
		return intent;
	}

	/** Sends an ordered broadcast as the host does and returns the final result code and extras. */
	public static Answer send(Intent intent) {
		final Answer answer = new Answer();
		app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				answer.code = getResultCode();
				answer.extras = getResultExtras(false);
			}
		}, null, 0, null, null);
		idle();
		return answer;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The completion broadcasts that reached the host, oldest first. */
	public static List<Intent> completions() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		sent.removeIf(i -> !COMPLETED.equals(i.getAction()));
		return sent;
	}

	/** The result code of the only completion broadcast; fails if there were none or several. */
	public static Intent completion() {
		List<Intent> sent = completions();
		if (sent.size() != 1) throw new AssertionError("completions: " + sent.size());
		return sent.get(0);
	}

	public static int resultCode(Intent completion) {
		return completion.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0);
	}

	/** The system's permission request that the activity made, next of those it started for a result. */
	public static IntentForResult permissionRequest(Activity activity) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()))
			throw new AssertionError("no permission request");
		return request;
	}

	/** Plays the user answering the system's permission request, with one result for all it asked. */
	public static void answer(Activity activity, IntentForResult request, int result) {
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
	}

	/** Plays the system: binds the accessibility service and connects it, keeping the service info it sets. */
	public static ServiceController<ExecutorService> connect(AccessibilityServiceInfo info) throws RemoteException {
		ServiceController<ExecutorService> controller = Robolectric.buildService(ExecutorService.class).create();
		IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
				Host.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
					if (method.getName().equals("getServiceInfo")) return info;
					if (method.getName().equals("setServiceInfo")) info.flags = ((AccessibilityServiceInfo) args[0]).flags;
					Class<?> type = method.getReturnType();
					return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
							: type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
				});
		IAccessibilityServiceClient.Stub.asInterface(controller.get().onBind(new Intent())).init(connection, 1, null);
		idle();
		return controller;
	}
}
