/*
 * Runs image and camera requests in the background for a Tasker-style plugin: OCR, barcode
 * scanning, camera face detection, and image queries covering crop, pixel colour, palette and file
 * comparison. The four static factories build intents whose extras onHandleIntent reads back, then
 * it dispatches on the action to one handler. Each request runs on the IntentService worker thread
 * under a partial wake lock taken and released per intent. Handlers resolve their input through
 * ImageSources and the RootHelper created in onCreate. They report back through
 * TaskerPlugin.Setting.signalFinish on the caller's feedback intent, with a result bundle of
 * %-prefixed keys.
 */
package com.zenrotro.touchtask.services;

import androidx.documentfile.provider.DocumentFile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.palette.graphics.Palette;

import app.kdtree.KdTree;
import com.zenrotro.flipper.ImageSources;
import com.zenrotro.flipper.RootHelper;
import lib.shared.plugin.permission.PermissionHelper;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.CropImageInfo;
import com.zenrotro.touchtask.receivers.FireReceiver;
import com.zenrotro.touchtask.receivers.WakeLockReceiver;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import net.dinglisch.android.tasker.TaskerPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A helper intent service that runs OCR, barcode detection, face detection and image queries in the background.
 * Results are reported through the feedback intent with code -1 on success and 2 on failure.
 */
public class HelperService extends IntentService {

    /** Action: OCR request. */
    private static final String ACTION_OCR = "com.zenrotro.touchtask.services.action.OCR";

    /** Action: barcode detection request. */
    private static final String ACTION_BARCODE = "com.zenrotro.touchtask.services.action.BARCODE";

    /** Action: Query Image request. */
    private static final String ACTION_QUERY_IMAGE = "com.zenrotro.touchtask.services.action.QUERY_IMAGE";

    /** Action: face detection request. */
    private static final String ACTION_FACE_DETECTION = "com.zenrotro.touchtask.services.action.FACE_DETECTION";

    /** Extra: file path. */
    private static final String EXTRA_PATH = "com.zenrotro.touchtask.services.extra.FILE_PATH";

    /** Extra: rotation. */
    private static final String EXTRA_ROTATION = "com.zenrotro.touchtask.services.extra.ROTATION";

    /** Extra: feedback intent. */
    private static final String EXTRA_FEEDBACK = "com.zenrotro.touchtask.services.extra.FEEDBACK";

    /** Extra: args. */
    private static final String EXTRA_ARGS = "com.zenrotro.touchtask.services.extra.ARGS";

    /** Extra: timeout. */
    private static final String EXTRA_TIMEOUT = "com.zenrotro.touchtask.services.extra.TIMEOUT";

    /** Date/time formatter. */
    private final DateFormat dateFormat = new SimpleDateFormat("'image_'yyyy-MM-dd-HH-mm-ss'.jpg'", Locale.US);

    /** Wake lock. */
    private PowerManager.WakeLock wakeLock;

    /** Foreground notifier. */
    private ForegroundController foregroundNotifier = new ForegroundController(this,
        new ForegroundController.NotificationInfo(R.drawable.ic_notification,
            R.string.app_name, R.string.running, 1));

    /** Root helper. */
    private RootHelper flipperHelper;

