/*
 * Drives the image jobs end to end under Robolectric. Each test fills an edit screen through its
 * views, saves it to get the plugin bundle, and fires that bundle through Host as the host app
 * would. It then runs HelperService by hand on the service intent the fire started and checks the
 * last completion broadcast. Success is read as result code -1 with output variables, and failure
 * as 2, often with an %errmsg text taken from the app's strings. Inputs are small PNGs in a
 * temporary folder, and camera permission and features are changed only inside the face test.
 */
package com.zenrotro.touchtask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import app.commands.ImageQueryCommand;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.FireFaceDetection;
import com.zenrotro.touchtask.ui.FirePerformOcr;
import com.zenrotro.touchtask.ui.FireQueryImage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** The image jobs: bundles saved by the edit screens as the host opens them, run by HelperService. */
@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {
    /**
     * Prefix of the bundle keys the edit screens write; tests append a key such as FILE_PATH to
     * change a saved bundle without reopening its screen.
     */
    private static final String EXTRA = "com.zenrotro.touchtask.extra.";

    /**
     * Gives each test a fresh directory for its PNGs, which JUnit deletes afterwards, so image
     * paths are never shared between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application; its shadow records granted permissions, started services and
     * posted notifications.
     */
    private final Application app = Host.app();

    /**
     * Runs before each test so reading and writing the image files is not refused for lack of
     * storage permission; camera permission is deliberately not granted here.
     */
    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Opens the screen with the edit-setting action and a null previous bundle, so it starts from
     * its defaults.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Host.edit(screen, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, 0).get();
    }

    /** Opens the edit screen as the host does, lets edit fill it, saves it and returns its bundle. */
    static <T extends Activity> Bundle edit(Class<T> screen, Consumer<T> edit) {
        T activity = open(screen);
        edit.accept(activity);
        // Clicking save finishes the screen, and its result intent carries the saved bundle under
        // Host.EXTRA_BUNDLE, as the host would receive it.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        return shadowOf(activity).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
    }

    /**
     * Throws ClassCastException if the view with that id is not an EditText.
     */
    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Fires the saved bundle as the host does, with a timeout hint, and runs HelperService on the
     * request that FireReceiver started. Returns the completion broadcast.
     */
    Intent fire(Bundle bundle, int timeoutMs) {
        // The receiver must answer 3 at once; the job itself runs only when the service below
        // handles the request.
        assertEquals(3, Host.send(Host.fire(bundle, timeoutMs)).code);
        // Pops the next service intent FireReceiver started, so repeated fires in one test are
        // handled in order.
        Intent request = shadowOf(app).getNextStartedService();
        // buildService only creates the service; onHandleIntent is called directly so the job runs
        // synchronously on the test thread before completions are read.
        HelperService service = Robolectric.buildService(HelperService.class, request).create().get();
        service.onHandleIntent(request);
        // Takes the last completion because earlier fires in the same test left theirs in the list
        // too.
        List<Intent> completions = Host.completions();
        return completions.get(completions.size() - 1);
    }

    static int code(Intent done) {
        return Host.resultCode(done);
    }

    /**
     * Variables returned to the host, keyed by names such as %ttpath or %errmsg.
     */
    static Bundle vars(Intent done) {
        return done.getBundleExtra(Host.VARIABLES);
    }

    /**
     * Writes the bitmap as PNG and returns the absolute path the job will read; PNG ignores the
     * quality value of 100.
     */
    String png(String name, Bitmap bitmap) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** An image of two halves, red on the left and blue on the right. */
    String twoHalves(String name) throws Exception {
        // 20 by 10 pixels: eraseColor paints all red, then the loop repaints columns 10 to 19
        // blue.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) bitmap.setPixel(x, y, Color.BLUE);
        }
        return png(name, bitmap);
    }

    /**
     * A 10 by 10 image of one colour, for comparisons and as a blank page.
     */
    String solid(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(name, bitmap);
    }

    /**
     * Types the path, crop, pixel and compare fields, sets the palette switch and fires with a 30
     * s timeout hint.
     */
    Intent queryImage(String file, String crop, String pixel, String compare, boolean palette) {
        Bundle bundle = edit(FireQueryImage.class, screen -> {
            type(screen, R.id.editTextFilePath, file);
            type(screen, R.id.editTextCropInfo, crop);
            type(screen, R.id.editTextPixel, pixel);
            type(screen, R.id.editTextComparePath, compare);
            ((Switch) screen.findViewById(R.id.checkBoxPalette)).setChecked(palette);
        });
        return fire(bundle, 30000);
    }

    @Test
    public void queryImageCropsReadsPixelPaletteAndCompares() throws Exception {
        String halves = twoHalves("halves.png");
        // Crop 10 0 10 10 on the 20 by 10 image keeps the blue right half, so pixel 0 0 of the
        // result reads ff0000ff, the hex of Color.BLUE, named Blue.
        Intent done = queryImage(halves, "10 0 10 10", "0 0", "", true);

        assertEquals(-1, code(done));
        Bundle vars = vars(done);
        assertTrue(new File(vars.getString("%ttpath")).isFile());
        assertEquals("ff0000ff", vars.getString("%ttpixelcolor"));
        assertEquals("Blue", vars.getString("%ttpixelcolname"));
        // Only the first six hex digits of the vibrant swatch are checked, leaving its last byte
        // free.
        assertTrue(vars.getString("%ttvibrant").startsWith("ff0000"));
        assertEquals("Blue", vars.getString("%ttvibrantname"));
        // Two files with identical pixels compare equal even under different names.
        assertEquals("true", vars(queryImage(halves, "", "", twoHalves("copy.png"), false))
                .getString("%ttcmpresult"));
    }

    @Test
    public void queryImageFailures() throws Exception {
        // A bundle without a file makes the service throw; the host still gets an answer.
        assertEquals(2, code(fire(ImageQueryCommand.newImageQueryBundle(null, null, "0 0", null, false), 30000)));

        String halves = twoHalves("halves.png");
        // Against a solid blue 10 by 10 image the 20 by 10 halves compare false instead of
        // failing.
        assertEquals("false", vars(queryImage(halves, "", "", solid("blue.png", Color.BLUE), false))
                .getString("%ttcmpresult"));

        // 15 0 10 10 would reach column 25 of a 20-pixel-wide image and is refused with
        // crop_parameters_error.
        Intent badCrop = queryImage(halves, "15 0 10 10", "", "", false);
        assertEquals(2, code(badCrop));
        assertEquals(app.getString(R.string.crop_parameters_error), vars(badCrop).getString("%errmsg"));

        // A path in the folder that was never written fails with file_not_accessible.
        Intent missing = queryImage(new File(folder.getRoot(), "none.png").getPath(), "", "0 0", "", false);
        assertEquals(2, code(missing));
        assertEquals(app.getString(R.string.file_not_accessible), vars(missing).getString("%errmsg"));
    }

    @Test
    public void barcodeScanDecodesAQrCode() throws Exception {
        // Encodes the text with ZXing and paints each module black or white into a 200 by 200
        // bitmap, so the scan has a known answer.
        BitMatrix matrix = new QRCodeWriter().encode("touchtask", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        String qr = png("qr.png", bitmap);
        // Spinner position 1 selects the barcode scan; the OCR test below leaves the spinner at
        // its default position 0.
        Bundle bundle = edit(FirePerformOcr.class, screen -> {
            ((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(1);
            type(screen, R.id.filePath, qr);
        });
        Intent done = fire(bundle, 30000);

        assertEquals(-1, code(done));
        assertEquals(Collections.singletonList("touchtask"), vars(done).getStringArrayList("%ttbarcodes"));

        // Reuses the saved bundle with only its path changed to a missing file, which makes the
        // scan fail.
        bundle.putString(EXTRA + "FILE_PATH", folder.getRoot() + "/none.png");
        assertEquals(2, code(fire(bundle, 30000)));
    }

    @Test
    public void ocrRunsThroughTheRecognizer() throws Exception {
        // A blank white page holds no text, so the job succeeds with an empty %tttexts list.
        String page = solid("page.png", Color.WHITE);
        Bundle bundle = edit(FirePerformOcr.class, screen -> type(screen, R.id.filePath, page));
        Intent done = fire(bundle, 30000);
        assertEquals(-1, code(done));
        assertEquals(Collections.emptyList(), vars(done).getStringArrayList("%tttexts"));

        bundle.putString(EXTRA + "FILE_PATH", folder.getRoot() + "/none.png");
        Intent missing = fire(bundle, 30000);
        assertEquals(2, code(missing));
        // For the same missing file the OCR path reports file_path_not_valid, not the image
        // query's file_not_accessible.
        assertEquals(app.getString(R.string.file_path_not_valid), vars(missing).getString("%errmsg"));
    }

    /**
     * True if any posted notification is on the permission_channel channel.
     */
    boolean permissionNotified() {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("permission_channel".equals(notification.getChannelId())) return true;
        }
        return false;
    }

    @Test
    public void faceDetectionChecksCameraThenTimesOut() {
        // Spinner position 1 on this screen saves CAMERA as 0, as asserted next.
        Bundle back = edit(FireFaceDetection.class,
                screen -> ((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(1));
        assertEquals(0, back.getInt(EXTRA + "CAMERA"));

        // Past a failed check the stand-in camera would give no face: -1 with no eyes after 30 s.
        assertEquals(2, code(fire(back, 60000)));
        // Without camera permission the job fails and a notification asks the user for it.
        assertTrue(permissionNotified());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Permission alone is not enough: with no camera feature reported the job still fails.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals(2, code(fire(back, 60000)));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The host's 300 ms hint bounds the wait, not the 30 s default.
        long start = System.nanoTime();
        assertEquals(2, code(fire(back, 300)));
        long waited = System.nanoTime() - start;
        // Measured with nanoTime: at least 300_000_000 ns, and under 10 s, so a wait of the 30 s
        // default would fail the test.
        assertTrue(waited >= 300_000_000L && waited < 10_000_000_000L);
    }

}
