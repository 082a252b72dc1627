/*
 * Lets the user configure a screen capture action (a screenshot, starting a video recording or
 * stopping one) and turns the chosen options into a result bundle through ScreenCaptureCommand,
 * together with the variables it exposes, the bundle keys that may hold variables, and a timeout.
 * The action spinner's value (2 screenshot, 0 start video, 1 stop video) chooses the branch in
 * nearly every override. The browse button runs an EasyFlow chain: read permission, then the
 * primary storage grant, then the SD card grant, then a document picker for the compare path. Each
 * step either advances at once or waits for onRequestPermissionsResult or onActivityResult to fire
 * the next event. A colour menu item builds a named-colour list on a background task and copies a
 * tapped colour to the clipboard.
 */
package com.zenrotro.touchtask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import app.commands.ScreenCaptureCommand;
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
import java.util.List;

public class FireScreenCapture extends AbstractLocaleActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener, PermissionRequesterProvider
{
    private Spinner   actionSpinner       = null;
    private Spinner   resolutionSpinner   = null;
    private LinearLayout  videoLayout         = null;
    private LinearLayout screenshotLayout    = null;
    private EditText   pixelEdit           = null;
    private EditText   durationEdit         = null;
    private EditText   cropEdit         = null;
    private EditText   comparePathEdit       =    null;
    private Switch  audioSwitch         = null;
    private Switch  paletteSwitch         = null;
    private AlertDialog                   colorDialog = null;
    private ColorDialogTask              colorTask = null;
    private TaskListAdapter               colorAdapter = null;
    private RootHelper grantHelper;
    private EasyFlow flow;
    /**
     * Flow states and events; setUpFlow wires them as ASK_PERMISSION -> (granted)
     * ASK_PRIMARY_STORAGE -> ASK_SD_STORAGE -> SHOW_FILE_PICKER, with a denied event ending in
     * ABORT.
     */
    private State abortNode = FlowBuilder.state("ABORT");
    private State askPermissionNode = FlowBuilder.state("ASK_PERMISSION");
    private State askPrimaryStorageNode = FlowBuilder.state("ASK_PRIMARY_STORAGE");
    private State askSdStorageNode = FlowBuilder.state("ASK_SD_STORAGE");
    private State showFilePickerNode = FlowBuilder.state("SHOW_FILE_PICKER");
    /**
     * Events fired either directly from a state's enter handler when nothing needs asking, or
     * later from the result callbacks once the user has answered.
     */
    private Event grantedBranch = FlowBuilder.event();
    private Event deniedBranch = FlowBuilder.event();
    private Event primaryStorageBranch = FlowBuilder.event();
    private Event sdStorageBranch = FlowBuilder.event();
    private Event pickerBranch = FlowBuilder.event();

    /**
     * Request code 3 is used with this requester; its answer arrives in
     * onRequestPermissionsResult.
     */
    private PermissionRequester permissionRequester = new PermissionRequester(this);

    public FireScreenCapture()
    {
        super(ScreenCaptureCommand.class);
    }

    private boolean ensureRootAccess()
    {
        // Returns false only after launching the grant screen (request code 1), so the flow pauses
        // until onActivityResult. If getting or starting the intent throws, the exception is
        // swallowed and true is returned, so the flow carries on without the grant.
        Root root = grantHelper.getRoot("defroot");

        if( (root == null) || (root.hasAccess(this) == false) )
        {
            try
            {
                Intent intent = grantHelper.getPrimaryStorageIntent(this);
                startActivityForResult(intent, 1);

                return false;
            }
            catch(Exception e)
            {
            }
        }

        return true;
    }

    private boolean ensureSdCardAccess()
    {
        // Before Android Q no SD card grant is requested and the step passes straight through.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

        Root root = grantHelper.getRoot("defsdcard");

        if( (root == null) || (root.hasAccess(this) == false) )
        {
            Intent intent = grantHelper.getSdCardIntent(this);

            // No intent means there is nothing to ask for, so the step is treated as done.
            if(intent == null)
                return true;

            try
            {
                // Request code 2; onActivityResult saves the grant or records a refusal and then
                // fires sdStorageBranch.
                startActivityForResult(intent, 2);

                return false;
            }
            catch(Exception e)
            {
            }
        }

        return true;
    }

