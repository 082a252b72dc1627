/*
 * Configures an OCR action: the user picks a rotation, a text-or-barcode type and a file, and the
 * activity turns these into the result bundle, blurb and output variables for OcrAction. The
 * browse button starts an EasyFlow state machine. It first asks for the read-storage permission,
 * then for primary storage access, then for SD card access on Android Q and later, and finally
 * opens the system document picker; a denied permission ends in the abort state. Each enter
 * handler either triggers its event at once or launches another screen. In the second case,
 * onActivityResult or onRequestPermissionsResult triggers the event later, so the flow resumes
 * from those callbacks. Storage refusals are remembered in default shared preferences so later
 * runs skip those prompts, and the flow state is carried across activity recreation.
 */
package com.zenrotro.touchtask.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.commands.OcrAction;

import common.android.support.utils.PermissionRequesterProvider;
import common.android.support.utils.PermissionRequester;

import com.apipas.easyflow.android.EasyFlow;
import com.apipas.easyflow.android.Event;
import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.FlowBuilder;
import com.apipas.easyflow.android.State;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootHelper;
import com.zenrotro.touchtask.R;

import java.util.ArrayList;
import java.util.List;

public class FirePerformOcr extends AbstractLocaleActivity implements View.OnClickListener, PermissionRequesterProvider
{
    /**
     * Created in setupPlugin; keeps the granted roots under the keys "defroot" and "defsdcard" and
     * builds the intents that ask for them.
     */
    private RootHelper rootGrantHelper;
    /**
     * Built by setupFlow; callbacks pass its context to every event they trigger, so it must exist
     * before any result arrives.
     */
    private EasyFlow flowController;
    /**
     * Flow states; their enter handlers are attached in setupFlow after the flow is built.
     */
    private State abortStep = FlowBuilder.state("ABORT");
    private State askPermissionStep = FlowBuilder.state("ASK_PERMISSION");
    private State askPrimaryStorageStep = FlowBuilder.state("ASK_PRIMARY_STORAGE");
    private State askSdStorageStep = FlowBuilder.state("ASK_SD_STORAGE");
    private State showFilePickerStep = FlowBuilder.state("SHOW_FILE_PICKER");
    /**
     * Flow events, triggered either directly inside an enter handler or later from an activity or
     * permission callback.
     */
    private Event permissionGrantedStep = FlowBuilder.event();
    private Event permissionDeniedStep = FlowBuilder.event();
    private Event primaryStorageStep = FlowBuilder.event();
    private Event sdStorageStep = FlowBuilder.event();
    private Event filePickerStep = FlowBuilder.event();
    private PermissionRequester permissionRequester = new PermissionRequester(this);

    private Spinner typeSpinner;
    private EditText filePathField;
    private Spinner rotationSpinner;

    public FirePerformOcr(){
        super(OcrAction.class);
    }

    @Override
    public PermissionRequester getPermissionRequester() {
        return permissionRequester;
    }

    @Override
    protected String getBlurb() {
        // The casts rely on both spinners holding ActionItem entries, which setupPlugin
        // guarantees.
        return getString(R.string.blurb_ocr,
                ((ActionItem)rotationSpinner.getSelectedItem()).getLabel(),
                filePathField.getText().toString()
                );
    }

    @Override
    protected Bundle getResultBundle() {
        // Rotation is passed as its item value, 0 to 3, and type as 0 for text or 1 for barcode.
        return OcrAction.createOcrBundle(this,
                filePathField.getText().toString(),
                ((ActionItem)rotationSpinner.getSelectedItem()).getValue(),
                ((ActionItem)typeSpinner.getSelectedItem()).getValue()
                );
    }


    @Override
    protected List<String> getIntentVariables() {
        // Type 0 (text) exposes %tttexts(), and any other value exposes %ttbarcodes(). Each entry
        // is the variable name, a newline, its localized title and a trailing newline, so type 1
        // yields a single entry starting "%ttbarcodes()\n".
        int type = ((ActionItem)typeSpinner.getSelectedItem()).getValue();
        ArrayList<String> result = new ArrayList<String>();
        if (type == 0) {
            result.add("%tttexts()\n" + getString(R.string.tttexts_title) + "\n");
        } else {
            result.add("%ttbarcodes()\n" + getString(R.string.ttbarcodes_title) + "\n");
        }
        return result;
    }

