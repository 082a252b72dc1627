/*
 * Covers two jobs of the image edit screens: the named colour list, which copies a colour to the
 * clipboard, and the storage permission request that comes before the document picker on the OCR
 * screen. Both screens are opened through Host.edit with no saved bundle and no host capabilities.
 */
package com.zenrotro.touchtask.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.services.NamedColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The image screens' own jobs: the colour list and the storage flow before the file picker. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {
    /**
     * Opens a setting screen with no saved bundle and capabilities 0, and returns the created
     * activity.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Host.edit(screen, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, 0).get();
    }

    @Test
    public void colourListCopiesAColourToTheClipboard() {
        // AsyncTask work runs at once on the calling thread, so the colour list is ready when the
        // dialog is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FireQueryImage screen = open(FireQueryImage.class);
        shadowOf(screen).clickMenuItem(R.id.showColors);
        Host.idle();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(NamedColor.allColors().size(), list.getAdapter().getCount());
        // Searches the adapter for "Red"; the loop expects that entry to exist.
        int red = 0;
        while (!"Red".equals(((NamedColor) list.getAdapter().getItem(red)).getName())) red++;
        shadowOf(list).performItemClick(red);

        // The clipboard gets the name and the ARGB hex, separated by a space.
        assertEquals("Red ffff0000", Host.app().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals(Host.app().getString(R.string.to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ocrBrowseAsksStorageAccessBeforeThePicker() {
        // With read access denied, tapping browse must ask for it first.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FirePerformOcr screen = open(FirePerformOcr.class);
        screen.findViewById(R.id.imageButtonBrowse).performClick();
        IntentForResult ask = Host.permissionRequest(screen);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertEquals(3, ask.requestCode);

        // Granting the request opens the document picker, and the picked URI is written into the
        // path field.
        Host.answer(screen, ask, PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/a.png")));
        assertEquals("content://docs/a.png", ((EditText) screen.findViewById(R.id.filePath)).getText().toString());
    }
}