    private void setUpFlow()
    {
        // Starting at ASK_PERMISSION, the granted and denied events split the flow; only the
        // granted path leads on through both storage steps to the picker. whenEnter handlers are
        // attached after build, and flow.start in onClick enters the first state.
        FlowBuilder builder = FlowBuilder.from(askPermissionNode, "main");
        Transition primaryStorageTransition = grantedBranch.to(askPrimaryStorageNode);
        Transition sdStorageTransition = primaryStorageBranch.to(askSdStorageNode);
        sdStorageTransition.transit(sdStorageBranch.finish(showFilePickerNode));
        primaryStorageTransition.transit(sdStorageTransition);
        builder.transit(primaryStorageTransition, deniedBranch.finish(abortNode));
        flow = builder.build();

        askPermissionNode.whenEnter((state, context) -> handleStoragePermission(state, context));
        askPrimaryStorageNode.whenEnter((state, context) -> handlePrimaryStorage(state, context));
        askSdStorageNode.whenEnter((state, context) -> handleSdStorage(state, context));
        showFilePickerNode.whenEnter((state, context) -> openDocumentPicker(state, context));
    }

    private void handleStoragePermission(State state, FlowContext context)
    {
        // If ensurePermissions returns true the flow advances at once; otherwise it stays in this
        // state until onRequestPermissionsResult fires grantedBranch or deniedBranch.
        String[] permissions = PermissionRequester.requiredPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        if(permissionRequester.ensurePermissions(permissions, 3))
            grantedBranch.trigger(context);
    }

    private void handlePrimaryStorage(State state, FlowContext context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set in onActivityResult when the user cancelled the grant screen, so later runs skip
        // asking again.
        if(prefs.getBoolean("primary_no_grant", false))
        {
            primaryStorageBranch.trigger(context);
            return;
        }

        if(ensureRootAccess())
            primaryStorageBranch.trigger(context);
    }

    private void handleSdStorage(State state, FlowContext context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same skip as the primary step, using the flag set when the SD card grant screen was
        // cancelled.
        if(prefs.getBoolean("sdcard_no_grant", false))
        {
            sdStorageBranch.trigger(context);
            return;
        }

        if(ensureSdCardAccess())
            sdStorageBranch.trigger(context);
    }

    private void openDocumentPicker(State state, FlowContext context)
    {
        // Opens any file type, restricted to local content; the chosen URI lands in the compare
        // path field under request code 4.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 4);
    }

    @Override
    public PermissionRequester getPermissionRequester()
    {
        return permissionRequester;
    }

    @Override
    protected boolean handleDefaultMenuItem(MenuItem item)
    {
        if(item.getItemId() == R.id.showColors)
        {
            // While a colour task is running, further menu taps are ignored. onPostExecute clears
            // colorTask to allow the next one.
            if(colorTask == null)
            {
                colorTask = new ColorDialogTask();
                colorTask.execute(FireScreenCapture.this);
            }

            return true;
        }

        return super.handleDefaultMenuItem(item);
    }

    @Override
    protected String getBlurb()
    {
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        return getString(R.string.blurb_perform_screen_capture, selectedAction.getLabel());
    }

    @Override
    protected Bundle getResultBundle()
    {
        // Each action builds a different bundle from only the fields shown for it, so hidden
        // fields never leak into the result.
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        // Value 0 records video, 2 takes a screenshot, and anything else, that is 1, stops the
        // video.
        if(selectedAction.getValue() == 0)
        {
            return ScreenCaptureCommand.newRecordBundle(FireScreenCapture.this, durationEdit.getText().toString(), audioSwitch.isChecked(), ((ActionItem)resolutionSpinner.getSelectedItem()).getValue());
        }
        else if(selectedAction.getValue() == 2)
        {
            return ScreenCaptureCommand.newCaptureBundle(FireScreenCapture.this, cropEdit.getText().toString(), pixelEdit.getText().toString(), comparePathEdit.getText().toString(), paletteSwitch.isChecked());
        }

        return ScreenCaptureCommand.newStopBundle(FireScreenCapture.this);
    }