    /**
     * Creates an intent for a barcode detection request.
     *
     * @param context parent context
     * @param path    file path or URI
     * @param rotation    rotation angle
     * @param feedback    callback intent
     * @return barcode detection intent for the helper service
     */
    public static Intent createBarcodeIntent(final Context context, final String path, final int rotation,
                                             final Intent feedback) {
        // Writes the same three extras that the ACTION_BARCODE branch of onHandleIntent reads
        // back; the rotation is later passed unchanged to the detector's Frame.
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_BARCODE);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_ROTATION, rotation);
        intent.putExtra(EXTRA_FEEDBACK, feedback);
        return intent;
    }

    /**
     * Creates an intent for a face detection request.
     *
     * @param context parent context
     * @param args    operation arguments
     * @param timeout timeout
     * @param feedback    callback intent
     * @return face detection intent for the helper service
     */
    public static Intent createFaceDetectionIntent(final Context context, final Bundle args, final long timeout,
                                                   final Intent feedback) {
        // No path extra is written here: detectFaces takes the camera choice from the args bundle.
        // The timeout may still be replaced by a 30 second fallback there.
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_FACE_DETECTION);
        intent.putExtra(EXTRA_ARGS, args);
        intent.putExtra(EXTRA_TIMEOUT, timeout);
        intent.putExtra(EXTRA_FEEDBACK, feedback);
        return intent;
    }

    /**
     * Creates an intent for an OCR request.
     *
     * @param context parent context
     * @param path    file path or URI
     * @param rotation    rotation angle
     * @param feedback    callback intent
     * @return OCR intent for the helper service
     */
    public static Intent createOcrIntent(final Context context, final String path, final int rotation,
                                         final Intent feedback) {
        // Uses the same extra keys as the barcode factory, so the two requests differ only by
        // action string.
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_OCR);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_ROTATION, rotation);
        intent.putExtra(EXTRA_FEEDBACK, feedback);
        return intent;
    }

    /**
     * Creates an intent for an image query request.
     *
     * @param context parent context
     * @param args    operation arguments
     * @param feedback    callback intent
     * @return image query intent for the helper service
     */
    public static Intent createQueryImageIntent(final Context context, final Bundle args,
                                                final Intent feedback) {
        // Carries no timeout. The file, crop, pixel, compare and palette settings all travel
        // inside the args bundle, which queryImage reads by its own keys.
        final Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_QUERY_IMAGE);
        intent.putExtra(EXTRA_ARGS, args);
        intent.putExtra(EXTRA_FEEDBACK, feedback);
        return intent;
    }

    /**
     * Creates the service.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public HelperService() {
        // IntentService uses this name for its single worker thread, which handles queued intents
        // one at a time.
        super("HelperService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because it needs the service context. Every handler that reads a file uses
        // it to resolve the path's root form before calling ImageSources.resolve.
        flipperHelper = new RootHelper(this);
        // Paired with stop in onDestroy, so the foreground notification lasts as long as the
        // service instance.
        foregroundNotifier.start();
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen may be off, which covers long
        // decodes and camera capture.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "touchtask:ClockTaskHelperService");
        // Because the lock is not reference counted, the single release in onHandleIntent's
        // finally block ends it however many times acquire ran.
        wakeLock.setReferenceCounted(false);
        // With redelivery on, the system hands the last intent back if the process dies before
        // onHandleIntent returns, so an interrupted request is retried and not dropped.
        setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundNotifier.stop();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            // Acquired without a timeout. The release in the finally block is what bounds it.
            wakeLock.acquire();
            if (intent != null) {
                // The service's own lock is already held when the intent is passed on to
                // WakeLockReceiver, so this order keeps a lock in place during the handoff.
                WakeLockReceiver.releaseWakeLock(intent);
                final String action = intent.getAction();
                // An action that matches none of the four branches falls through silently, and no
                // feedback is signalled for it.
                if (ACTION_OCR.equals(action)) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final int rotation = intent.getIntExtra(EXTRA_ROTATION, 0);
                    final Intent feedback = intent.getParcelableExtra(EXTRA_FEEDBACK);
                    recognizeText(path, rotation, feedback);
                } else if (ACTION_BARCODE.equals(action)) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final int rotation = intent.getIntExtra(EXTRA_ROTATION, 0);
                    final Intent feedback = intent.getParcelableExtra(EXTRA_FEEDBACK);
                    scanBarcodes(path, rotation, feedback);
                } else if (ACTION_QUERY_IMAGE.equals(action)) {
                    final Bundle args = intent.getBundleExtra(EXTRA_ARGS);
                    final Intent feedback = intent.getParcelableExtra(EXTRA_FEEDBACK);
                    queryImage(args, feedback);
                } else if (ACTION_FACE_DETECTION.equals(action)) {
                    final Bundle args = intent.getBundleExtra(EXTRA_ARGS);
                    final Intent feedback = intent.getParcelableExtra(EXTRA_FEEDBACK);
                    // When the caller gave no timeout, 30,000 ms is used. detectFaces may still
                    // replace the value it receives.
                    final long timeout = intent.getLongExtra(EXTRA_TIMEOUT, TimeUnit.SECONDS.toMillis(30));
                    detectFaces(args, timeout, feedback);
                }
            }
        } catch (Exception e) {
            // A request that throws is still answered, as a failure.
            final Intent feedback = intent == null ? null : (Intent) intent.getParcelableExtra(EXTRA_FEEDBACK);
            // The failure carries no result bundle. If the intent had no feedback extra, nothing
            // is signalled at all.
            if (feedback != null) {
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            }
        } finally {
            // This runs on every path, including the exceptions caught just above, so the lock
            // never outlives one intent.
            wakeLock.release();
        }
    }

    /**
     * Recognizes text in the input image.
     *
     * @param path     image path or URI
     * @param rotation image rotation
     * @param feedback feedback intent
     */
    private void recognizeText(final String path, final int rotation, final Intent feedback) {
        // Without a feedback intent there is nobody to report to, so no work is done.
        if (feedback == null) {
            return;
        }

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int err = availability.isGooglePlayServicesAvailable(this);
        // A nonzero code means Google Play services cannot serve the vision API. The failure is
        // signalled first, then the system error notification is shown to the user.
        if (err != 0) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            availability.showErrorNotification(this, err);
            return;
        }

        // When the storage permission is missing, the request fails with no message bundle and the
        // helper handles notifying the user.
        if (!PermissionHelper.checkOrNotify(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_here)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }

        final Bundle ret = new Bundle();
        // The raw path and its root-resolved Uri form are both handed to ImageSources, which
        // returns null when neither yields a document.
        final DocumentFile source = ImageSources.resolve(this, path, flipperHelper.resolveRoot(this, Uri.parse(path)));
        // An empty path, an unresolvable source, or a source that cannot be read is reported with
        // the invalid-path message.
        if (TextUtils.isEmpty(path) || source == null || !source.canRead()) {
            ret.putString("%errmsg", getString(R.string.file_path_not_valid));
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        }

        // The recognizer is only usable once isOperational returns true, so that is checked before
        // any bitmap is decoded.
        final TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        final boolean operational = textRecognizer.isOperational();
        if (!operational) {
            final IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, if
            // any. A non-null result therefore means a low-storage broadcast is in effect, and the
            // message is picked on that basis.
            final boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                ret.putString("%errmsg", getString(R.string.ocr_error_low_storage));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            } else {
                ret.putString("%errmsg", getString(R.string.ocr_error));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            }
            return;
        }

        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        boolean done = false;
        // The sample size doubles after each out-of-memory failure: 1, 2, 4, 8, 16, 32, 64. That
        // is at most seven attempts before the loop stops at 128.
        while (options.inSampleSize < 128 && !done) {
            // The stream is reopened on every attempt because a decode that ran out of memory has
            // already consumed part of the previous stream.
            try (InputStream inputStream = getContentResolver().openInputStream(source.getUri())) {
                try {
                    // At sample size 1 the plain decode is used, which reads the image at full
                    // size.
                    if (options.inSampleSize < 2) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } else {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    done = true;
                } catch (OutOfMemoryError e) {
                    // For example, a 4000x3000 image retried at size 2 decodes as 2000x1500, a
                    // quarter of the pixels. At size 4 it decodes as 1000x750.
                    options.inSampleSize *= 2;
                }
            } catch (Exception e) {
                ret.putString("%errmsg", e.getMessage());
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
                return;
            }
        }

        // This is reached when the stream does not hold a decodable image, or when all seven
        // attempts ran out of memory.
        if (bitmap == null) {
            ret.putString("%errmsg", getString(R.string.file_path_not_valid));
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        }

        // Create a frame from the bitmap and run OCR on the frame.
        final Frame.Builder frameBuilder = new Frame.Builder();
        frameBuilder.setBitmap(bitmap);
        frameBuilder.setRotation(rotation);
        // The rotation from the request is applied to the frame, so the recognizer reads text in
        // the orientation the caller specified.
        final SparseArray<TextBlock> texts = textRecognizer.detect(frameBuilder.build());
        final ArrayList<String> values = new ArrayList<>();
        // SparseArray entries are reached by index and then by key, so the texts come out in
        // ascending key order.
        for (int i = 0; i < texts.size(); i++) {
            values.add(texts.get(texts.keyAt(i)).getValue());
        }
        // Only strings are kept from the detection, so the bitmap can be freed before the result
        // is sent.
        bitmap.recycle();
        // A picture with no text still succeeds, with an empty list under %tttexts.
        ret.putStringArrayList("%tttexts", values);
        TaskerPlugin.Setting.signalFinish(this, feedback, -1, ret);
    }

    /**
     * Scans barcodes in the input image.
     *
     * @param path     image path or URI
     * @param rotation image rotation
     * @param feedback feedback intent
     */
    private void scanBarcodes(final String path, final int rotation, final Intent feedback) {
        // Follows the same gate order as recognizeText: feedback, Play services, permission,
        // source, detector, then decode.
        if (feedback == null) {
            return;
        }

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int err = availability.isGooglePlayServicesAvailable(this);
        if (err != 0) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            availability.showErrorNotification(this, err);
            return;
        }

        if (!PermissionHelper.checkOrNotify(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_here)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }

        final Bundle ret = new Bundle();
        // Resolved the same way as in recognizeText. An empty, unresolvable or unreadable source
        // gets the invalid-path message.
        final DocumentFile source = ImageSources.resolve(this, path, flipperHelper.resolveRoot(this, Uri.parse(path)));
        if (TextUtils.isEmpty(path) || source == null || !source.canRead()) {
            ret.putString("%errmsg", getString(R.string.file_path_not_valid));
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        }

        // The builder sets no formats, so the detector runs with its default set.
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
        final boolean operational = barcodeDetector.isOperational();
        if (!operational) {
            final IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // The same sticky-broadcast probe as in recognizeText decides between the low-storage
            // message and the generic one.
            final boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                ret.putString("%errmsg", getString(R.string.ocr_error_low_storage));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            } else {
                ret.putString("%errmsg", getString(R.string.ocr_error));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            }
            return;
        }

        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        boolean done = false;
        // The same halving ladder as in recognizeText, with a fresh stream for each attempt.
        while (options.inSampleSize < 128 && !done) {
            try (InputStream inputStream = getContentResolver().openInputStream(source.getUri())) {
                try {
                    if (options.inSampleSize < 2) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } else {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    done = true;
                } catch (OutOfMemoryError e) {
                    options.inSampleSize *= 2;
                }
            } catch (Exception e) {
                ret.putString("%errmsg", e.getMessage());
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
                return;
            }
        }

        if (bitmap == null) {
            ret.putString("%errmsg", getString(R.string.file_path_not_valid));
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        }

        // Create a frame from the bitmap and run barcode detection on the frame.
        final Frame.Builder frameBuilder = new Frame.Builder();
        frameBuilder.setBitmap(bitmap);
        frameBuilder.setRotation(rotation);
        // Detection runs on the rotated frame, exactly as the OCR path does.
        final SparseArray<Barcode> barcodes = barcodeDetector.detect(frameBuilder.build());
        final ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < barcodes.size(); i++) {
            // Only each barcode's raw value is returned, in detector order.
            values.add(barcodes.get(barcodes.keyAt(i)).rawValue);
        }
        bitmap.recycle();
        // An image with no barcodes still succeeds, with an empty %ttbarcodes list.
        ret.putStringArrayList("%ttbarcodes", values);
        TaskerPlugin.Setting.signalFinish(this, feedback, -1, ret);
    }

    /**
     * Detects faces with the device camera.
     *
     * @param args     arguments
     * @param timeout  timeout
     * @param feedback feedback intent
     */
    @SuppressLint("MissingPermission")
    private void detectFaces(final Bundle args, final long timeout, final Intent feedback) {
        // Capturing frames needs the camera permission. Unlike the image handlers, this one
        // performs no null check on feedback first.
        if (!PermissionHelper.checkOrNotify(this,
            new String[]{Manifest.permission.CAMERA}, R.string.tap_here)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }

        // With no camera given, the front camera is used.
        final int cameraId = args.getInt("com.zenrotro.touchtask.extra.CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Each facing is checked against the matching hardware feature. A camera value that is
        // neither front nor back passes both checks unchanged.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
            && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
            && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }

        // Tracking combined with prominent-face-only lets the detector follow one face across
        // frames, which is what the focusing processor below expects.
        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.setTrackingEnabled(true);
        builder.setProminentFaceOnly(true);
        builder.setClassificationType(1);
        builder.setLandmarkType(1);
        // Faces narrower than 35% of the image width are not reported. For example, on a
        // 1280-pixel-wide frame that is about 448 pixels.
        builder.setMinFaceSize(0.35f);
        builder.setMode(0);
        final EyeCaptureTask task = new EyeCaptureTask();
        final FaceDetector detector = builder.build();
        // The processor passes only the largest detected face to the task, which receives the
        // detector's results through it.
        detector.setProcessor(new LargestFaceFocusingProcessor.Builder(detector, task).build());

        // Checked after the processor is attached but before any camera is opened, so a missing
        // detector never starts the camera.
        if (!detector.isOperational()) {
            final IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            final boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            final Bundle ret = new Bundle();
            if (hasLowStorage) {
                ret.putString("%errmsg", getString(R.string.ocr_error_low_storage));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            } else {
                ret.putString("%errmsg", getString(R.string.face_error));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            }
            return;
        }

        // A negative timeout, or one of exactly 3,600,000 ms (60*60*1000, one hour), becomes
        // 30,000 ms. Any other value, including 0, is used as given.
        final long effectiveTimeout = timeout < 0 || timeout == 60 * 60 * 1000 ? TimeUnit.SECONDS.toMillis(30) : timeout;
        // The camera source feeds its frames into this detector, and from there through the
        // processor into the task.
        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(this, detector);
        cameraSourceBuilder.setFacing(cameraId);
        cameraSourceBuilder.setRequestedFps(60.0f);
        cameraSourceBuilder.setAutoFocusEnabled(true);

        // The camera source is set before submission, so the task never runs without one.
        task.setCameraSource(cameraSourceBuilder.build());

        // The task runs on its own thread so that the worker thread can wait on it with a bounded
        // get.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<Bundle> result = executor.submit(task);

        Bundle ret = null;
        try {
            // Blocks for at most effectiveTimeout milliseconds. A timeout, an interruption or an
            // exception thrown by the task all leave ret null.
            ret = result.get(effectiveTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
        }

        // A null result, whatever its cause, is reported as a failure with no bundle.
        if (ret != null) {
            TaskerPlugin.Setting.signalFinish(this, feedback, -1, ret);
        } else {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
        }
        // Runs after the answer has been sent. It interrupts the task's thread if the task is
        // still running after a timeout.
        executor.shutdownNow();
    }

    /**
     * Query input image.
     *
     * @param args     task arguments
     * @param feedback feedback intent
     */
    private void queryImage(final Bundle args, final Intent feedback) {
        // Every request setting is read from the args bundle. The file path is required, and the
        // other settings say which queries to run.
        final String path = args.getString("com.zenrotro.touchtask.extra.FILE");
        final boolean colors = args.getBoolean("com.zenrotro.touchtask.extra.PALETTE");
        // A null result means no crop was asked for, and each later step tests crop against null
        // on that basis.
        final CropImageInfo crop = CropImageInfo.parse(args.getString("com.zenrotro.touchtask.extra.CROP"));
        Point pixel = null;
        try {
            // A pixel value that fails to parse is treated the same as no pixel request.
            pixel = FireReceiver.parsePoint(args.getString("com.zenrotro.touchtask.extra.PIXEL"));
        } catch (Exception ignored) {
        }
        final String compare = args.getString("com.zenrotro.touchtask.extra.COMPARE");
        final Bundle ret = new Bundle();

        final DocumentFile source = ImageSources.resolve(this, path, flipperHelper.resolveRoot(this, Uri.parse(path)));
        // Unlike the OCR and barcode paths, an unreadable source here gets the file-not-accessible
        // message.
        if (source == null || !source.canRead()) {
            ret.putString("%errmsg", getString(R.string.file_not_accessible));
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        }
        // A request that asks for no crop, pixel, comparison or palette fails without a message.
        if (TextUtils.isEmpty(path) || (pixel == null && crop == null && TextUtils.isEmpty(compare) && !colors)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }
        if (!PermissionHelper.checkOrNotify(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_here)) {
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
            return;
        }

        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = getContentResolver().openInputStream(source.getUri());
            // The downsampling ladder applies only to a palette-only query. Crop rectangles and
            // pixel coordinates index into the decoded bitmap, and sameAs compares dimensions, so
            // those queries need the full-size decode.
            if (crop == null && pixel == null && compare == null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                boolean done = false;
                // This ladder covers the same seven sizes as in recognizeText, but it keeps one
                // stream variable that is closed and reopened in place.
                while (options.inSampleSize < 128 && !done) {
                    try {
                        if (options.inSampleSize < 2) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        } else {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                        done = true;
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize *= 2;
                        // The failed decode consumed part of the stream, so the next try reads it anew.
                        stream.close();
                        stream = getContentResolver().openInputStream(source.getUri());
                    }
                }
            } else {
                // A single full-size attempt is made here. Running out of memory fails the request
                // outright instead of retrying smaller.
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Exception | OutOfMemoryError e) {
                    TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
                    return;
                }
            }

            // A null bitmap from either branch means the content could not be decoded as an image.
            if (bitmap == null) {
                ret.putString("%errmsg", getString(R.string.file_path_not_valid));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
                return;
            }
        } catch (Exception e) {
            ret.putString("%errmsg", e.getMessage());
            TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
            return;
        } finally {
            // Closes whichever stream is current after any reopening inside the ladder, on both
            // success and failure paths.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The cropped bitmap replaces the original, so the pixel, palette and compare steps all
        // work on the crop. For example, pixel (0,0) after a crop at (100,50) reads source pixel
        // (100,50).
        if (crop != null) {
            final Bitmap cropped;
            try {
                // createBitmap throws IllegalArgumentException when the rectangle falls outside
                // the bitmap or has a non-positive width or height.
                cropped = Bitmap.createBitmap(bitmap, crop.getX(), crop.getY(), crop.getWidth(), crop.getHeight());
            } catch (IllegalArgumentException e) {
                bitmap.recycle();
                ret.putString("%errmsg", getString(R.string.crop_parameters_error));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
                return;
            }

            // createBitmap can return its source when the rectangle covers the whole bitmap.
            // Recycling in that case would free the bitmap still in use, so it is skipped.
            if (cropped != bitmap) {
                bitmap.recycle();
                bitmap = cropped;
            }

            final File dir = new File(Environment.getExternalStorageDirectory() + "/TouchTask");
            // Only a single directory level is created, directly under external storage.
            if (!dir.exists() && !dir.mkdir()) {
                bitmap.recycle();
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
                return;
            }
            // The name is "image_" followed by year, month, day, hour, minute and second separated
            // by hyphens, then ".jpg", with the pattern formatted in the US locale.
            final String filename = dateFormat.format(new Date());
            final String fpath = Environment.getExternalStorageDirectory() + "/TouchTask/" + filename;
            final FileOutputStream fos;
            try {
                fos = new FileOutputStream(fpath);
            } catch (FileNotFoundException e) {
                bitmap.recycle();
                ret.putString("%errmsg", e.getMessage());
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, ret);
                return;
            }
            // The crop is written as JPEG at quality 100, and the compress result is not checked
            // before the path is reported.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            // The saved crop's absolute path is returned so the caller can use the file.
            ret.putString("%ttpath", fpath);
        }

        // The colour tree is built once per request and shared by the pixel and palette lookups,
        // and only when one of them needs it.
        final KdTree<NamedColor> tree = pixel != null || colors ? NamedColor.buildColorTree() : null;

        if (pixel != null) {
            try {
                // getPixel throws for coordinates outside the bitmap. The catch below then drops
                // the pixel keys and leaves the rest of the request running.
                final int p = bitmap.getPixel(pixel.x, pixel.y);
                final String name = NamedColor.findNearestName(tree, p);
                if (name != null) {
                    ret.putString("%ttpixelcolname", name);
                }
                // The full ARGB value is given in lowercase hex without leading zeros. Opaque red
                // 0xFFFF0000 becomes "ffff0000", while fully transparent black is "0".
                ret.putString("%ttpixelcolor", Integer.toHexString(p));
            } catch (Exception ignored) {
            }
        }

        if (colors) {
            try {
                Color primary = null;
                Color secondary = null;
                Color tertiary = null;
                // WallpaperColors exists from API 27, so on older devices only the palette keys
                // are filled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    final WallpaperColors wallpaperColors = WallpaperColors.fromBitmap(bitmap);
                    primary = wallpaperColors.getPrimaryColor();
                    secondary = wallpaperColors.getSecondaryColor();
                    tertiary = wallpaperColors.getTertiaryColor();
                }

                final Palette palette = Palette.from(bitmap).generate();
                // A swatch the palette did not find yields the default 0, which is reported as
                // "0".
                final int vibrant = palette.getVibrantColor(0);
                final int lightVibrant = palette.getLightVibrantColor(0);
                final int darkVibrant = palette.getDarkVibrantColor(0);
                final int muted = palette.getMutedColor(0);
                final int lightMuted = palette.getLightMutedColor(0);
                final int darkMuted = palette.getDarkMutedColor(0);

                // A name key appears only when the tree lookup finds a match, while the hex key is
                // always written.
                String name = NamedColor.findNearestName(tree, vibrant);
                if (name != null) {
                    ret.putString("%ttvibrantname", name);
                }
                ret.putString("%ttvibrant", Integer.toHexString(vibrant));

                name = NamedColor.findNearestName(tree, lightVibrant);
                if (name != null) {
                    ret.putString("%ttvibrantlightname", name);
                }
                ret.putString("%ttvibrantlight",
                    Integer.toHexString(lightVibrant));

                name = NamedColor.findNearestName(tree, darkVibrant);
                if (name != null) {
                    ret.putString("%ttvibrantdarkname", name);
                }
                ret.putString("%ttvibrantdark",
                    Integer.toHexString(darkVibrant));

                name = NamedColor.findNearestName(tree, muted);
                if (name != null) {
                    ret.putString("%ttmutedname", name);
                }
                ret.putString("%ttmuted", Integer.toHexString(muted));

                name = NamedColor.findNearestName(tree, lightMuted);
                if (name != null) {
                    ret.putString("%ttmutedlightname", name);
                }
                ret.putString("%ttmutedlight",
                    Integer.toHexString(lightMuted));

                name = NamedColor.findNearestName(tree, darkMuted);
                if (name != null) {
                    ret.putString("%ttmuteddarkname", name);
                }
                ret.putString("%ttmuteddark",
                    Integer.toHexString(darkMuted));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // No null check is made before this toArgb call. The secondary and tertiary
                    // colours below are checked, because WallpaperColors may leave them null.
                    name = NamedColor.findNearestName(tree, primary.toArgb());
                    if (name != null) {
                        ret.putString("%ttprimaryname", name);
                    }
                    ret.putString("%ttprimary",
                        Integer.toHexString(primary.toArgb()));

                    if (secondary != null) {
                        name = NamedColor.findNearestName(tree, secondary.toArgb());
                        if (name != null) {
                            ret.putString("%ttsecondaryname", name);
                        }
                        ret.putString("%ttsecondary",
                            Integer.toHexString(secondary.toArgb()));
                    }

                    if (tertiary != null) {
                        name = NamedColor.findNearestName(tree, tertiary.toArgb());
                        if (name != null) {
                            ret.putString("%tttertiaryname", name);
                        }
                        ret.putString("%tttertiary",
                            Integer.toHexString(tertiary.toArgb()));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Compare runs after crop, so a crop request compares the cropped image against the other
        // file.
        if (compare != null) {
            final DocumentFile source2 =
                ImageSources.resolve(this, compare, flipperHelper.resolveRoot(this, Uri.parse(compare)));
            // A failure here sends a fresh bundle with only the error, so the crop path and colour
            // keys gathered so far are not returned.
            if (source2 == null || !source2.canRead()) {
                final Bundle err = new Bundle();
                err.putString("%errmsg", getString(R.string.file_not_accessible));
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, err);
                return;
            }

            final InputStream stream2;
            try {
                stream2 = getContentResolver().openInputStream(source2.getUri());
            } catch (Exception e) {
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
                return;
            }
            Bitmap bitmap2 = null;
            try {
                bitmap2 = BitmapFactory.decodeStream(stream2);
                // sameAs is true only when both bitmaps have the same dimensions, configuration
                // and pixel data. A second file that does not decode compares as false rather than
                // failing.
                if (bitmap2 != null && bitmap2.sameAs(bitmap)) {
                    ret.putString("%ttcmpresult", Boolean.TRUE.toString());
                } else {
                    ret.putString("%ttcmpresult", Boolean.FALSE.toString());
                }
            } catch (Exception | OutOfMemoryError e) {
                TaskerPlugin.Setting.signalFinish(this, feedback, 2, null);
                return;
            } finally {
                if (bitmap2 != null) {
                    bitmap2.recycle();
                }
                if (stream2 != null) {
                    try {
                        stream2.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // The main bitmap is freed only after every query step has read it, and then the gathered
        // keys are sent as a success.
        bitmap.recycle();
        TaskerPlugin.Setting.signalFinish(this, feedback, -1, ret);
    }
}
