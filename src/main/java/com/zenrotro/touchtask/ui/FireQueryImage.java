/*
 * Configures an image query: the user names an image, and optionally a second image to compare
 * against, a crop box, a pixel and a palette switch, and these are checked and packed into a
 * result bundle. Tapping a browse button runs a small state flow. It asks for storage read
 * permission, then for stored access to primary storage, then to the SD card, and then opens the
 * system document picker. Each outside answer comes back through onRequestPermissionsResult or
 * onActivityResult, which raise the matching flow event. Separately, a background task builds a
 * named colour list for a dialog whose rows copy a colour to the clipboard.
 */
package com.zenrotro.touchtask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import app.commands.ImageQueryCommand;
import common.android.support.utils.PermissionRequesterProvider;
import common.android.support.utils.PermissionRequester;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.EasyFlow;
import com.apipas.easyflow.android.Event;
import com.apipas.easyflow.android.FlowBuilder;
import com.apipas.easyflow.android.State;
import com.apipas.easyflow.android.Transition;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootHelper;
import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.services.NamedColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on the browse and variable buttons and for row clicks in the colour dialog.
 * It also hands its PermissionRequester to whatever asks through PermissionRequesterProvider.
 */
public class FireQueryImage extends AbstractLocaleActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PermissionRequesterProvider {
    // Define flow
    private EasyFlow flow;

    // Define flow steps
    private State abortStep = FlowBuilder.state("ABORT");
    /**
     * The flow runs ASK_PERMISSION, then ASK_PRIMARY_STORAGE, then ASK_SD_STORAGE, then
     * SHOW_FILE_PICKER, and ends early at ABORT if permission is refused.
     */
    private State askPermissionStep = FlowBuilder.state("ASK_PERMISSION");
    private State askPrimaryStorageStep = FlowBuilder.state("ASK_PRIMARY_STORAGE");
    private State askSdStorageStep = FlowBuilder.state("ASK_SD_STORAGE");
    private State showFilePickerStep = FlowBuilder.state("SHOW_FILE_PICKER");

    // Define events
    private Event permissionGranted = FlowBuilder.event();
    /**
     * Raised when any requested permission comes back not granted, and it ends the flow at
     * abortStep.
     */
    private Event permissionDenied = FlowBuilder.event();
    /**
     * Raised after the primary storage step is settled, whether access was granted, refused or
     * skipped.
     */
    private Event primaryStorageGranted = FlowBuilder.event();
    private Event sdStorageGranted = FlowBuilder.event();
    /**
     * Raised from onActivityResult for request codes 1 and 2, whether or not an image was chosen.
     */
    private Event filePickerDone = FlowBuilder.event();

    // Define flow helpers
    private PermissionRequester permissionRequester = new PermissionRequester(this);
    /**
     * Created in setupPlugin. Saved grants are kept under the keys "defroot" and "defsdcard".
     */
    private RootHelper storageHelper;

    /**
     * These are assigned in setupPlugin, and every getter and the validation below read them, so
     * setupPlugin must run first.
     */
    private EditText filePathEdit, cropEdit, compareEdit, pixelEdit;
    private Switch paletteSwitch;

    /**
     * Stays null until ColorDialogTask builds it, and onItemClick ignores clicks until then.
     */
    private TaskListAdapter colorAdapter;
    /**
     * Not null while a colour list is being built, which keeps a second menu tap from starting
     * another task.
     */
    private ColorDialogTask colorTask;
    private AlertDialog colorDialog;

    public FireQueryImage() {
        super(ImageQueryCommand.class);
    }

    @Override
    public PermissionRequester getPermissionRequester() {
        return permissionRequester;
    }