    @Override
    protected List<String> getIntentVariables()
    {
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        if(selectedAction.getValue() == 0)
        {
            final ArrayList<String> result = new ArrayList<String>();
            // Each entry is "name\ntitle\ndescription"; entries without a description still end
            // with the newline.
            result.add("%ttpath\n" + getString(R.string.ttpath_title) + "\n" + getString(R.string.ttpath_desc));
            return result;
        }
        else if(selectedAction.getValue() == 2)
        {
            final ArrayList<String> result = new ArrayList<String>();
            result.add("%ttpath\n" + getString(R.string.ttpath_title) + "\n" + getString(R.string.ttpath_desc));
            // Pixel colour variables exist only when a pixel position is set, and the compare
            // result only when a compare path is set.
            if(!pixelEdit.getText().toString().isEmpty())
            {
				result.add("%ttpixelcolor\n" + getString(R.string.ttpixelcolor_title) + "\n");
				result.add("%ttpixelcolname\n" + getString(R.string.ttpixelcolorname_title) + "\n");
			}

            if(paletteSwitch.isChecked())
            {
                result.add("%ttvibrant\n" + getString(R.string.ttvibrant_title) + "\n");
                result.add("%ttvibrantname\n" + getString(R.string.ttvibrantname_title) + "\n");
                result.add("%ttvibrantlight\n" + getString(R.string.ttvibrantlight_title) + "\n");
                result.add("%ttvibrantlightname\n" + getString(R.string.ttvibrantlightname_title) + "\n");
                result.add("%ttvibrantdark\n" + getString(R.string.ttvibrantdark_title) + "\n");
                result.add("%ttvibrantdarkname\n" + getString(R.string.ttvibrantdarkname_title) + "\n");
                result.add("%ttmuted\n" + getString(R.string.ttmuted_title) + "\n");
                result.add("%ttmutedname\n" + getString(R.string.ttmutedname_title) + "\n");
                result.add("%ttmutedlight\n" + getString(R.string.ttmutedlight_title) + "\n");
                result.add("%ttmutedlightname\n" + getString(R.string.ttmutedlightname_title) + "\n");
                result.add("%ttmuteddark\n" + getString(R.string.ttmuteddark_title) + "\n");
                result.add("%ttmuteddarkname\n" + getString(R.string.ttmuteddarkname_title) + "\n");

                // Primary, secondary and tertiary colour variables are offered only on API 27 and
                // up.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                {
                    result.add("%ttprimaryname\n" + getString(R.string.ttprimaryname_title) + "\n");
                    result.add("%ttprimary\n" + getString(R.string.ttprimary_title) + "\n");
                    result.add("%ttsecondaryname\n" + getString(R.string.ttsecondaryname_title) + "\n");
                    result.add("%ttsecondary\n" + getString(R.string.ttsecondary_title) + "\n");
                    result.add("%tttertiaryname\n" + getString(R.string.tttertiaryname_title) + "\n");
                    result.add("%tttertiary\n" + getString(R.string.tttertiary_title) + "\n");
                }
            }

            if(!comparePathEdit.getText().toString().isEmpty())
            {
                result.add("%ttcmpresult\n" + getString(R.string.ttcmpresult_title) + "\n");
            }

            return result;
        }

