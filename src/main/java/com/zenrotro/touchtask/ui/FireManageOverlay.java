/*
 * Configures an overlay action in one of three modes chosen by the spinner value: create (0),
 * delete by name (1) or delete all (2). Picking an image from the system runs a chain of flow
 * states: read-storage permission, primary storage grant, SD card grant, then the document picker.
 * Each state's enter handler either fires the next event at once or launches a permission request
 * or activity whose callback fires it later. Validation, blurb, result bundle and variable list
 * all branch on the selected spinner item, so they rely on setupPlugin having filled the adapter.
 * The flow state is saved with the instance state and restored in setupPlugin after setupFlow has
 * rebuilt the chain.
 */
package com.zenrotro.touchtask.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.commands.OverlayAction;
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
import com.zenrotro.touchtask.services.OverlayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single instance is the click, spinner, permission-provider and color-picked listener, so every
 * callback that moves the flow or edits a field arrives here.
 */
public class FireManageOverlay extends AbstractLocaleActivity implements View.OnClickListener, PermissionRequesterProvider, AdapterView.OnItemSelectedListener, ColorPickerDialogFragment.ColorPickedListener
{
  /**
   * Request codes tell the results apart in onActivityResult; RC_STORAGE_P tags the permission
   * request, whose answer arrives in onRequestPermissionsResult instead.
   */
  private static final int RC_IMAGE_SYSTEM = 1;
  private static final int RC_IMAGE_APP = 2;
  private static final int RC_SD_CARD = 4;
  private static final int RC_ROOT = 3;
  private static final int RC_STORAGE_P = 5;
  /**
   * Built in setupFlow, so it is null until setupPlugin has run; onActivityResult, onClick and
   * onSaveInstanceState all dereference it.
   */
  private EasyFlow flow;
  private State abortState;
  private State askPermissionState;
  private State askPrimaryStorageState;
  private State askSdStorageState;
  private State showFilePickerState;
  private Event grantedStep;
  private Event deniedStep;
  private Event primaryStep;
  private Event sdStep;
  private Event pickerStep;
  private EditText nameField;
  private EditText imageField;
  private EditText coordinatesField;
  private EditText dimensionsField;
  private Spinner actionSpinner;
  private AlertDialog dialog;
  private LinearLayout createLayout;
  private LinearLayout nameLayout;
  private Switch keyguardSwitch;
  private EditText textColorField;
  private EditText backColorField;
  private PermissionRequester permissionRequester;
  private RootHelper rootHelper;

  public FireManageOverlay()
  {
    super(OverlayAction.class);
    // States and events are created once per instance; setupFlow later links these same objects
    // into the chain and attaches their enter handlers.
    this.abortState = FlowBuilder.state("ABORT");
    this.askPermissionState = FlowBuilder.state("ASK_PERMISSION");
    this.askPrimaryStorageState = FlowBuilder.state("ASK_PRIMARY_STORAGE");
    this.askSdStorageState = FlowBuilder.state("ASK_SD_STORAGE");
    this.showFilePickerState = FlowBuilder.state("SHOW_FILE_PICKER");
    this.grantedStep = FlowBuilder.event();
    this.deniedStep = FlowBuilder.event();
    this.primaryStep = FlowBuilder.event();
    this.sdStep = FlowBuilder.event();
    this.pickerStep = FlowBuilder.event();

    // Created in the constructor so getPermissionRequester can hand it out before setupPlugin
    // runs.
    this.permissionRequester = new PermissionRequester(this);
  }