    @Override
    protected boolean handleDefaultMenuItem(MenuItem item) {
        // While a task is already running, a tap is still consumed but starts nothing new.
        if (item.getItemId() == R.id.showColors) {
            if (colorTask == null) {
                colorTask = new ColorDialogTask();
                colorTask.execute(this);
            }

            return true;
        }

        return super.handleDefaultMenuItem(item);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_query_image, filePathEdit.getText().toString());
    }

    @Override
    protected Bundle getResultBundle() {
        // The field text is passed exactly as typed. The format checks live in
        // isConfigurationValid.
        return ImageQueryCommand.newImageQueryBundle(filePathEdit.getText().toString(), cropEdit.getText().toString(),
                pixelEdit.getText().toString(), compareEdit.getText().toString(), paletteSwitch.isChecked());
    }

    @Override
    protected List<String> getIntentVariables() {
        // Each entry is the variable name, a newline, then its title and a newline. For example, a
        // non-empty pixel field adds "%ttpixelcolor\n<title>\n". Only %ttpath also carries a
        // description line.
        List<String> list = new ArrayList<String>();

        // A crop box is set, so %ttpath is offered.
        if (!cropEdit.getText().toString().isEmpty()) {
            String name = "%ttpath";
            String content = getString(R.string.ttpath_title) + "\n" + getString(R.string.ttpath_desc);
            list.add(name + "\n" + content);
        }

        // A pixel is set, so the pixel colour and its colour name are offered.
        if (!pixelEdit.getText().toString().isEmpty()) {
            String name = "%ttpixelcolor";
            String content = getString(R.string.ttpixelcolor_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttpixelcolname";
            content = getString(R.string.ttpixelcolorname_title) + "\n";
            list.add(name + "\n" + content);
        }

        // The palette switch adds twelve variables: a value and a name for each of six swatches
        // (vibrant, vibrant light, vibrant dark, muted, muted light and muted dark).
        if (paletteSwitch.isChecked()) {
            String name = "%ttvibrant";
            String content = getString(R.string.ttvibrant_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttvibrantname";
            content = getString(R.string.ttvibrantname_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttvibrantlight";
            content = getString(R.string.ttvibrantlight_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttvibrantlightname";
            content = getString(R.string.ttvibrantlightname_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttvibrantdark";
            content = getString(R.string.ttvibrantdark_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttvibrantdarkname";
            content = getString(R.string.ttvibrantdarkname_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmuted";
            content = getString(R.string.ttmuted_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmutedname";
            content = getString(R.string.ttmutedname_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmutedlight";
            content = getString(R.string.ttmutedlight_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmutedlightname";
            content = getString(R.string.ttmutedlightname_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmuteddark";
            content = getString(R.string.ttmuteddark_title) + "\n";
            list.add(name + "\n" + content);

            name = "%ttmuteddarkname";
            content = getString(R.string.ttmuteddarkname_title) + "\n";
            list.add(name + "\n" + content);

            // On API 27 (O_MR1) and later, six more are offered: primary, secondary and tertiary,
            // each with a name. An enabled palette therefore lists eighteen there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                name = "%ttprimaryname";
                content = getString(R.string.ttprimaryname_title) + "\n";
                list.add(name + "\n" + content);

                name = "%ttprimary";
                content = getString(R.string.ttprimary_title) + "\n";
                list.add(name + "\n" + content);

                name = "%ttsecondaryname";
                content = getString(R.string.ttsecondaryname_title) + "\n";
                list.add(name + "\n" + content);

                name = "%ttsecondary";
                content = getString(R.string.ttsecondary_title) + "\n";
                list.add(name + "\n" + content);

                name = "%tttertiaryname";
                content = getString(R.string.tttertiaryname_title) + "\n";
                list.add(name + "\n" + content);

                name = "%tttertiary";
                content = getString(R.string.tttertiary_title) + "\n";
                list.add(name + "\n" + content);
            }
        }

        // A compare image adds the single comparison result variable.
        if (!compareEdit.getText().toString().isEmpty()) {
            String name = "%ttcmpresult";
            String content = getString(R.string.ttcmpresult_title) + "\n";
            list.add(name + "\n" + content);
        }

        return list;
    }

    @Override
    protected List<String> getBundleVariables() {
        // The FILE extra is always listed. CROP and PIXEL are listed only when their fields are
        // non-empty.
        List<String> list = new ArrayList<String>();

        list.add("com.zenrotro.touchtask.extra.FILE");

        if (!cropEdit.getText().toString().isEmpty()) {
            list.add("com.zenrotro.touchtask.extra.CROP");
        }

        if (!pixelEdit.getText().toString().isEmpty()) {
            list.add("com.zenrotro.touchtask.extra.PIXEL");
        }

        return list;
    }

    @Override
    protected void inflateHelpMenu(Menu menu) {
        // This menu supplies the showColors item handled in handleDefaultMenuItem.
        getMenuInflater().inflate(R.menu.menu_with_colors, menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the main image and code 2 is the compare image. These are the mode values
        // onClick puts in CustomContext, which the picker step uses as the request code.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.d("Tag", uri.toString());
                    if (requestCode == 2)
                        compareEdit.setText(uri.toString());
                    else
                        filePathEdit.setText(uri.toString());
                }
            }

            // Raised even on cancel, so the flow leaves the picker step either way.
            filePickerDone.trigger(flow.getContext());
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Keeps the returned grant under "defroot", which requestPrimaryStorage looks up
                // on later runs.
                storageHelper.saveRoot(this, "defroot", data);
            }
            if (resultCode == RESULT_CANCELED) {
                // A refusal is remembered, and askPrimaryStorageStep then skips this picker.
                // Nothing in this class clears the flag.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("primary_no_grant", true).apply();
            }
            // Advances on every result, so refusing primary storage still leads on to the SD card
            // step and the image picker.
            primaryStorageGranted.trigger(flow.getContext());
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // Keeps the returned SD card grant under "defsdcard" for requestSdStorage.
                storageHelper.saveRoot(this, "defsdcard", data);
            }
            if (resultCode == RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sdcard_no_grant", true).apply();
            }
            // Advances whatever the result, just as for primary storage.
            sdStorageGranted.trigger(flow.getContext());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonBrowse || view.getId() == R.id.imageButtonBrowseFile) {
            // The compare browse button gives mode 2 and the file browse button gives mode 1. Each
            // tap starts the flow again from the permission step.
            CustomContext fc = new CustomContext(view.getId() == R.id.imageButtonBrowse ? 2 : 1);
            flow.start(fc);
        } else {
            // The only other buttons routed here are the four variable buttons set up in
            // setupPlugin.
            showVariablesDialog (view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A colour list still being built is cancelled, so its dialog never shows on a destroyed
        // activity.
        if (colorTask != null)
            colorTask.cancel(true);
        // A dialog still showing is dismissed so its window is not left attached to the finished
        // activity.
        if (colorDialog != null && colorDialog.isShowing())
            colorDialog.dismiss();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Row taps that arrive before the adapter exists are dropped.
        if (colorAdapter == null)
            return;

        NamedColor color = (NamedColor) colorAdapter.getItem(position);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        // The clip label is the colour name. The text is the name, a space, then the toHex output.
        ClipData clip = ClipData.newPlainText(color.getName(), color.getName() + " " + color.toHex());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single result other than PERMISSION_GRANTED raises permissionDenied. The request
        // code is not checked, and an empty results array falls through to permissionGranted.
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                permissionDenied.trigger(flow.getContext());
                return;
            }
        }
        permissionGranted.trigger(flow.getContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle written here is the one setupPlugin hands to flow.restoreState when the
        // activity is recreated.
        flow.saveState(outState);
    }

    @Override
    protected void setupPlugin (Bundle savedInstanceState, Bundle intentBundle) {
        // Order matters here: views first, then storageHelper, then the flow, and only then
        // restoring state, because restoreState needs the built flow.
        setContentView(R.layout.fire_query_image);

        filePathEdit = (EditText) findViewById(R.id.editTextFilePath);
        cropEdit = (EditText) findViewById(R.id.editTextCropInfo);
        compareEdit = (EditText) findViewById(R.id.editTextComparePath);
        pixelEdit = (EditText) findViewById(R.id.editTextPixel);
        paletteSwitch = (Switch) findViewById(R.id.checkBoxPalette);
        ((ImageButton)findViewById(R.id.imageButtonBrowse)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.imageButtonBrowseFile)).setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.imageButtonPixelVar);
        // Each variable button is paired with its field and also sent to onClick, which opens the
        // variables dialog for that button id.
        linkButtonToEditText(button, pixelEdit);
        button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.imageButtonBrowseVar);
        linkButtonToEditText(button, compareEdit);
        button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.imageButtonCropVar);
        linkButtonToEditText(button, cropEdit);
        button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.imageButtonBrowseFileVar);
        linkButtonToEditText(button, filePathEdit);
        button.setOnClickListener(this);

        // Must exist before any flow step enters, because the storage steps call it.
        storageHelper = new RootHelper(this);

        setupFlow();

        // On a fresh start, the fields are filled from a valid incoming bundle. On recreation only
        // the flow state is restored here. A missing PALETTE key reads as false.
        if (savedInstanceState == null && isBundleValid(intentBundle)) {
            filePathEdit.setText(intentBundle.getString("com.zenrotro.touchtask.extra.FILE"));
            cropEdit.setText(intentBundle.getString("com.zenrotro.touchtask.extra.CROP"));
            compareEdit.setText(intentBundle.getString("com.zenrotro.touchtask.extra.COMPARE"));
            pixelEdit.setText(intentBundle.getString("com.zenrotro.touchtask.extra.PIXEL"));
            paletteSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.touchtask.extra.PALETTE"));
        } else if (savedInstanceState != null) {
            flow.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean isConfigurationValid () {
        // The image path is required.
        if (filePathEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        // At least one query must be asked for: a compare image, a crop box, a pixel or the
        // palette.
        if (compareEdit.getText().toString().isEmpty() && cropEdit.getText().toString().isEmpty() &&
                pixelEdit.getText().toString().isEmpty() && !paletteSwitch.isChecked()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }


        // The crop is either four tokens split on single spaces, each an integer or a variable
        // reference, or one variable reference for the whole field. For example, "10 20 300 400"
        // and "10 %top 300 400" pass. "10  20 300" splits into "10", "", "20" and "300", and the
        // empty token fails both checks.
        if (!cropEdit.getText().toString().isEmpty()) {
            String[] parts = cropEdit.getText().toString().split(" ");
            if (parts.length == 4) {
                for (String s : parts) {
                    try {
                        // parseInt also accepts a sign, so "-5" counts as a number here.
                        Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        // A reference is %, then at least two word characters with no underscore
                        // at either end, optionally followed by a parenthesised number or
                        // variable. %crop, %arr(2) and %arr(%i) match, but %a is too short.
                        // matches() must cover the whole token.
                        String pattern = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
                        if (!s.matches(pattern)) {
                            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            } else {
                String pattern = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
                if (!cropEdit.getText().toString().matches(pattern)) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        // The pixel follows the same rules with two tokens, x and y, as in "120 45" or "%x %y", or
        // a single variable reference.
        if (!pixelEdit.getText().toString().isEmpty()) {
            String[] parts = pixelEdit.getText().toString().split(" ");
            if (parts.length == 2) {
                for (String s : parts) {
                    try {
                        Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        String pattern = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
                        if (!s.matches(pattern)) {
                            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            } else {
                String pattern = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
                if (!pixelEdit.getText().toString().matches(pattern)) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Carries the picker mode through the flow. Mode 1 or 2 becomes the request code for the
     * document picker.
     */
    private static class CustomContext extends FlowContext {
        private int mode;

        // The following code allows this object to be passed as extra
        // parameter in an Intent
        public static final Parcelable.Creator<CustomContext> CREATOR
                = new Parcelable.Creator<CustomContext>() {
            @Override
            public CustomContext createFromParcel(Parcel in) {
                return new CustomContext(in);
            }

            @Override
            public CustomContext[] newArray(int size) {
                return new CustomContext[size];
            }
        };

        // Build context passing mode initial value
        public CustomContext(int i) {
            // The mode is fixed at construction and has no setter.
            mode = i;
        }

        @Override
        public int describeContents() {
            return super.describeContents();
        }

        public int getMode () {
            return mode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The mode is written after the superclass's fields, and the Parcel constructor must
            // read it back in the same order.
            dest.writeInt(mode);
        }

        protected CustomContext(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel wrote: superclass fields first, then mode.
            mode = in.readInt();
        }
    }

    private void setupFlow() {
        // Names the flow "main" and starts it at askPermissionStep.
        FlowBuilder builder = FlowBuilder.from(askPermissionStep, "main");
        // Transitions are built from the inner end outward: sdStorageGranted finishes at the
        // picker, primaryStorageGranted leads to the SD step, and permissionGranted leads to the
        // primary step. A denial finishes at abortStep.
        Transition primaryTransition = permissionGranted.to(askPrimaryStorageStep);
        Transition sdTransition = primaryStorageGranted.to(askSdStorageStep);
        sdTransition.transit(sdStorageGranted.finish(showFilePickerStep));
        primaryTransition.transit(sdTransition);
        builder.transit(primaryTransition, permissionDenied.finish(abortStep));
        flow = builder.build();

        askPermissionStep.whenEnter((step, context) -> {
            Map<String, Integer> permissionReasons = new HashMap<>();
            // Only external storage read permission is asked for, paired with the reason string
            // the requester can show.
            permissionReasons.put(Manifest.permission.READ_EXTERNAL_STORAGE,R.string.reason_read_external_storage);
            // checkAndRequest returns true when nothing needs asking. Otherwise the answer
            // arrives in onRequestPermissionsResult with request code 5, which raises
            // permissionGranted or permissionDenied.
            if (permissionRequester.checkAndRequest(permissionReasons, 5)) {
                permissionGranted.trigger(context);
            }
        });

        askPrimaryStorageStep.whenEnter((step, context) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Check the user has not explicitely refused it
            if (prefs.getBoolean("primary_no_grant", false)) {
                primaryStorageGranted.trigger(context);
            } else {
                // A true result means no storage picker was launched, so the flow moves on at
                // once. A false result waits for request code 3 in onActivityResult.
                if (requestPrimaryStorage()) {
                    primaryStorageGranted.trigger(context);
                }
            }
        });

        askSdStorageStep.whenEnter((step, context) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Check the user has not explicitely refused it
            if (prefs.getBoolean("sdcard_no_grant", false)) {
                sdStorageGranted.trigger(context);
            } else {
                // A true result moves on at once. A false result waits for request code 4 in
                // onActivityResult.
                if (requestSdStorage()) {
                    sdStorageGranted.trigger(context);
                }
            }
        });

        showFilePickerStep.whenEnter((step, context) -> {
            // The document picker returns a content URI, which onActivityResult writes into the
            // path field as text.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Filter to only show results that can be "opened", such as
            // a file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Filter to show only images, using the image MIME data type.
            intent.setType("image/*");

            // Asks the picker to show only items stored on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // Start the file picker to let the user input their choice
            CustomContext fc = FlowContext.cast(context, CustomContext.class);
            // The mode from onClick sets the request code, which decides in onActivityResult
            // whether the URI fills filePathEdit (1) or compareEdit (2).
            startActivityForResult(intent, fc.getMode());
        });
    }

    /**
     * Returns true when the flow may move on now, and false when a storage picker was started and
     * its answer will come through onActivityResult.
     */
    private boolean requestPrimaryStorage () {
        // Look for an existing persitent grant
        Root root = storageHelper.getRoot("defroot");

        // A saved grant that still has access needs no new prompt.
        if (root != null && root.hasAccess(this)) {
            return true;
        }

        try {
            // Launch the storage picker
            Intent intent = storageHelper.getPrimaryStorageIntent(this);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            // Any failure to build or launch the picker is treated as settled, so the flow is not
            // stuck at this step.
            return true;
        }
        return false;
    }

    /**
     * Same contract as requestPrimaryStorage: true means move on now, false means wait for request
     * code 4.
     */
    private boolean requestSdStorage () {
        // Make sure the device is running Android 10+ or exit
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }

        // Look for an existing persitent grant
        Root root = storageHelper.getRoot("defsdcard");

        if (root != null && root.hasAccess(this)) {
            return true;
        }

        // Was a default SD Card found?
        Intent intent = storageHelper.getSdCardIntent(this);
        // No SD card intent came back, so there is nothing to ask for.
        if (intent == null) {
            return true;
        }

        try {
            // Launch the storage picker
            startActivityForResult(intent, 4);
        } catch (Exception e) {
            // A launch failure moves the flow on rather than leaving it waiting.
            return true;
        }
        return false;
    }

    /**
     * An inner class, so it writes colorAdapter, colorDialog and colorTask on the enclosing
     * activity directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class ColorDialogTask extends AsyncTask<Context, Void, AlertDialog.Builder> {
        @Override
        protected AlertDialog.Builder doInBackground(Context... context) {
            // The adapter and the dialog builder are prepared in the background. The dialog is
            // only created and shown in onPostExecute.
            colorAdapter = new TaskListAdapter(context[0], NamedColor.allColors());

            return new AlertDialog.Builder(context[0])
                    .setTitle(R.string.color_dialog_title)
                    .setPositiveButton(android.R.string.ok, null)
                    .setAdapter(colorAdapter, null);
        }

        @Override
        protected void onPostExecute(AlertDialog.Builder builder) {
            // Any colour dialog still open is closed before it is replaced.
            if (colorDialog != null && colorDialog.isShowing())
                colorDialog.dismiss();

            colorDialog = builder.create();

            // Row clicks go to onItemClick, since setAdapter was given no listener.
            colorDialog.getListView().setOnItemClickListener(FireQueryImage.this);
            colorDialog.show();

            // Clearing the field lets the next menu tap start a fresh task.
            colorTask = null;
        }

    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

}