        return super.getIntentVariables();
    }

    @Override
    protected List<String> getBundleVariables()
    {
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        // Lists only bundle keys whose field is non-empty; the stop action uses the superclass
        // list.
        if(selectedAction.getValue() == 0)
        {
            final ArrayList<String> result = new ArrayList<String>();
            if(!durationEdit.getText().toString().isEmpty())
                result.add("com.zenrotro.touchtask.extra.DURATION");
            return result;
        }
        else if(selectedAction.getValue() == 2)
        {
            final ArrayList<String> result = new ArrayList<String>();
            if(!cropEdit.getText().toString().isEmpty())
                result.add("com.zenrotro.touchtask.extra.CROP");
            if(!pixelEdit.getText().toString().isEmpty())
                result.add("com.zenrotro.touchtask.extra.PIXEL");
            return result;
        }

        return super.getBundleVariables();
    }

    @Override
    protected int getRequestedTimeout()
    {
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        if(selectedAction.getValue() == 0)
        {
            // Timeout in milliseconds, taken as the duration in seconds plus 5. Example: "10"
            // gives (10 + 5) * 1000 = 15000. An empty field gives 0. Text that is not a number,
            // such as a variable, leaves 3599000.
            int duration = 0;
            if(!durationEdit.getText().toString().isEmpty())
            {
                duration = 3599000;
                try
                {
                    duration = (Integer.parseInt(durationEdit.getText().toString()) + 5) * 1000;
                }
                catch(NumberFormatException nfex)
                {
                }
            }
            return duration;
        }
        else if(selectedAction.getValue() == 2)
        {
            // A screenshot gets a fixed 30000 ms.
            return 30000;
        }

        return super.getRequestedTimeout();
    }

    @Override
    protected void inflateHelpMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_with_colors, menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Request codes: 1 primary storage grant, 2 SD card grant, 4 document picker; anything
        // else goes to the superclass.
        if(requestCode == 4)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                Uri uri = resultData.getData();
                if(uri != null)
                {
                    // A cancelled or empty pick leaves the existing compare path untouched.
                    comparePathEdit.setText(uri.toString());
                }
            }
            pickerBranch.trigger(flow.getContext());

        }
        else if(requestCode == 1)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                grantHelper.saveRoot(this, "defroot", resultData);
            }

            // A cancelled grant is remembered so handlePrimaryStorage skips the screen next time;
            // the flow advances whatever the result.
            if(resultCode == Activity.RESULT_CANCELED)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("primary_no_grant", true).apply();
            }

            primaryStorageBranch.trigger(flow.getContext());
        }
        else if(requestCode == 2)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                grantHelper.saveRoot(this, "defsdcard", resultData);
            }

            // As for code 1: a cancel sets the SD card skip flag, and the flow advances either
            // way.
            if(resultCode == Activity.RESULT_CANCELED)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("sdcard_no_grant", true).apply();
            }

            sdStorageBranch.trigger(flow.getContext());
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The other buttons are the variable buttons, each paired with its field by
        // linkButtonToEditText in setupPlugin.
        if(v.getId() == R.id.imageButtonBrowse)
            flow.start();
        else
            showVariablesDialog(v.getId());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if((colorDialog != null) && colorDialog.isShowing())
        {
            colorDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Clicks before the colour task has built the adapter are ignored.
        if(colorAdapter == null)
            return;

        final NamedColor colorItem = (NamedColor)colorAdapter.getItem(position);

        final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if(clipboard == null)
            return;

        // The clip label is the colour name; the text is the name, a space and the value from
        // toHex.
        final ClipData toClipboard = ClipData.newPlainText(colorItem.getName(), colorItem.getName() + " " + colorItem.toHex());
        clipboard.setPrimaryClip(toClipboard);

        Toast.makeText(FireScreenCapture.this, R.string.to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        // This listener is also registered on the resolution spinner but always reads the action
        // spinner, so a resolution change just reapplies the current action's visibility.
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        if(selectedAction.getValue() == 0)
        {
            videoLayout.setVisibility(View.VISIBLE);
            screenshotLayout.setVisibility(View.GONE);
        }
        else if(selectedAction.getValue() == 1)
        {
            videoLayout.setVisibility(View.GONE);
            screenshotLayout.setVisibility(View.GONE);
        }
        else
        {
            videoLayout.setVisibility(View.GONE);
            screenshotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any denied permission sends deniedBranch. An empty result array skips the loop and
        // counts as granted. The request code is not checked.
        for(int result : grantResults)
        {
            if(result != PackageManager.PERMISSION_GRANTED)
            {
                deniedBranch.trigger(flow.getContext());
                return;
            }
        }
        grantedBranch.trigger(flow.getContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the flow's position so a flow paused on a system screen can be restored in
        // setupPlugin.
        flow.saveState(outState);
    }

    @Override
    protected void setupPlugin(final Bundle savedInstanceState, final Bundle fireBundle)
    {
        setContentView(R.layout.fire_perform_screen_capture);

        actionSpinner = (Spinner)findViewById(R.id.spinnerAction);
        resolutionSpinner = (Spinner)findViewById(R.id.spinnerResolution);
        videoLayout = (LinearLayout)findViewById(R.id.videoLayout);
        screenshotLayout = (LinearLayout)findViewById(R.id.screenshotLayout);
        durationEdit = (EditText)findViewById(R.id.editTextDuration);
        cropEdit = (EditText)findViewById(R.id.editTextCropInfo);
        comparePathEdit = (EditText)findViewById(R.id.editTextComparePath);
        pixelEdit = (EditText)findViewById(R.id.editTextPixel);
        audioSwitch = (Switch)findViewById(R.id.checkBoxAudio);
        paletteSwitch = (Switch)findViewById(R.id.checkBoxPalette);

        // The browse button starts the file flow; the variable buttons below open the variable
        // dialog through onClick.
        ImageButton browse = (ImageButton) findViewById(R.id.imageButtonBrowse);
        browse.setOnClickListener(this);

        ImageButton b = (ImageButton)findViewById(R.id.imageButtonPixelVar);
        linkButtonToEditText(b, pixelEdit);
        b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.imageButtonBrowseVar);
        linkButtonToEditText(b, comparePathEdit);
        b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.imageButtonCropVar);
        linkButtonToEditText(b, cropEdit);
        b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.imageButtonDurationVar);
        linkButtonToEditText(b, durationEdit);

        b.setOnClickListener(this);

        // Spinner order (screenshot, start video, stop video) differs from the values 2, 0, 1, so
        // restored selections go through ActionItem.findPosition. Screenshot is first and so is
        // the default.
        ActionItem[] actions = new ActionItem[3];
        actions[0] = new ActionItem(getString(R.string.action_screenshot), 2);
        actions[1] = new ActionItem(getString(R.string.action_start_video), 0);
        actions[2] = new ActionItem(getString(R.string.action_stop_video), 1);

        final ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, actions);

        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setOnItemSelectedListener(this);

        // Only profiles the device reports are offered, and 2160p only from Lollipop on. The same
        // rule is checked in isConfigurationValid.
        ArrayList<ActionItem> resolutions = new ArrayList<ActionItem>();
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            resolutions.add(new ActionItem(getString(R.string.quality_480p), CamcorderProfile.QUALITY_480P));
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            resolutions.add(new ActionItem(getString(R.string.quality_720p), CamcorderProfile.QUALITY_720P));
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            resolutions.add(new ActionItem(getString(R.string.quality_1080p), CamcorderProfile.QUALITY_1080P));
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
            resolutions.add(new ActionItem(getString(R.string.quality_2160p), CamcorderProfile.QUALITY_2160P));

        final ArrayAdapter<ActionItem> resolutionAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, resolutions);

        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);

        // grantHelper and the flow must exist before restoreState below and before any flow
        // callback can run.
        grantHelper = new RootHelper(this);
        setUpFlow();

        // Stored settings are applied only on a fresh start; on recreation the views restore
        // themselves and only the flow state is restored.
        if((savedInstanceState == null) && isBundleValid(fireBundle))
        {
            final int type = fireBundle.getInt("com.zenrotro.touchtask.extra.TYPE");
            actionSpinner.setSelection(ActionItem.findPosition(actionAdapter, type));

            if(type == 0)
            {
                videoLayout.setVisibility(View.VISIBLE);
                screenshotLayout.setVisibility(View.GONE);
                resolutionSpinner.setSelection(ActionItem.findPosition(resolutionAdapter, fireBundle.getInt("com.zenrotro.touchtask.extra.RESOLUTION")));
                durationEdit.setText(fireBundle.getString("com.zenrotro.touchtask.extra.DURATION"));
                audioSwitch.setChecked(fireBundle.getBoolean("com.zenrotro.touchtask.extra.AUDIO"));
            }
            else if(type == 2)
            {
                cropEdit.setText(fireBundle.getString("com.zenrotro.touchtask.extra.CROP"));
                comparePathEdit.setText(fireBundle.getString("com.zenrotro.touchtask.extra.COMPARE"));
                pixelEdit.setText(fireBundle.getString("com.zenrotro.touchtask.extra.PIXEL"));
                paletteSwitch.setChecked(fireBundle.getBoolean("com.zenrotro.touchtask.extra.PALETTE"));
            }
            else
            {
                // Covers the stop action, which uses neither layout.
                screenshotLayout.setVisibility(View.GONE);
            }
        }
        else if(savedInstanceState != null)
        {
            flow.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean isConfigurationValid()
    {
        final ActionItem selectedAction = (ActionItem)actionSpinner.getSelectedItem();

        if(selectedAction.getValue() == 0)
        {
            // Rejects video when no resolution profile is available, using the same profiles that
            // fill the resolution spinner.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) &&
                        !CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) &&
                        !CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) &&
                        !CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P) )
                {
                    Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            else if(!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) &&
                    !CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) &&
                    !CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) )
            {
                Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }

            // An empty duration passes. A negative number is rejected. Non-numeric text must match
            // the variable pattern.
            if(!durationEdit.getText().toString().isEmpty())
            {
                try
                {
                    if(Integer.parseInt(durationEdit.getText().toString()) < 0)
                    {
                        Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                catch(NumberFormatException nfex)
                {
                    // The pattern accepts %name, where the name has at least two word characters
                    // and neither starts nor ends with an underscore. It may be followed by "("
                    // and digits with an optional ")", or by another such name in parentheses.
                    // Example: "%count" and "%arr(2)" match; "%a" and "%_x" do not.
                    if(!durationEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
                    {
                        Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        else if(selectedAction.getValue() == 2)
        {
            if(!cropEdit.getText().toString().isEmpty())
            {
                // The crop is four values separated by single spaces, each an integer or a
                // variable, for example "0 0 100 200". Any other count must be one whole variable.
                // Double spaces produce empty slices, which fail both the parse and the pattern.
                final String[] cropText = cropEdit.getText().toString().split(" ");

                if(cropText.length != 4)
                {
                    // it could be a variable
                    if(!cropEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
                    {
                        Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else
                {
                    for(String slice : cropText)
                    {
                        try
                        {
                            Integer.parseInt(slice);
                        }
                        catch(NumberFormatException nfex)
                        {
                            // it could be a variable
                            if(!slice.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
                            {
                                Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                    }
                }
            }

            if(!pixelEdit.getText().toString().isEmpty())
            {
                // The pixel is two values, for example "120 340", with the same
                // integer-or-variable rule per part; any other count must be a single variable.
                final String[] pixelText = pixelEdit.getText().toString().split(" ");

                if(pixelText.length != 2)
                {
                    // it could be a variable
                    if(!pixelEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
                    {
                        Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else
                {
                    for(String slice : pixelText)
                    {
                        try
                        {
                            Integer.parseInt(slice);
                        }
                        catch(NumberFormatException nfex)
                        {
                            // it could be a variable
                            if(!slice.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
                            {
                                Toast.makeText(FireScreenCapture.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * doInBackground builds the colour adapter and dialog builder off the UI thread. onPostExecute
     * replaces any shown dialog, attaches the item click handler and clears colorTask so the menu
     * can start another task.
     */
    @SuppressLint("StaticFieldLeak")
    private class ColorDialogTask extends AsyncTask<Context, Void, AlertDialog.Builder>
    {
        @Override
        protected AlertDialog.Builder doInBackground(Context ... context)
        {
            // Assigned here rather than returned, because onItemClick reads it from the activity
            // field.
            colorAdapter = new TaskListAdapter(context[0], NamedColor.allColors());

            return new AlertDialog.Builder(context[0])
                    .setTitle(R.string.color_dialog_title)
                    .setPositiveButton(android.R.string.ok, null)
                    .setAdapter(colorAdapter, null)
                    ;
        }

        @Override
        protected void onPostExecute(AlertDialog.Builder result)
        {
            if((colorDialog != null) && colorDialog.isShowing())
                colorDialog.dismiss();

            colorDialog = result.create();
            // The activity itself handles taps, which copy the colour through onItemClick.
            colorDialog.getListView().setOnItemClickListener(FireScreenCapture.this);
            colorDialog.show();
            colorTask = null;
        }
    }
}
