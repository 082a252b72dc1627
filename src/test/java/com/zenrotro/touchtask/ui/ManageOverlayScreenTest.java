/*
 * Robolectric tests of the overlay edit screen FireManageOverlay and of IconLoader. The loader
 * test shows an uncached app on a row, then a cached one, and checks that the late icon does not
 * replace the cached one once it arrives. The screen test fills the form as a user would. It picks
 * an image from a document (tree grant first, then the document picker), then from the app picker,
 * which it runs for real. It sets two colours and coordinates, saves, and checks the blurb and the
 * bundle keys of the result.
 */
package com.zenrotro.touchtask.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.rarepebble.colorpicker.ColorPickerView;
import com.zenrotro.touchtask.Host;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.icons.BitmapCache;
import com.zenrotro.touchtask.ui.icons.IconLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import app.commands.OverlayAction;

/** The overlay edit screen: image from storage or from an app, colours, save. */
@RunWith(RobolectricTestRunner.class)
public class ManageOverlayScreenTest {
	/**
	 * Prefix of the saved bundle keys; each key is this prefix plus a name such as TYPE, IMAGE or
	 * COORD.
	 */
	private static final String EXTRA = "com.zenrotro.touchtask.extra.";

	/** Picks a colour in the screen's colour dialog and confirms it. */
	private static void pickColour(FireManageOverlay screen, int button, int colour) {
		screen.findViewById(button).performClick();
		// Idled so that the colour dialog is shown before getLatestAlertDialog reads it.
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ColorPickerView) dialog.findViewById(R.id.colorPicker)).setColor(colour);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Runs the app picker as Android would for the screen's request, and returns its result. */
	private static Intent pickFirstApp(Intent request) throws InterruptedException {
		// Built with the screen's own request intent, so the picker gets the same extras as when
		// Android starts it.
		SelectAppImageActivity picker = Robolectric.buildActivity(SelectAppImageActivity.class, request).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		// Polls up to 100 times at 20 ms, about two seconds, idling the main looper each time so
		// that the loaded list can reach the grid.
		for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
			Thread.sleep(20); // the app list loads in the background
			Host.idle();
		}
		// The later assertion expects this app's own launcher icon, so position 0 holds this app
		// in the test's package list.
		grid.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// This result is what the test hands to receiveResult, as Android would return it to the
		// screen.
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void aRowReusedForACachedAppKeepsThatAppsIcon() throws InterruptedException {
		BitmapCache<String> cache = new BitmapCache<>();
		Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		cache.put("org.cached", cached);
		// The cache is passed in so the test can fill it beforehand and watch the background load
		// land in it.
		IconLoader loader = new IconLoader(Host.app(), cache);
		ImageView row = new ImageView(Host.app());
		String pending = "org.late";
		// An 8x8 icon, so the late load has a bitmap to cache that differs from the 4x4 cached
		// one.
		shadowOf(Host.app().getPackageManager()).setApplicationIcon(pending,
				new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		loader.display(pending, row);
		loader.display("org.cached", row);
		// Waits up to about two seconds for the background load to put the late icon in the cache.
		for (int i = 0; i < 100 && cache.get(pending) == null; i++) Thread.sleep(20);
		Thread.sleep(100); // the loader posts the late icon after caching it
		Host.idle();
		// assertSame checks identity: the row must still hold the very bitmap put in the cache.
		assertSame(cached, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}

	@Test
	public void imageFromStorageOrAppColoursAndSave() throws InterruptedException {
		// The read permission and a primary volume make the storage path ask for the primary tree.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivityTest.addVolume("primary", true);
		// Opens the screen through the host's edit action with no earlier bundle and all
		// capabilities.
		FireManageOverlay screen = Host.edit(FireManageOverlay.class,
				"com.twofortyfouram.locale.intent.action.EDIT_SETTING", null, Host.ALL_CAPABILITIES).get();
		ShadowActivity shadow = shadowOf(screen);
		// The screen opens with a dialog; its positive button is pressed to reach the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) screen.findViewById(R.id.editTextName)).setText("ov");
		EditText image = screen.findViewById(R.id.editTextImage);

		// From storage: the storage grant, then the document picker.
		screen.findViewById(R.id.imageButtonIcon).performClick();
		// With no tree granted yet, the image button asks for the tree before it opens any
		// document picker.
		IntentForResult grant = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());
		shadow.receiveResult(grant.intent, Activity.RESULT_OK, MainActivityTest.treeGrant("primary:"));
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.png");
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
		// The document's URI string itself goes into the image field.
		assertEquals(document.toString(), image.getText().toString());

		// From an app: its icon as an android.resource URI.
		screen.findViewById(R.id.imageButtonIconApp).performClick();
		IntentForResult app = shadow.getNextStartedActivityForResult();
		assertEquals(SelectAppImageActivity.class.getName(), app.intent.getComponent().getClassName());
		shadow.receiveResult(app.intent, Activity.RESULT_OK, pickFirstApp(app.intent));
		assertEquals("android.resource://com.zenrotro.touchtask/drawable/ic_launcher", image.getText().toString());

		// A colour is never fully transparent: alpha is raised to 0x22.
		pickColour(screen, R.id.imageButtonColorText, 0x00ff0000);
		pickColour(screen, R.id.imageButtonColorBck, 0xff000080);
		((EditText) screen.findViewById(R.id.editTextCoordinates)).setText("10 20");
		// Saving finishes the screen and sets the result intent read below.
		shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_save);

		assertTrue(screen.isFinishing());
		Intent result = shadow.getResultIntent();
		// The blurb is "Create overlay " followed by the name typed in.
		assertEquals("Create overlay ov", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		Bundle bundle = result.getBundleExtra(Host.EXTRA_BUNDLE);
		assertTrue(new OverlayAction().isBundleValid(bundle));
		assertEquals(0, bundle.getInt(EXTRA + "TYPE"));
		// IMAGE holds the last image chosen, the app icon URI, which replaced the document.
		assertEquals(image.getText().toString(), bundle.getString(EXTRA + "IMAGE"));
		// 0x00ff0000 has alpha 0, so it is saved with alpha 0x22; the opaque 0xff000080 keeps its
		// alpha.
		assertEquals("#22ff0000", bundle.getString(EXTRA + "TEXT_COLOR"));
		assertEquals("#ff000080", bundle.getString(EXTRA + "BCK_COLOR"));
		assertEquals("10 20", bundle.getString(EXTRA + "COORD"));
	}
}
