/*
 * Captures the screen through a MediaProjection, either as one JPEG screenshot or as an MP4
 * recording, saved in a "TouchTask" folder under the "defroot" storage root. A SCREEN_CAPTURE
 * intent stores the request's options and opens ScreenCaptureActivity. A later USER_FEEDBACK
 * intent carrying MEDIA_DATA creates the projection and calls startCapture, which sends frames
 * either to an ImageReader (handled by onImageAvailable) or to a MediaRecorder. Results go back
 * through TaskerPlugin signalFinish on feedbackIntent, with code -1 on the success paths and 2 on
 * the failure paths. Stopping the projection runs ProjectionCallback.onStop, which releases the
 * capture objects and stops the service.
 */
package com.zenrotro.touchtask.services;

import androidx.documentfile.provider.DocumentFile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperColors;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import app.kdtree.KdTree;
import net.dinglisch.android.tasker.TaskerPlugin;
import lib.shared.plugin.permission.PermissionHelper;

import com.zenrotro.flipper.DocumentHelper;
import com.zenrotro.flipper.ImageSources;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootHelper;
import com.zenrotro.flipper.StorageException;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.ColorWrapper;
import com.zenrotro.touchtask.core.CropImageInfo;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.ui.ScreenCaptureActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The instance is both the frame listener for the ImageReader and the info listener for the
 * MediaRecorder, and imageMode decides which of the two is in use.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureService extends Service implements ImageReader.OnImageAvailableListener, MediaRecorder.OnInfoListener {

	/**
	 * Static, so it is shared by every instance; stopProjection and ProjectionCallback both act on
	 * it.
	 */
	private static MediaProjection projection;

	/**
	 * Set when a capture request is accepted, and reset only by onCreate. While set, it blocks
	 * further start requests and allows the stop command and USER_FEEDBACK to proceed.
	 */
	private boolean recording;
	/**
	 * True for a screenshot and false for a video; startCapture and onConfigurationChanged both
	 * branch on it.
	 */
	private boolean imageMode;

	private MediaRecorder recorder;
	private ImageReader imageReader;
	private RootHelper storage;
	/**
	 * The target for results, read from the FEEDBACK extra. While it is null, every signalFinish
	 * call guarded by a null check is skipped.
	 */
	private Intent feedbackIntent;
	/**
	 * Set only once configureRecorder has finished without error; onInfo reports it as %ttpath.
	 */
	private Uri outputUri;
	/** The open output file of the recorder, closed once the recorder is released. */
	private ParcelFileDescriptor outputFd;

	private VirtualDisplay virtualDisplay;

	private Display display;

	/**
	 * The real size of the default display in pixels, including system bars. It sizes the reader,
	 * the virtual display and the video, and onConfigurationChanged replaces it.
	 */
	private int displayWidth;
	private int displayHeight;
	private int densityDpi;
	/**
	 * A CamcorderProfile quality constant that only sets the video bitrate; it defaults to
	 * QUALITY_720P.
	 */
	private int resolution;
	private boolean audioEnabled;
	private boolean paletteEnabled;
	/**
	 * Options for one screenshot only. The finally block of onImageAvailable clears this field
	 * together with pixelPoint and paletteEnabled.
	 */
	private String comparePath;
	private Point pixelPoint;

	/**
	 * The ImageReader callbacks run on this background thread, so the bitmap work happens off the
	 * main thread; mainHandler posts stopProjection back to the main thread.
	 */
	private HandlerThread workerThread;
	private Handler workerHandler;
	private Handler mainHandler;

	/**
	 * A value of -1 means no limit. onStartCommand multiplies the DURATION extra (in seconds) by
	 * 1000, so 30 gives 30000 ms. A missing extra gives -1000, which fails the > 0 test in
	 * configureRecorder, so no maximum duration is set.
	 */
	private int durationMs = -1;
	private CropImageInfo cropInfo;

	/**
	 * The quoted parts are literal, so only the timestamp changes, at one-second resolution.
	 */
	private final DateFormat screenshotFormat = new SimpleDateFormat("'screenshot_'yyyy-MM-dd-HH-mm-ss'.jpg'", Locale.US);
	private final DateFormat videoFormat = new SimpleDateFormat("'video_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

	/**
	 * Reads the real display size first, because both the reader and the recorder take their
	 * dimensions from it.
	 */
	private void startCapture()
	{
		// Without a display the request ends here, and no result is sent.
		if (display == null)
			return;

		Point p = new Point();
		display.getRealSize(p);
		displayWidth = p.x;
		displayHeight = p.y;

		if (imageMode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On Q and later the reader is built 1.5 s later on the main looper by
				// startImageCapture, using the size read above.
				new Handler(Looper.getMainLooper()).postDelayed(this::startImageCapture, 1500L);
			} else {
				// maxImages is 1, so acquireLatestImage in onImageAvailable gets the single
				// buffered frame.
				imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 1);
				virtualDisplay = projection.createVirtualDisplay("screencap", displayWidth, displayHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
				// The worker handler makes onImageAvailable run on workerThread rather than on the
				// main thread.
				imageReader.setOnImageAvailableListener(this, workerHandler);
			}
		} else {
			recorder = new MediaRecorder();

			// Fails when the root or its directory cannot be found or the file cannot be created.
			// Failures inside configureRecorder still return true here; see that method.
			if (!prepareRecorderOutput()) {
				if (feedbackIntent != null)
					TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
				stopSelf();
				return;
			}

			try {
				// MediaRecorder only provides its input surface after prepare, so this call must
				// come before recorder.getSurface below.
				recorder.prepare();
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putString("%errmsg", e.getMessage());

				if (feedbackIntent != null)
					TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, data);

				stopSelf();
				return;
			}

			// The surface is bound before start, so the recorder gets frames as soon as it runs.
			virtualDisplay = projection.createVirtualDisplay("screencap", displayWidth, displayHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);

			try {
				recorder.start();
			} catch (IllegalStateException e) {
				Bundle data = new Bundle();
				data.putString("%errmsg", e.getMessage());

				if (feedbackIntent != null)
					TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, data);

				stopSelf();
			}
		}
	}

	/**
	 * Resolves the "defroot" root to a DocumentFile, ensures a "TouchTask" folder in it, creates a
	 * timestamped video/mp4 file there and passes that file to configureRecorder.
	 */
	private boolean prepareRecorderOutput()
	{
		String fileName = videoFormat.format(new Date());

		Root defroot = storage.getRoot("defroot");

		if (defroot == null)
			return false;

		DocumentFile dir = defroot.toDocumentFile(this);

		if (dir == null)
			return false;

		try {
			configureRecorder(DocumentHelper.createFile(DocumentHelper.ensureDirectory(dir, "TouchTask"), fileName, "video/mp4"));
			return true;
		} catch (StorageException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Does the same as the pre-Q branch of startCapture; it runs from the delayed post on the main
	 * looper.
	 */
	private void startImageCapture() {
		imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 1);
		virtualDisplay = projection.createVirtualDisplay("screencap", displayWidth, displayHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
		imageReader.setOnImageAvailableListener(this, workerHandler);
	}

	/**
	 * The stop action targets this service with action SCREEN_CAPTURE and CAPTURE 1, which
	 * onStartCommand treats as the stop command. FLAG_ONE_SHOT allows the PendingIntent to be sent
	 * once.
	 */
	private void startForegroundNotification()
	{
		Intent intent = new Intent(this, ScreenCaptureService.class);
		intent.setAction("com.zenrotro.touchtask.action.SCREEN_CAPTURE");
		intent.putExtra("com.zenrotro.touchtask.extra.CAPTURE", 1);

		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationChannels.createChannel(this, NotificationChannels.ChannelSpec.ONGOING);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(this, NotificationChannels.ChannelSpec.ONGOING.getId());
		nb.setSmallIcon(R.drawable.ic_notification);
		nb.setContentTitle(getString(R.string.app_name));
		nb.setOngoing(true);
		nb.setContentText(getString(R.string.screen_recording));
		nb.setPriority(NotificationCompat.PRIORITY_MIN);
		nb.addAction(R.drawable.ic_stop_black_24dp, getString(R.string.stop_recording), pi);
		nb.setColor(ContextCompat.getColor(this, R.color.colorAccent));
		nb.setCategory(Notification.CATEGORY_SERVICE);

		// Uses notification id 3. onCreate calls this method, so the service is in the foreground
		// before any capture starts.
		startForeground(3, nb.build());
	}

	/**
	 * Stopping the projection makes the framework call ProjectionCallback.onStop, which does the
	 * cleanup. Before any consent has arrived there is no projection, so this does nothing.
	 */
	private void stopProjection() {

		if (projection != null) {
			projection.stop();
		}
	}

	/**
	 * The calls follow MediaRecorder's required order: sources, then output format, then encoders,
	 * output file, size and rate, all before prepare. Audio is added only when it was requested
	 * and the device reports a microphone.
	 */
	public void configureRecorder(DocumentFile file) {

		try {
			boolean hasAudioFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

			CamcorderProfile camcorderProfile = CamcorderProfile.get(resolution);

			if (audioEnabled && hasAudioFeature) {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setAudioEncodingBitRate(96000);
				recorder.setAudioChannels(1);
				recorder.setAudioSamplingRate(48000);
			}

			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			if (audioEnabled && hasAudioFeature)
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			if (durationMs > 0) {
				recorder.setMaxDuration(durationMs);
			}

			recorder.setOnInfoListener(this);

			// The descriptor stays open in outputFd while the recorder writes. ProjectionCallback
			// closes it, and so does the video branch of onConfigurationChanged.
			outputFd = getContentResolver()
					.openFileDescriptor(file.getUri(), "w");

			// When no descriptor is returned, the empty file is removed and outputUri is left
			// unset.
			if (outputFd == null) {
				file.delete();
				return;
			}

			recorder.setOutputFile(outputFd.getFileDescriptor());
			recorder.setVideoSize(displayWidth, displayHeight);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// Uses the profile's bitrate when one exists; otherwise 512 * 1000 = 512000 bit/s.
			recorder.setVideoEncodingBitRate(camcorderProfile != null ? camcorderProfile.videoBitRate : 512 * 1000);
			recorder.setVideoFrameRate(30);
		} catch (Exception e) {
			e.printStackTrace();

			if (feedbackIntent != null)
				TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);

			// Dropped so the failing recorder.prepare() that follows sends no second result.
			feedbackIntent = null;
			stopSelf();
			file.delete();
			return;
		}

		outputUri = file.getUri();
	}

	/**
	 * When the display size or density changes, for example a rotation from 1080x2340 to
	 * 2340x1080, the virtual display is resized to match. In image mode the reader is rebuilt at
	 * the new size. In video mode the current file is finished and recording goes on in a new
	 * timestamped file, so outputUri points to the newest one. Any exception thrown here is
	 * ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			Point deviceSize = new Point();

			if (display == null)
				return;

			display.getRealSize(deviceSize);

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			if (virtualDisplay == null || metrics == null)
				return;

			// Changes that leave the size and density as they were, such as a locale change, need
			// no rebuild.
			if (deviceSize.x == displayWidth && deviceSize.y == displayHeight && densityDpi == metrics.densityDpi)
				return;

			displayWidth = deviceSize.x;
			displayHeight = deviceSize.y;
			densityDpi = metrics.densityDpi;

			virtualDisplay.resize(displayWidth, displayHeight, densityDpi);

			if (imageMode) {
				// The old reader is closed before its surface is replaced. The new reader holds up
				// to 2 images.
				imageReader.close();
				imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2);
				virtualDisplay.setSurface(imageReader.getSurface());
				imageReader.setOnImageAvailableListener(this, workerHandler);
			} else {
				try {
					// stop finishes the current file. Errors are ignored so that a recorder that
					// never started does not prevent the restart.
					recorder.stop();
					recorder.release();
				} catch (Exception ignored) {}
				try {
					if (outputFd != null)
						outputFd.close();
				} catch (IOException ignored) {}

				recorder = new MediaRecorder();

				if (!prepareRecorderOutput()) {
					if (feedbackIntent != null)
						TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
					stopSelf();
					return;
				}

				try {
					recorder.prepare();
				} catch (IOException e) {

					stopSelf();
					return;
				}

				virtualDisplay.setSurface(recorder.getSurface());
				recorder.start();
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Keeps the default display and density for later size reads, starts the worker thread for
	 * image callbacks and goes into the foreground before any command is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		densityDpi = metrics.densityDpi;

		if (wm != null) {
			 display = wm.getDefaultDisplay();
		}

		recording = false;
		imageMode = false;

		workerThread = new HandlerThread("workerThread", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		mainHandler = new Handler(getMainLooper());
		storage = new RootHelper(this);
		startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		stopProjection();

		// quitSafely lets messages already due on the worker thread run before its looper ends.
		workerThread.quitSafely();
	}

	/**
	 * Handles one frame, then ends the projection in finally. Rows may be padded past the visible
	 * width. For example, width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32 bytes,
	 * which is 8 extra pixels at the end of each row. The bitmap is then built 1088 wide and cut
	 * back to 1080 from x = 0, so the sampled x needs no shift.
	 */
	@Override
	public void onImageAvailable(ImageReader imageReader) {
		Image image = null;
		OutputStream fos = null;
		Bitmap bitmap = null;
		KdTree<NamedColor> kdTree = null;

		try {
			// acquireLatestImage returns null when no frame is ready; the finally block still runs
			// in that case.
			image = imageReader.acquireLatestImage();
			if (image != null) {

				Image.Plane[] planes = image.getPlanes();
				ByteBuffer buffer = planes[0].getBuffer();
				int pixelStride = planes[0].getPixelStride();
				int rowStride = planes[0].getRowStride();
				int rowPadding = rowStride - pixelStride * displayWidth;

				bitmap = Bitmap.createBitmap(displayWidth + (rowPadding / pixelStride), displayHeight, Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(buffer);

				Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, displayWidth, displayHeight);

				// The identity check stops the bitmap from being recycled if createBitmap hands
				// back the same object.
				if (cropped != bitmap) {
					bitmap.recycle();
					bitmap = cropped;
				}

				Bundle data = new Bundle();

				// The crop applies to the frame after row padding has been removed, so the
				// coordinates are screen pixels. A region outside the frame makes createBitmap
				// throw, and the request fails with the crop error message.
				if (cropInfo != null) {
					try {
						cropped = Bitmap.createBitmap(bitmap, cropInfo.getX(), cropInfo.getY(), cropInfo.getWidth(), cropInfo.getHeight());
					} catch (IllegalArgumentException e) {
						data.putString("%errmsg", getString(R.string.crop_parameters_error));
						TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, data);
						return;
					}

					if (cropped != bitmap) {
						bitmap.recycle();
						bitmap = cropped;
					}
				}

				String fileName = screenshotFormat.format(new Date());

				Root defroot = storage.getRoot("defroot");

				DocumentFile dir = defroot == null ? null : defroot.toDocumentFile(this);

				// Without the root the screenshot cannot be saved, which fails the request.
				if (dir == null) {
					if (feedbackIntent != null)
						TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
					return;
				}

				try {
					DocumentFile file = DocumentHelper.createFile(DocumentHelper.ensureDirectory(dir, "TouchTask"), fileName, "image/jpeg");

					fos = getContentResolver()
							.openOutputStream(file.getUri());

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					// With no result target the JPEG is still saved, but the colour analysis and
					// comparison are skipped.
					if (feedbackIntent == null)
						return;

					// The colour tree is built only when a pixel lookup or a palette needs names.
					if (pixelPoint != null || paletteEnabled)
						kdTree = NamedColor.buildColorTree();

					data.putString("%ttpath", file.getUri().toString());

					if (pixelPoint != null) {

						try {
							// The coordinates are relative to the cropped bitmap. A point outside
							// it throws, and the pixel keys are then left out. toHexString gives
							// ARGB without zero padding: 0xFFFF0000 gives "ffff0000", but
							// 0x000000FF gives "ff".
							int pixel = bitmap.getPixel(pixelPoint.x, pixelPoint.y);

							String nearestName = NamedColor.findNearestName(kdTree, pixel);
							if (nearestName != null)
								data.putString("%ttpixelcolname", nearestName);

							data.putString("%ttpixelcolor", Integer.toHexString(pixel));
						} catch (Exception ignored) {}
					}

					if (paletteEnabled) {
						try {
							int primary;
							int primaryLight;
							int primaryDark;
							int accent;
							int accentLight;
							int accentDark;

							ColorWrapper wPrimary = null;
							ColorWrapper wSecondary = null;
							ColorWrapper wTertiary = null;

							// WallpaperColors exists from O_MR1. On older versions the three
							// wrappers stay null, so the primary, secondary and tertiary keys are
							// left out.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
								WallpaperColors wallpaperColors = WallpaperColors.fromBitmap(bitmap);
								wPrimary = ColorWrapper.wrap(wallpaperColors.getPrimaryColor());
								wSecondary = ColorWrapper.wrap(wallpaperColors.getSecondaryColor());
								wTertiary = ColorWrapper.wrap(wallpaperColors.getTertiaryColor());
							}

							// Every getter returns the default 0 when its swatch is missing, and
							// that is reported as "0".
							Palette palette = Palette.from(bitmap).generate();

							primary = palette.getVibrantColor(0);
							primaryLight = palette.getLightVibrantColor(0);
							primaryDark = palette.getDarkVibrantColor(0);
							accent = palette.getMutedColor(0);
							accentLight = palette.getLightMutedColor(0);
							accentDark = palette.getDarkMutedColor(0);

							String primaryName = NamedColor.findNearestName(kdTree, primary);
							if (primaryName != null)
							data.putString("%ttvibrantname", primaryName);
							data.putString("%ttvibrant", Integer.toHexString(primary));

							String primaryLightName = NamedColor.findNearestName(kdTree, primaryLight);
							if (primaryLightName != null)
							data.putString("%ttvibrantlightname", primaryLightName);
							data.putString("%ttvibrantlight", Integer.toHexString(primaryLight));

							String primaryDarkName = NamedColor.findNearestName(kdTree, primaryDark);
							if (primaryDarkName != null)
							data.putString("%ttvibrantdarkname", primaryDarkName);
							data.putString("%ttvibrantdark", Integer.toHexString(primaryDark));

							String accentName = NamedColor.findNearestName(kdTree, accent);
							if (accentName != null)
							data.putString("%ttmutedname", accentName);
							data.putString("%ttmuted", Integer.toHexString(accent));

							String accentLightName = NamedColor.findNearestName(kdTree, accentLight);
							if (accentLightName != null)
							data.putString("%ttmutedlightname", accentLightName);
							data.putString("%ttmutedlight", Integer.toHexString(accentLight));

							String accentDarkName = NamedColor.findNearestName(kdTree, accentDark);
							if (accentDarkName != null)
							data.putString("%ttmuteddarkname", accentDarkName);
							data.putString("%ttmuteddark", Integer.toHexString(accentDark));

							if (wPrimary != null) {
								String name = NamedColor.findNearestName(kdTree, wPrimary.getArgb());
								if (name != null)
								data.putString("%ttprimaryname", name);
								data.putString("%ttprimary", Integer.toHexString(wPrimary.getArgb()));
							}

							if (wSecondary != null) {
								String name = NamedColor.findNearestName(kdTree, wSecondary.getArgb());
								if (name != null)
								data.putString("%ttsecondaryname", name);
								data.putString("%ttsecondary", Integer.toHexString(wSecondary.getArgb()));
							}

							if (wTertiary != null) {
								String name = NamedColor.findNearestName(kdTree, wTertiary.getArgb());
								if (name != null)
								data.putString("%tttertiaryname", name);
								data.putString("%tttertiary", Integer.toHexString(wTertiary.getArgb()));
							}
						} catch (Exception ignored) {}
					}

					// The saved file is compared with the final, possibly cropped, bitmap in
					// memory, not with the JPEG as written. An unreadable file fails the request.
					// A decode that yields null gives "false". An exception while reading leaves
					// %ttcmpresult out and the request still succeeds.
					if (comparePath != null) {
						DocumentFile comparison = ImageSources.resolve(this, comparePath,
								storage.resolveRoot(this, Uri.parse(comparePath)));

						if (comparison == null || !comparison.canRead()) {
							Bundle errorData = new Bundle();
							errorData.putString("%errmsg", getString(R.string.file_not_accessible));
							if (feedbackIntent != null)
								TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, errorData);
							return;
						} else {
							Bitmap compareBitmap = null;
							try (InputStream in = getContentResolver().openInputStream(comparison.getUri())) {
								compareBitmap = BitmapFactory.decodeStream(in);
								if (compareBitmap != null && compareBitmap.sameAs(bitmap))
									data.putString("%ttcmpresult", Boolean.TRUE.toString());
								else
									data.putString("%ttcmpresult", Boolean.FALSE.toString());
							} catch (Exception ignored) {
							} finally {
								if (compareBitmap != null)
									compareBitmap.recycle();
							}
						}
					}

					// The success result carries %ttpath plus any colour and comparison values
					// collected above.
					TaskerPlugin.Setting.signalFinish(this, feedbackIntent, -1, data);
				} catch (FileNotFoundException | StorageException e) {
					e.printStackTrace();
					if (feedbackIntent != null)
						TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
				} finally {
					if (fos != null)
						fos.close();
				}
			}
		} catch (Exception ignored) {
			if (feedbackIntent != null)
				TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
		} finally {

			// The image is closed so the reader can take another buffer. This finally block also
			// runs after each early return above.
			if (image != null) {
				image.close();
			}

			pixelPoint = null;
			comparePath = null;
			paletteEnabled = false;

			if (bitmap != null)
				bitmap.recycle();

			// Ends the projection after one frame, so each screenshot request captures a single
			// image. The post moves stopProjection to the main thread, and ProjectionCallback then
			// releases the reader and stops the service.
			mainHandler.post(this::stopProjection);
		}
	}

	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra) {
		// Only the max-duration event is handled; the result includes the path of the file being
		// written.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			if (feedbackIntent != null) {
				Bundle data = new Bundle();
				if (outputUri != null) data.putString("%ttpath", outputUri.toString());
				TaskerPlugin.Setting.signalFinish(this, feedbackIntent, -1, data);
			}
			stopProjection();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The CAPTURE extra defaults to 2, so a request without it falls to the default branch and
		// takes a screenshot.
		if (intent != null && "com.zenrotro.touchtask.action.SCREEN_CAPTURE".equals(intent.getAction())) {

			if (intent.hasExtra("com.zenrotro.touchtask.extra.FEEDBACK")) {
				feedbackIntent = intent.getParcelableExtra("com.zenrotro.touchtask.extra.FEEDBACK");
			}

			// If PermissionHelper reports the storage permission as missing, the request fails at
			// once.
			if (!PermissionHelper.checkOrNotify(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_here)) {
				if (feedbackIntent != null)
					TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);

				stopSelf();
				return START_NOT_STICKY;
			}

			int cmd = intent.getIntExtra("com.zenrotro.touchtask.extra.CAPTURE", 2);

			switch (cmd) {
				case 0:
					// start video capture
					if (recording) {
						break;
					}

					recording = true;
					imageMode = false;

					audioEnabled = intent.getBooleanExtra("com.zenrotro.touchtask.extra.AUDIO", false);

					// When audio is requested without the microphone permission, the service stops
					// without sending a result.
					if (audioEnabled && !PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
						stopSelf();
						return START_NOT_STICKY;
					}

					durationMs = intent.getIntExtra("com.zenrotro.touchtask.extra.DURATION", -1) * 1000;
					resolution = intent.getIntExtra("com.zenrotro.touchtask.extra.RESOLUTION", CamcorderProfile.QUALITY_720P);

					Intent chooserIntent = new Intent(this, ScreenCaptureActivity.class);
					chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
					// On Q and later the activity is started only when this app can draw overlays;
					// otherwise the service stops without sending a result.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
						stopSelf();
						return START_NOT_STICKY;
					}
					startActivity(chooserIntent);

					break;
				case 1:
					// stop video capture
					if (recording) {
						// The stop command reports success without data, unlike onInfo, which
						// includes the path. Clearing feedbackIntent afterwards keeps later events
						// from sending a second result.
						if (feedbackIntent != null)
							TaskerPlugin.Setting.signalFinish(this, feedbackIntent, -1, null);

						stopProjection();

						feedbackIntent = null;
					}
					break;
				default:
					// start screen capture
					if (recording) {
						break;
					}

					recording = true;
					imageMode = true;

					cropInfo = intent.getParcelableExtra("com.zenrotro.touchtask.extra.CROP_INFO");

					paletteEnabled = intent.getBooleanExtra("com.zenrotro.touchtask.extra.PALETTE", false);

					comparePath = intent.getStringExtra("com.zenrotro.touchtask.extra.COMPARE_PATH");
					pixelPoint = intent.getParcelableExtra("com.zenrotro.touchtask.extra.PIXEL_COLOR");

					Intent intentChooser = new Intent(this, ScreenCaptureActivity.class);
					intentChooser.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
						stopSelf();
						return START_NOT_STICKY;
					}
					startActivity(intentChooser);

					break;
			}
		} else if (intent != null && "com.zenrotro.touchtask.action.USER_FEEDBACK".equals(intent.getAction()) && recording) {
			MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

			if (manager == null) {
				stopSelf();
				return START_NOT_STICKY;
			}

			Intent dataParcel = intent.getParcelableExtra("com.zenrotro.touchtask.extra.MEDIA_DATA");

			if (dataParcel == null) {
				stopSelf();
				return START_NOT_STICKY;
			}

			// The consent result is always passed as RESULT_OK together with the data intent that
			// was received.
			projection = manager.getMediaProjection(Activity.RESULT_OK, dataParcel);

			if (projection == null) {
				stopSelf();
				return START_NOT_STICKY;
			}

			startCapture();
			// A null handler makes the callback run on the looper of the calling thread, which is
			// the main thread here.
			projection.registerCallback(new ProjectionCallback(), null);
		}

		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Releases the objects in order: the virtual display first, then the reader with its listener
	 * removed so no further frames arrive, then the recorder and its file descriptor, and finally
	 * the callback itself before stopSelf.
	 */
	private class ProjectionCallback extends MediaProjection.Callback {

		@Override
		public void onStop() {
			if (virtualDisplay != null) {
				virtualDisplay.release();
			}
			if (imageReader != null) {
				imageReader.setOnImageAvailableListener(null, null);
				imageReader.close();
			}
			if (recorder != null) {
				try {
					// stop throws if the recorder never reached the recording state; that
					// exception is ignored so release and the close still run.
					recorder.stop();
				} catch(Exception ignored) {}
				try {
					recorder.release();
				} catch (Exception ignored) {}
				try {
					if (outputFd != null)
						outputFd.close();
				} catch (IOException ignored) {}
			}
			if (projection != null) {
				projection.unregisterCallback(this);
			}
			stopSelf();
		}
	}
}
