/*
 * Drives screen capture and recording under Robolectric the way a host and the user would: a
 * plugin bundle is fired, the service intent it starts is run on a ScreenCaptureService
 * controller, the consent screen is answered with a fake projection grant, and then a rendered
 * frame or a recorder event is pushed through. The helpers must run in order (fire, request,
 * consent, then frame or a recorder event, then result), because each one reads what the previous
 * one left behind: the next started service or activity, the running controller, the reader and
 * recorder fields. The service controller and startId are shared between calls, so a later request
 * in the same test reaches the same service until that service stops itself. setUp grants storage
 * and overlay rights, a temporary storage root and one back camera with 720p and 1080p recording
 * profiles.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import app.commands.ScreenCaptureCommand;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.StorageTree;
import com.zenrotro.touchtask.ui.FireScreenCapture;
import com.zenrotro.touchtask.ui.ScreenCaptureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The host edits and fires screen captures; the user consents; Android hands the projection's
 * frames over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureTest {
	/**
	 * Joined with a key name such as "TYPE", this gives the bundle key that the edit test compares
	 * between the saved and the returned bundle.
	 */
	static final String EXTRA = "com.zenrotro.touchtask.extra.";
	/**
	 * frame paints the whole screen in this colour, so any pixel left of the middle, or in row
	 * padding, reads back as red.
	 */
	static final int RED = Color.RED;
	static final int BLUE = Color.BLUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The single test application; permissions, notifications, started intents and broadcasts are
	 * all read from its shadow.
	 */
	Application app;
	/**
	 * Replaced by request only when no service exists yet or the last one stopped itself, so the
	 * helpers always reach the live instance.
	 */
	ServiceController<ScreenCaptureService> service;
	/**
	 * Counts start commands on the current service instance from 1 and goes back to 0 whenever a
	 * new instance is built.
	 */
	int startId;
	/**
	 * Granted as the storage tree, so saved files are looked for under it; one test blocks the
	 * TouchTask folder inside it.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android keeps the callback-before-capture rule (MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK)
		// off for apps that target SDK 29, as this one does.
		AppCompatCallbacks.install(new long[]{269849258L}, new long[0]);
		// Every capture and recording saves to storage, so each test starts with write access; the
		// permission test takes it away again.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		root = folder.newFolder();
		StorageTree.grant(app, root, "defroot");
		// Camera 0 faces back, which gives the camcorder profiles below a camera to belong to.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Each profile's video bit rate is quality * 1000000, so the video test can tell which
		// quality the recorder used from its bit rate alone.
		for (int quality : new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P})
			ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
					30, quality, 2, 2, quality * 1000000, 30, 1920, 1080, 3, 96000, 48000, 1));
	}

	@Test
	public void editScreenKeepsVideoSettings() {
		// A recording of "10" with audio at 1080p; only record bundles are expected to show the
		// video layout and its audio switch.
		Bundle saved = ScreenCaptureCommand.newRecordBundle(app, "10", true, CamcorderProfile.QUALITY_1080P);
		FireScreenCapture screen = Host.edit(FireScreenCapture.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING",
				saved, Host.ALL_CAPABILITIES).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.videoLayout).getVisibility());
		assertTrue(((Switch) screen.findViewById(R.id.checkBoxAudio)).isChecked());

		// Saving reads the settings back from the widgets, so keys that match the saved bundle
		// show that the screen loaded every one of them.
		shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Intent result = shadowOf(screen).getResultIntent();
		Bundle bundle = result.getBundleExtra(Host.EXTRA_BUNDLE);
		for (String key : new String[]{"TYPE", "DURATION", "AUDIO", "RESOLUTION"})
			assertEquals(key, saved.get(EXTRA + key), bundle.get(EXTRA + key));
		assertEquals(CamcorderProfile.QUALITY_1080P, bundle.getInt(EXTRA + "RESOLUTION"));
		assertEquals(15000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
	}

	@Test
	public void screenshotIsCroppedSavedAndQueried() throws Exception {
		// A 20 by 10 all-red PNG, the same size and colour as the crop taken below, for the
		// comparison to find equal.
		File same = folder.newFile("same.png");
		try (FileOutputStream out = new FileOutputStream(same)) {
			Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
			red.eraseColor(RED);
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The crop is 20 wide and 10 high and starts at (4, 6), inside the red left half of the
		// screen. The pixel asked for is "3 2", and the last argument asks for a comparison with
		// same.png.
		request(fire(ScreenCaptureCommand.newCaptureBundle(app, "4 6 20 10", "3 2", same.getPath(), true)));
		consent();
		frame();

		// Code -1 marks a successful answer throughout these tests, and 2 a failed one.
		Bundle vars = result(-1);
		File saved = StorageTree.file(Uri.parse(vars.getString("%ttpath")));
		assertEquals("TouchTask", saved.getParentFile().getName());
		assertTrue(saved.getName().matches("screenshot_[-0-9]+\\.jpg"));
		Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
		// The saved image has the crop's 20 by 10 size, not the screen's size.
		assertEquals(20, jpeg.getWidth());
		assertEquals(10, jpeg.getHeight());
		assertEquals("ffff0000", vars.getString("%ttpixelcolor"));
		assertEquals("Red", vars.getString("%ttpixelcolname"));
		assertEquals("fff80000", vars.getString("%ttvibrant"));
		assertEquals("Red", vars.getString("%ttvibrantname"));
		assertEquals("ffff0000", vars.getString("%ttprimary"));
		// Crop and reference image are both plain red at 20 by 10, so the comparison reports a
		// match.
		assertEquals("true", vars.getString("%ttcmpresult"));
		// Once it has answered, the service stops itself, so the next request builds a new
		// instance.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void pixelColourOfAFrameWithPaddedRows() throws Exception {
		// With a 320 pixel wide screen, for example, the pixel asked for is at x 163, three pixels
		// into the blue half, on row 5.
		int width = app.getResources().getDisplayMetrics().widthPixels;
		request(fire(ScreenCaptureCommand.newCaptureBundle(app, null, (width / 2 + 3) + " 5", null, false)));
		consent();
		// With 8 pixels of padding, each row of the frame ends in 8 red pixels past the screen's
		// width, so blue only comes back if the pixel is found within rows of that longer length.
		frame(8);
		assertEquals("ff0000ff", result(-1).getString("%ttpixelcolor"));
	}

	@Test
	public void screenshotFailures() throws Exception {
		int width = app.getResources().getDisplayMetrics().widthPixels;
		// The crop starts 5 pixels before the right edge but is 10 wide, so it runs 5 pixels past
		// the screen and must fail with the crop error.
		request(fire(ScreenCaptureCommand.newCaptureBundle(app, (width - 5) + " 0 10 10", null, null, false)));
		consent();
		frame();
		assertEquals(app.getString(R.string.crop_parameters_error), result(2).getString("%errmsg"));

		// The first service stopped itself after failing, so this request builds a fresh instance;
		// the reference path does not exist.
		request(fire(ScreenCaptureCommand.newCaptureBundle(app, null, null, "/no/such.png", false)));
		consent();
		frame();
		assertEquals(app.getString(R.string.file_not_accessible), result(2).getString("%errmsg"));
	}

	@Test
	public void videoForDurationWithAudioAtResolutionEndsWithItsFile() throws Exception {
		// The bundle asks for audio, so the test grants the microphone permission and reports a
		// microphone on the device.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);

		request(fire(ScreenCaptureCommand.newRecordBundle(app, "10", true, CamcorderProfile.QUALITY_1080P)));
		consent();
		// The service's recorder is read by reflection so that its shadow can show the settings
		// the service applied.
		MediaRecorder recorder = field(service.get(), "recorder");
		ShadowMediaRecorder recording = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		// The "10" in the bundle becomes a limit of 10000 ms.
		assertEquals(10000, recording.getMaxDuration());
		assertEquals(MediaRecorder.AudioSource.MIC, recording.getAudioSource());
		assertEquals(CamcorderProfile.QUALITY_1080P * 1000000, recording.getVideoEncodingBitRate());

		// Acts as the recorder reporting that its limit was reached; the main looper then runs
		// whatever the service posted, including its answer to the host.
		recording.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		shadowOf(Looper.getMainLooper()).idle();
		File video = StorageTree.file(Uri.parse(result(-1).getString("%ttpath")));
		assertTrue(video.getName().matches("video_[-0-9]+\\.mp4"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stopVideoAnswersOk() throws Exception {
		// An empty duration and no audio: a max duration of 0 means no limit for MediaRecorder,
		// and audio source 0 is the default, unset source.
		request(fire(ScreenCaptureCommand.newRecordBundle(app, "", false, CamcorderProfile.QUALITY_720P)));
		consent();
		ShadowMediaRecorder recording = shadowOf((MediaRecorder) field(service.get(), "recorder"));
		assertEquals(0, recording.getMaxDuration());
		assertEquals(0, recording.getAudioSource());

		// The recording service is still running, so the stop request reaches the same instance
		// with start id 2.
		request(fire(ScreenCaptureCommand.newStopBundle(app)));
		shadowOf(Looper.getMainLooper()).idle();
		// The stop answers success but carries no variables.
		assertNull(result(-1));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutAFolderToSaveToVideoFailsAndStops() throws Exception {
		// A file stands where the TouchTask folder goes.
		assertTrue(new File(root, "TouchTask").createNewFile());
		request(fire(ScreenCaptureCommand.newRecordBundle(app, "", false, CamcorderProfile.QUALITY_720P)));
		consent();
		// The failure carries no variables, and the service stops anyway.
		assertNull(result(2));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutStoragePermissionNotifiesAndFails() {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without write access the consent screen is never opened; the user is asked through a
		// notification instead.
		request(fire(ScreenCaptureCommand.newCaptureBundle(app, null, null, null, false)));

		assertNull(result(2));
		assertNull(shadowOf(app).getNextStartedActivity());
		boolean notified = false;
		// Finds any notification whose text is the tap_here string; the order of notifications
		// does not matter.
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			notified |= app.getString(R.string.tap_here).equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(notified);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** The host fires the setting; FireReceiver answers pending and starts the service. */
	Intent fire(Bundle bundle) {
		// The setting is fired with a 30000 ms timeout, and the service intent that the receiver
		// started is returned for request.
		assertEquals(3, Host.send(Host.fire(bundle, 30000)).code);
		return shadowOf(app).getNextStartedService();
	}

	/** Android hands a start request to the running service, or to a new one once the last stopped. */
	void request(Intent intent) {
		// A service that stopped itself cannot take more commands, so a stopped instance is
		// replaced, as Android would start a new one.
		if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
			service = Robolectric.buildService(ScreenCaptureService.class, intent).create();
			startId = 0;
		}
		// Each start gets the next id, as Android gives ids that rise with each start of one
		// instance.
		service.withIntent(intent).startCommand(0, ++startId);
	}

	/** The user accepts the consent screen that ScreenCaptureActivity opens. */
	void consent() {
		// The service opened ScreenCaptureActivity; it is built from that very intent so that it
		// sees the same extras.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenCaptureActivity.class.getName(), chooser.getComponent().getClassName());
		ActivityController<ScreenCaptureActivity> activity = Robolectric.buildActivity(ScreenCaptureActivity.class, chooser).setup();
		// The activity asks for consent with startActivityForResult; answering that request with
		// RESULT_OK and the grant stands in for the user tapping accept.
		ShadowActivity.IntentForResult ask = shadowOf(activity.get()).getNextStartedActivityForResult();
		shadowOf(activity.get()).receiveResult(ask.intent, Activity.RESULT_OK, projectionGrant());
		// With the grant in hand, the activity starts the service again; this start goes to the
		// same running instance.
		request(shadowOf(app).getNextStartedService());
	}

	/** The consent result: the system's projection token, whose stop tells the app it ended. */
	Intent projectionGrant() {
		// The grant is a Binder whose local interface is the proxy below, so the projection built
		// from it calls the proxy directly.
		Binder token = new Binder();
		// Holds the callback the app registers at start, so that a later stop can report the end
		// through it.
		IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
						case "stop": callback[0].onStop(); return null;
						// Virtual display flags come back unchanged.
						case "applyVirtualDisplayFlags": return args[0];
						case "asBinder": return token;
						case "toString": return "projection";
						// Object methods are answered here, so the proxy can be hashed, compared
						// and printed without reaching the default branch.
						case "hashCode": return System.identityHashCode(proxy);
						case "equals": return proxy == args[0];
						// Any other method that returns a boolean answers true, and all others
						// return null.
						default: return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
		// attachInterface makes queryLocalInterface on the token return the proxy, so no real IPC
		// takes place.
		token.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// MediaProjectionManager reads the projection binder from this extra of the consent
		// result.
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		return new Intent().putExtras(extras);
	}

	/**
	 * After the service's start delay, Android composes the screen (red, with a blue right half)
	 * into the projection's surface, and the reader hands the frame to the listener it was given,
	 * through its executor (Robolectric's reader does not do this last step itself). With padding,
	 * each row of the frame runs that many pixels past the screen's width, as on many devices.
	 */
	void frame() throws Exception {
		frame(0);
	}

	void frame(int padding) throws Exception {
		// Advances the main looper by 1500 ms, so that the service's delayed start runs and its
		// reader exists before it is read below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		ImageReader reader = field(service.get(), "imageReader");
		// Without padding the frame goes into the service's own reader; with padding, into a wider
		// RGBA_8888 reader holding one image, which the listener then receives.
		ImageReader frame = padding == 0 ? reader
				: ImageReader.newInstance(reader.getWidth() + padding, reader.getHeight(), PixelFormat.RGBA_8888, 1);
		RenderNode screen = new RenderNode("screen");
		screen.setPosition(0, 0, frame.getWidth(), frame.getHeight());
		RecordingCanvas canvas = screen.beginRecording();
		canvas.drawColor(RED);
		Paint blue = new Paint();
		blue.setColor(BLUE);
		// The blue half is measured on the screen's width, not the frame's, so padding columns
		// stay red.
		canvas.drawRect(reader.getWidth() / 2f, 0, reader.getWidth(), reader.getHeight(), blue);
		screen.endRecording();
		HardwareRenderer renderer = new HardwareRenderer();
		renderer.setSurface(frame.getSurface());
		renderer.setContentRoot(screen);
		// Waiting for present makes sure the image is queued in the reader before the listener
		// tries to acquire it.
		renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
		renderer.destroy();
		// The listener and its executor are the framework's private fields, as set on the
		// service's reader when the service registered it.
		ImageReader.OnImageAvailableListener listener = field(reader, "mListener");
		java.util.concurrent.Executor executor = field(reader, "mListenerExecutor");
		executor.execute(() -> listener.onImageAvailable(frame));
		// The service handles the frame on its worker thread, then posts to the main looper; both
		// are idled in that order so that the answer is sent.
		shadowOf(((android.os.HandlerThread) field(service.get(), "workerThread")).getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The variables of the one completion the host got since the last call, checking its code. */
	Bundle result(int code) {
		// Clearing the broadcasts afterwards means the next call only sees completions sent after
		// this one.
		Intent done = Host.completion();
		shadowOf(app).clearBroadcastIntents();
		assertEquals(code, Host.resultCode(done));
		return done.getBundleExtra(Host.VARIABLES);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