  /**
   * When checkAndRequest returns false, grantedStep or deniedStep is called later from
   * onRequestPermissionsResult instead of here.
   */
  private void checkReadPermission(State state, FlowContext context)
  {
    // Maps each permission to the string resource that explains why it is needed.
    Map<String, Integer> perms = new HashMap<>();
    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_external_storage);
    boolean granted = this.permissionRequester.checkAndRequest(perms, RC_STORAGE_P);
    if (granted)
      this.grantedStep.trigger(context);
  }

  /**
   * Returns true when the flow may advance now and false when a grant activity was launched, in
   * which case onActivityResult with RC_ROOT fires primaryStep. A saved "defroot" grant that still
   * has access short-circuits to true.
   */
  private boolean ensureRootAccess()
  {
    Root root = this.rootHelper.getRoot("defroot");
    if (root != null)
    {
      if (root.hasAccess(this))
        return true;
    }

    try
    {
      Intent intent = this.rootHelper.getPrimaryStorageIntent(this);
      startActivityForResult(intent, RC_ROOT);
    }
    catch (Exception ignored)
    {
      // Returning true when the activity can't be started lets handlePrimaryStorage advance
      // instead of waiting for a result that will never arrive.
      return true;
    }

    return false;
  }

  /**
   * Same contract as ensureRootAccess, for the SD card: true means advance now, false means wait
   * for the RC_SD_CARD result.
   */
  private boolean ensureSdCardAccess()
  {
    // Below Android Q no grant is requested at all, so the SD step passes straight through.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      return true;

    Root root = this.rootHelper.getRoot("defsdcard");
    if (root != null)
    {
      if (root.hasAccess(this))
        return true;
    }

    Intent intent = this.rootHelper.getSdCardIntent(this);
    // A null intent means there is nothing to ask for, so the step is passed through.
    if (intent == null)
      return true;

    try
    {
      startActivityForResult(intent, RC_SD_CARD);
    }
    catch (Exception ignored)
    {
      return true;
    }

    return false;
  }

  /**
   * Fires primaryStep at once when the user earlier cancelled the grant (primary_no_grant) or when
   * access is already available; otherwise it leaves the flow waiting for onActivityResult.
   */
  private void handlePrimaryStorage(State state, FlowContext context)
  {
    boolean noGrant = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false);
    if (noGrant)
    {
      this.primaryStep.trigger(context);
      return;
    }

    boolean hasAccess = ensureRootAccess();
    if (hasAccess)
      this.primaryStep.trigger(context);
  }

  /**
   * Mirrors handlePrimaryStorage with the sdcard_no_grant flag and sdStep.
   */
  private void handleSdStorage(State state, FlowContext context)
  {
    boolean noGrant = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false);
    if (noGrant)
    {
      this.sdStep.trigger(context);
      return;
    }

    boolean hasAccess = ensureSdCardAccess();
    if (hasAccess)
      this.sdStep.trigger(context);
  }

  /**
   * Enter handler of the final state; its result arrives in onActivityResult under RC_IMAGE_SYSTEM
   * and fills imageField.
   */
  private void openDocumentPicker(State state, FlowContext context)
  {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    // Asks the picker for images only, restricted to data on the device.
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    startActivityForResult(intent, RC_IMAGE_SYSTEM);
  }

  /**
   * Writes only when the box is checked and never writes false, so once saved the warning stays
   * hidden.
   */
  private void saveDontShowAgain(CheckBox checkbox, DialogInterface dialogInterface, int i)
  {
    if (checkbox.isChecked())
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      preferences.edit().putBoolean("dont_show_again_overlay", true).apply();
    }
  }

  private void setupFlow()
  {
    // Read permission, then primary storage access, then SD card access, then the file picker;
    // a denied permission aborts the flow
    this.flow = FlowBuilder.from(this.askPermissionState, "main").transit(
        this.grantedStep.to(this.askPrimaryStorageState).transit(
            this.primaryStep.to(this.askSdStorageState).transit(
                this.sdStep.finish(this.showFilePickerState)
            )
        ),
        this.deniedStep.finish(this.abortState)
    ).build();

    // The handlers are attached after the chain is built and before any restore in setupPlugin, so
    // they must run before flow.restoreState(savedState).
    this.askPermissionState.whenEnter((state, context) -> checkReadPermission(state, context));
    this.askPrimaryStorageState.whenEnter((state, context) -> handlePrimaryStorage(state, context));
    this.askSdStorageState.whenEnter((state, context) -> handleSdStorage(state, context));
    this.showFilePickerState.whenEnter((state, context) -> openDocumentPicker(state, context));
  }

  private void showWarningDialog()
  {
    // Skipped entirely once dont_show_again_overlay is set.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean dontShowAgain = preferences.getBoolean("dont_show_again_overlay", false);
    if (dontShowAgain)
      return;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = LayoutInflater.from(this);
    View checkDontShow = inflater.inflate(R.layout.dont_show_again, null);

    CheckBox checkbox = checkDontShow.findViewById(R.id.checkBox);
    TextView message = checkDontShow.findViewById(R.id.message);
    message.setText(R.string.overlay_warning);

    builder.setTitle(R.string.info)
        .setView(checkDontShow)
        .setPositiveButton(android.R.string.ok,
            (dialogInterface, i) -> saveDontShowAgain(checkbox, dialogInterface, i)
        );

    // Dismissing the previous dialog before replacing the field keeps only one dialog referenced,
    // which onDestroy then dismisses.
    if (this.dialog != null && this.dialog.isShowing())
      this.dialog.dismiss();

    this.dialog = builder.create();
    this.dialog.show();
  }

  @Override
  public PermissionRequester getPermissionRequester()
  {
    return this.permissionRequester;
  }

  @Override
  public void onColorPicked(int id, int color)
  {
    // The id is the button id passed to newInstance in onClick; any id other than the text-color
    // button writes the background field. "#%08x" prints the int as eight hex digits, so a
    // normalized 0xFF00FF00 becomes "#ff00ff00".
    if (id == R.id.imageButtonColorText)
      this.textColorField.setText(String.format("#%08x", OverlayManager.normalizeColor(color)));
    else
      this.backColorField.setText(String.format("#%08x", OverlayManager.normalizeColor(color)));
  }

  @Override
  protected String getBlurb()
  {
    // Spinner values come from setupPlugin: 0 create, 1 delete by name, anything else delete all.
    ActionItem item = (ActionItem) this.actionSpinner.getSelectedItem();
    int id = item.getValue();
    if (id == 0)
      return getString(R.string.blurb_fire_overlay_create, this.nameField.getText().toString());

    if (id == 1)
      return getString(R.string.blurb_fire_overlay_delete, this.nameField.getText().toString());

    return getString(R.string.blurb_fire_overlay_delete_all);
  }

  @Override
  protected Bundle getResultBundle()
  {
    ActionItem item = (ActionItem) this.actionSpinner.getSelectedItem();
    int id = item.getValue();
    if (id == 0)
    {
      // The switch may be absent from the inflated layout, in which case the keyguard flag
      // defaults to false.
      boolean keyguard = this.keyguardSwitch != null ? this.keyguardSwitch.isChecked() : false;
      return OverlayAction.createOverlayBundle(this.nameField.getText().toString(), this.coordinatesField.getText().toString(),
          this.dimensionsField.getText().toString(), this.imageField.getText().toString(), keyguard,
          this.textColorField.getText().toString(), this.backColorField.getText().toString());
    }

    if (id == 1)
      return OverlayAction.createNamedOverlayBundle(this.nameField.getText().toString());

    return OverlayAction.createDeleteAllBundle();
  }

  @Override
  protected List<String> getBundleVariables()
  {
    // Lists the bundle keys that may carry variables. In create mode NAME and IMAGE are always
    // listed and the optional keys only when their fields are non-empty; delete-all returns an
    // empty list.
    List<String> variables = new ArrayList<>();
    ActionItem item = (ActionItem) this.actionSpinner.getSelectedItem();
    int id = item.getValue();
    if (id == 0)
    {
      variables.add("com.zenrotro.touchtask.extra.NAME");
      variables.add("com.zenrotro.touchtask.extra.IMAGE");
      if (!this.coordinatesField.getText().toString().isEmpty())
        variables.add("com.zenrotro.touchtask.extra.COORD");
      if (!this.dimensionsField.getText().toString().isEmpty())
        variables.add("com.zenrotro.touchtask.extra.DIM");
      if (!this.textColorField.getText().toString().isEmpty())
        variables.add("com.zenrotro.touchtask.extra.TEXT_COLOR");
      if (!this.backColorField.getText().toString().isEmpty())
        variables.add("com.zenrotro.touchtask.extra.BCK_COLOR");
    }
    else if (id == 1)
      variables.add("com.zenrotro.touchtask.extra.NAME");

    return variables;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // pickerStep fires on every picker result, OK or not, after imageField is filled on success.
    if (requestCode == RC_IMAGE_SYSTEM)
    {
      if (resultCode == RESULT_OK)
      {
        Uri uri = data.getData();
        if (uri != null)
          this.imageField.setText(uri.toString());
      }

      this.pickerStep.trigger(this.flow.getContext());
    }
    else if (requestCode == RC_IMAGE_APP)
    {
      if (resultCode == RESULT_OK)
      {
        // The app image chooser returns its URI in the "image_result" extra; this path does not
        // touch the flow.
        Uri uri = data.getParcelableExtra("image_result");
        if (uri != null)
          this.imageField.setText(uri.toString());
      }
    }
    else if (requestCode == RC_ROOT)
    {
      // OK stores the grant as "defroot" so ensureRootAccess finds it next time; cancel sets
      // primary_no_grant so the prompt is skipped later. primaryStep fires for any result code,
      // moving on to the SD card step.
      if (resultCode == RESULT_OK)
        this.rootHelper.saveRoot(this, "defroot", data);
      if (resultCode == RESULT_CANCELED)
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("primary_no_grant", true).apply();

      this.primaryStep.trigger(this.flow.getContext());
    }
    else if (requestCode == RC_SD_CARD)
    {
      // Same handling as RC_ROOT, storing "defsdcard" or setting sdcard_no_grant, then firing
      // sdStep.
      if (resultCode == RESULT_OK)
        this.rootHelper.saveRoot(this, "defsdcard", data);
      if (resultCode == RESULT_CANCELED)
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sdcard_no_grant", true).apply();

      this.sdStep.trigger(this.flow.getContext());
    }
  }

  @Override
  public void onClick(View v)
  {
    // The icon button starts the permission-and-picker flow; the app icon button bypasses the
    // flow. Both color buttons pass their own id so onColorPicked knows which field to fill. Any
    // other view, such as the variable buttons wired in setupPlugin, opens the variables dialog.
    switch (v.getId())
    {
      case R.id.imageButtonIcon:
        this.flow.start();
        break;
      case R.id.imageButtonIconApp:
        Intent intent = new Intent(this, SelectAppImageActivity.class);
        startActivityForResult(intent, RC_IMAGE_APP);
        break;
      case R.id.imageButtonColorText:
      case R.id.imageButtonColorBck:
        ColorPickerDialogFragment fragment = ColorPickerDialogFragment.newInstance(v.getId());
        fragment.show(getFragmentManager(), ColorPickerDialogFragment.TAG);
        break;
      default:
        showVariablesDialog(v.getId());
        break;
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Dismissing here keeps a showing dialog from outliving the activity window.
    if (this.dialog != null && this.dialog.isShowing())
      this.dialog.dismiss();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // Reads the selected item instead of using position. Value 0 shows both layouts, 1 shows only
    // the name layout, and 2 hides both and moves focus to the spinner.
    ActionItem item = (ActionItem) this.actionSpinner.getSelectedItem();
    int value = item.getValue();
    if (value == 0)
    {
      this.createLayout.setVisibility(View.VISIBLE);
      this.nameLayout.setVisibility(View.VISIBLE);
      this.nameField.requestFocus();
    }
    else if (value == 1)
    {
      this.createLayout.setVisibility(View.GONE);
      this.nameLayout.setVisibility(View.VISIBLE);
      this.nameField.requestFocus();
    }
    else
    {
      this.nameLayout.setVisibility(View.GONE);
      this.createLayout.setVisibility(View.GONE);
      this.actionSpinner.requestFocus();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
  {
    // A single result that is not granted denies the whole request; an empty results array leaves
    // denied false and fires grantedStep.
    boolean denied = false;
    for (int result : results)
    {
      if (result != PackageManager.PERMISSION_GRANTED)
      {
        denied = true;
        break;
      }
    }

    if (denied)
      this.deniedStep.trigger(this.flow.getContext());
    else
      this.grantedStep.trigger(this.flow.getContext());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saving the flow keeps the current state across recreation, for example a rotation while a
    // grant activity or the picker is open.
    this.flow.saveState(outState);
  }

  @Override
  protected void setupPlugin(Bundle savedState, Bundle extras)
  {
    setContentView(R.layout.fire_manage_overlay);

    this.nameField = findViewById(R.id.editTextName);
    this.imageField = findViewById(R.id.editTextImage);
    this.coordinatesField = findViewById(R.id.editTextCoordinates);
    this.dimensionsField = findViewById(R.id.editTextDimensions);
    this.actionSpinner = findViewById(R.id.spinnerAction);
    this.createLayout = findViewById(R.id.createOverlayLayout);
    this.nameLayout = findViewById(R.id.nameOverlayLayout);
    this.keyguardSwitch = findViewById(R.id.switchKeyguard);
    this.textColorField = findViewById(R.id.editTextColor);
    this.backColorField = findViewById(R.id.editTextBckColor);

    // These four buttons act directly in onClick, while the variable buttons below fall through to
    // its default branch.
    ImageButton imageButton = findViewById(R.id.imageButtonIcon);
    imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.imageButtonIconApp);
    imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.imageButtonColorText);
    imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.imageButtonColorBck);
    imageButton.setOnClickListener(this);

    // Each variable button is linked to the field whose variable it inserts, then shares the same
    // click listener.
    imageButton = findViewById(R.id.imageButtonNameVar);
    linkButtonToEditText(imageButton, this.nameField);
    imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.imageButtonIconVar);
    linkButtonToEditText(imageButton, this.imageField);
    imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.imageButtonColorTextVar);
    linkButtonToEditText(imageButton, this.textColorField);
    imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.imageButtonColorBckVar);
    linkButtonToEditText(imageButton, this.backColorField);
    imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.imageButtonCoordinatesVar);
    linkButtonToEditText(imageButton, this.coordinatesField);
    imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.imageButtonDimensionsVar);
    linkButtonToEditText(imageButton, this.dimensionsField);
    imageButton.setOnClickListener(this);

    // The values 0, 1 and 2 given here are what every other method branches on.
    ActionItem[] array = new ActionItem[]{
        new ActionItem(getString(R.string.overaly_create), 0),
        new ActionItem(getString(R.string.overaly_delete), 1),
        new ActionItem(getString(R.string.overaly_delete_all), 2)
    };

    ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, array);
    actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    this.actionSpinner.setAdapter(actionAdapter);
    this.actionSpinner.setOnItemSelectedListener(this);

    // rootHelper must exist before the flow can enter its storage states.
    this.rootHelper = new RootHelper(this);

    // The chain and its handlers must exist before restoreState below, as the comment in setupFlow
    // states.
    setupFlow();

    if (savedState == null)
    {
      // The warning and extras are applied only on a fresh start; on recreation only the flow
      // state is restored.
      showWarningDialog();

      if (isBundleValid(extras))
      {
        this.nameField.setText(extras.getString("com.zenrotro.touchtask.extra.NAME"));
        this.imageField.setText(extras.getString("com.zenrotro.touchtask.extra.IMAGE"));
        this.coordinatesField.setText(extras.getString("com.zenrotro.touchtask.extra.COORD"));
        this.dimensionsField.setText(extras.getString("com.zenrotro.touchtask.extra.DIM"));

        // findPosition maps the stored type value to its adapter position, so the saved mode is
        // reselected.
        int type = extras.getInt("com.zenrotro.touchtask.extra.TYPE");
        this.actionSpinner.setSelection(ActionItem.findPosition(actionAdapter, type));
        if (this.keyguardSwitch != null)
          this.keyguardSwitch.setChecked(extras.getBoolean("com.zenrotro.touchtask.extra.KEUGUARD"));

        this.textColorField.setText(extras.getString("com.zenrotro.touchtask.extra.TEXT_COLOR"));
        this.backColorField.setText(extras.getString("com.zenrotro.touchtask.extra.BCK_COLOR"));
      }
    }
    else
      this.flow.restoreState(savedState);
  }

  @Override
  public boolean isConfigurationValid()
  {
    // Create mode needs a name and either an image or a background color; for example, an empty
    // image field with a background color set passes.
    ActionItem item = (ActionItem) this.actionSpinner.getSelectedItem();
    int value = item.getValue();
    if (value == 0)
    {
      if (this.nameField.getText().toString().isEmpty())
      {
        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        return false;
      }

      if (this.imageField.getText().toString().isEmpty() && this.backColorField.getText().toString().isEmpty())
      {
        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        return false;
      }

      if (!this.coordinatesField.getText().toString().isEmpty())
      {
        String coords = this.coordinatesField.getText().toString();
        // Splitting on a single space makes "100 200" two parts; "100  200" with two spaces gives
        // three and is then checked against the variable pattern.
        String[] values = coords.split(" ");
        if (values.length != 2)
        {
          // Not two numbers: must be a variable reference
          String regex = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
          // The pattern accepts only a variable reference: "%" followed by at least two word
          // characters that neither start nor end with "_", optionally followed by a parenthesized
          // index or another such variable; "%pos" passes, "%a" fails.
          if (!coords.matches(regex))
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }
        }
        else
        {
          int x;
          int y;
          try
          {
            // A value too large for an int, such as "99999999999 1", also throws
            // NumberFormatException and is rejected.
            x = Integer.parseInt(values[0]);
            y = Integer.parseInt(values[1]);
          }
          catch (NumberFormatException ex)
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }

          // Coordinates may be zero, so "0 0" passes here.
          if (x < 0 || y < 0)
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }
        }
      }

      if (!this.dimensionsField.getText().toString().isEmpty())
      {
        String dims = this.dimensionsField.getText().toString();
        String[] values = dims.split(" ");
        if (values.length != 2)
        {
          // Not two numbers: must be a variable reference
          String regex = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
          if (!dims.matches(regex))
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }
        }
        else
        {
          int x;
          int y;
          try
          {
            x = Integer.parseInt(values[0]);
            y = Integer.parseInt(values[1]);
          }
          catch (NumberFormatException ex)
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }

          // Dimensions must be strictly positive, so "0 50" is rejected here although it would
          // pass as coordinates.
          if (x <= 0 || y <= 0)
          {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
          }
        }
      }
    }
    else if (value == 1)
    {
      // Delete by name needs only the name; delete all has no fields and always reaches the true
      // return.
      if (this.nameField.getText().toString().isEmpty())
      {
        Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    return true;
  }
}