    @Override
    protected List<String> getBundleVariables() {
        ArrayList<String> result = new ArrayList<String>();
        // Only the file path extra is listed; rotation and type are not.
        result.add("com.zenrotro.touchtask.extra.FILE_PATH");
        return result;
    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

    /**
     * Returns true when the flow may continue at once, that is, when the saved "defroot" root
     * already has access or the grant screen cannot be launched. Returns false after launching the
     * grant screen with request code 1, whose answer arrives in onActivityResult.
     */
    private boolean requestRootGrant() {
        Root root = rootGrantHelper.getRoot("defroot");
        if (root != null) {
            if (root.hasAccess(this) == true) {
                return true;
            }
        }
        try {
            startActivityForResult(rootGrantHelper.getPrimaryStorageIntent(this), 1);
        } catch (Exception e) {
            // A launch failure lets the flow go on instead of waiting for a result that will never
            // be delivered.
            return true;
        }
        return false;
    }

    /**
     * Same pattern as requestRootGrant, using the "defsdcard" root and request code 2. Below
     * Android Q it returns true immediately.
     */
    private boolean requestSdCardGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        Root root = rootGrantHelper.getRoot("defsdcard");
        if (root != null) {
            if (root.hasAccess(this) == true) {
                return true;
            }
        }
        Intent intent = rootGrantHelper.getSdCardIntent(this);
        if (intent == null) {
            // With no intent to launch, the flow continues without waiting for a result.
            return true;
        }
        try {
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * If the user cancelled this grant before, the step is skipped outright. Otherwise the event
     * fires here only when requestRootGrant returns true; when it returns false, onActivityResult
     * fires it after request code 1.
     */
    private void handlePrimaryStorage(State step, FlowContext context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean primaryNoGrant = prefs.getBoolean("primary_no_grant", false);
        if (primaryNoGrant) {
            primaryStorageStep.trigger(context);
            return;
        }
        if (requestRootGrant()) {
            primaryStorageStep.trigger(context);
        }
    }

    /**
     * Mirrors handlePrimaryStorage, using the "sdcard_no_grant" flag, requestSdCardGrant and
     * request code 2.
     */
    private void handleSdStorage(State step, FlowContext context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sdcardNoGrant = prefs.getBoolean("sdcard_no_grant", false);
        if (sdcardNoGrant) {
            sdStorageStep.trigger(context);
            return;
        }
        if (requestSdCardGrant()) {
            sdStorageStep.trigger(context);
        }
    }

    /**
     * Request code 4 brings the picked file to onActivityResult.
     */
    private void openFilePicker(State step, FlowContext context) {
        // Lets the user open any MIME type, limited to documents that are openable and stored
        // locally.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 4);
    }

    /**
     * Must run before start or restoreState, because it both builds the flow and attaches the
     * enter handlers that perform each step.
     */
    private void setupFlow() {
        // 设计流程, 主线为存储权限授予流程, 如果成功则继续主线, 如果用户拒授则进入abort线
        // 0 ask:permission, 请求授权
        // 0.1 permission granted: 进入 ask:primary_storage
        // 0.2 permission denied: 进入 abort
        // ask:primary_storage 请求主存储访问, 用户拒绝后标记为拒绝授权, 之后进入 ask:sdcard_storage
        // ask:sdcard_storage 请求sdcard访问, 用户拒绝后标记为拒绝授权, 之后进入 show:file_picker
        // show:file_picker ==> 显示文件选择流程
        flowController = FlowBuilder.from(askPermissionStep, "main")
                .transit(
                        permissionGrantedStep.to(askPrimaryStorageStep)
                                .transit(
                                        primaryStorageStep
                                                .to(askSdStorageStep)
                                                .transit(
                                                        sdStorageStep
                                                                .finish(showFilePickerStep)
                                                )
                                ),
                        permissionDeniedStep
                                .finish(abortStep)
                )
                .build();
        // Entering a state runs its handler. The handler either advances the flow itself or leaves
        // that to a later callback.
        askPermissionStep.whenEnter((step, context) -> {
            handlePermissionRequest(step, context);
        });
        askPrimaryStorageStep.whenEnter((step, context) -> {
            handlePrimaryStorage(step, context);
        });
        askSdStorageStep.whenEnter((step, context) -> {
            handleSdStorage(step, context);
        });
        showFilePickerStep.whenEnter((step, context) -> {
            openFilePicker(step, context);
        });
    }

    private void handlePermissionRequest(State step, FlowContext context) {
        // Uses request code 3. When ensurePermissions returns true, the granted event fires here;
        // otherwise nothing happens in this method, and onRequestPermissionsResult picks the
        // granted or denied event.
        if (permissionRequester.ensurePermissions(PermissionRequester.requiredPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE
        }), 3) == true) {
            permissionGrantedStep.trigger(context);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 4, 1 and 2 belong to the picker, primary storage and SD card steps. Any other code
        // goes to the superclass; permission answers arrive in onRequestPermissionsResult instead.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // Data is read only on RESULT_OK. The field receives the document URI string, not
                // a file system path.
                Uri uri = data.getData();
                if (uri != null) {
                    filePathField.setText(uri.toString());
                }
            }
            // Fired whether or not a file was picked.
            filePickerStep.trigger(flowController.getContext());
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A granted root is saved under "defroot" so later runs find access in
                // requestRootGrant.
                rootGrantHelper.saveRoot(this, "defroot", data);
            }
            // A cancel is stored so handlePrimaryStorage skips the prompt next time. Other result
            // codes neither save nor store anything.
            if (resultCode == RESULT_CANCELED) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("primary_no_grant", true).apply();
            }
            // The flow advances to the SD card step in every case, including refusal.
            primaryStorageStep.trigger(flowController.getContext());
        }else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                rootGrantHelper.saveRoot(this, "defsdcard", data);
            }
            if (resultCode == RESULT_CANCELED) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("sdcard_no_grant", true).apply();
            }
            // Advances to the file picker whatever the outcome.
            sdStorageStep.trigger(flowController.getContext());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isConfigurationValid() {
        // Only an empty path is rejected; any other text, a variable reference included, passes.
        if (filePathField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The browse button starts the storage flow, which ends in the file picker. Any other
        // clicked view (the variable button) opens the variables dialog for its id.
        if (v.getId() == R.id.imageButtonBrowse) {
            flowController.start();
        } else {
            showVariablesDialog(v.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Stops at the first result that is not granted. The request code is ignored, and an empty
        // grantResults array leaves granted true.
        for (int i = 0, size = grantResults.length; i < size; i += 1) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted == true) {
            permissionGrantedStep.trigger(flowController.getContext());
        } else {
            // Denial leads to the abort state, and the file picker is not opened.
            permissionDeniedStep.trigger(flowController.getContext());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flow state so setupPlugin can restore it from savedInstanceState after the
        // activity is recreated.
        flowController.saveState(outState);
    }

    @Override
    protected void setupPlugin(final Bundle savedInstanceState, Bundle localeBundle) {
        setContentView(R.layout.fire_ocr);

        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        filePathField = (EditText) findViewById(R.id.filePath);
        ImageButton browseButton = findViewById(R.id.imageButtonBrowse);
        browseButton.setOnClickListener(this);
        rotationSpinner = findViewById(R.id.spinnerRotation);
        ImageButton browseVarButton = (ImageButton) findViewById(R.id.imageButtonBrowseVar);
        linkButtonToEditText(browseVarButton, filePathField);
        browseVarButton.setOnClickListener(this);

        ArrayList<ActionItem> spinnerItems = new ArrayList<ActionItem>();
        // Item values 0 to 3 are in the same order as the labels: none, 90, 180 and 270.
        spinnerItems.add(new ActionItem(getString(R.string.no_rotation) , 0));
        spinnerItems.add(new ActionItem(getString(R.string.rotation_90) , 1));
        spinnerItems.add(new ActionItem(getString(R.string.rotation_180) , 2));
        spinnerItems.add(new ActionItem(getString(R.string.rotation_270) , 3));

        // Creating adapter for spinner
        ArrayAdapter<ActionItem> dataAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, spinnerItems);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // attaching data adapter to spinner
        rotationSpinner.setAdapter(dataAdapter);

        spinnerItems = new ArrayList<ActionItem>();
        // Values 0 and 1 match the type == 0 check in getIntentVariables.
        spinnerItems.add(new ActionItem(getString(R.string.text) , 0));
        spinnerItems.add(new ActionItem(getString(R.string.barcode) , 1));

        // Creating adapter for spinner
        ArrayAdapter<ActionItem> typeAdapter = new ArrayAdapter<ActionItem>(this, android.R.layout.simple_spinner_item, spinnerItems);

        // Drop down layout style
        typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // attaching data adapter to spinner
        typeSpinner.setAdapter(typeAdapter);

        // Helper and flow are created before the restore below, since restoreState needs a built
        // flow.
        rootGrantHelper = new RootHelper(this);
        setupFlow();

        // Saved variables are applied only on a fresh start. After recreation, only the flow state
        // is restored from savedInstanceState.
        if ((savedInstanceState == null) && (isBundleValid(localeBundle) == true)) {
            // findPosition maps each stored value back to a spinner position.
            rotationSpinner.setSelection(ActionItem.findPosition(dataAdapter, localeBundle.getInt("com.zenrotro.touchtask.extra.ROTATION")));
            filePathField.setText(localeBundle.getString("com.zenrotro.touchtask.extra.FILE_PATH"));
            typeSpinner.setSelection(ActionItem.findPosition(typeAdapter, localeBundle.getInt("com.zenrotro.touchtask.extra.TYPE")));
        } else if (savedInstanceState != null) {
           flowController.restoreState(savedInstanceState);
        }
    }
}
