/*
 * Base screen for a plugin's edit activity, launched by a Locale- or Tasker-style host. onCreate
 * checks the incoming intent and its stored bundle, collects relevant variable names, then passes
 * the bundle to the subclass through setupPlugin. Subclasses supply the blurb, the result bundle
 * and the validity check, and finish() packs them into the result intent unless the cancelled flag
 * is set. Buttons linked to edit texts open a variables dialog, whose choice comes back through
 * insertVariable and is typed at the cursor.
 */
package com.zenrotro.touchtask.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import app.commands.Command;
import com.twofortyfouram.locale.BreadCrumber;
import net.dinglisch.android.tasker.TaskerPlugin;
import lib.android.plugin.locale.PluginHelper;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.ui.relvevantVariables.RelevantVariable;
import com.zenrotro.touchtask.ui.relvevantVariables.RelevantVariablesDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLocaleActivity extends Activity implements RelevantVariablesDialog.VariableInsertListener
{

    /**
     * Set only by the don't-save menu item; once true, finish() closes the screen without building
     * or setting a result.
     */
    private boolean cancelled = false;
	private ArrayList<RelevantVariable> relevantVariables = new ArrayList<RelevantVariable>();
	/**
	 * Maps a button id to the id of the edit text it fills; showVariablesDialog reads it, and 0
	 * there means the button has no link.
	 */
	private SparseIntArray buttonToEditIds = new SparseIntArray();
	/**
	 * Lets insertVariable find the target view from the edit text id that the dialog hands back.
	 */
	private SparseArray<EditText> editTextsById = new SparseArray<EditText>();

	private Command pluginInterface;

	/**
	 * Creates the Command through its no-argument constructor; any exception leaves
	 * pluginInterface null.
	 */
	public <T extends Command> AbstractLocaleActivity(Class<T> cls)
	{
		try
		{
			pluginInterface = cls.newInstance();
		}
		catch (Exception e)
		{
			pluginInterface = null;
		}
	}

    /**
     * Caps the blurb at the maximum length given by the integer resource; with a limit of 60, a
     * 75-character blurb keeps its first 60 characters, and shorter ones come back unchanged.
     */
    static String truncateBlurb( final Context context, final String blurb)
    {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        if (blurb.length() > maxBlurbLength)
        {
            return blurb.substring(0, maxBlurbLength);
        }
        return blurb;
    }

	protected abstract String getBlurb();

	protected abstract Bundle getResultBundle();

    /**
     * Called last in onCreate with the saved state and the host's stored bundle, after the
     * PluginHelper checks have run.
     */
    protected abstract void setupPlugin(Bundle savedInstanceState, Bundle typedBundle);

    /** Check if the configuration is valid */
    public abstract boolean isConfigurationValid();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle()
    {
        final ActionBar actionBar = getActionBar();
        if (null != actionBar)
        {
            actionBar.setSubtitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
    }

    /**
     * Shows the up arrow and uses the calling package's icon; if that package can't be found, the
     * existing icon stays.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setAppIcon()
    {
        ActionBar ab = getActionBar();
        if (null != ab)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }

		try {
			if (null != ab) ab.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
		} catch (PackageManager.NameNotFoundException e) {
		}
    }

	/**
	 * On a failed lookup the title stays null, so the activity keeps its current title.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleFromAppLabel() {
		CharSequence title = null;
		try {
			title = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (null != title) {
			setTitle(title);
		}
	}

	@Override
	public void insertVariable(int idEditText, String variable) {
		EditText editText = editTextsById.get(idEditText);
		if (null != editText) {
			// getSelectionStart returns -1 when there is no cursor, so Math.max clamps it to 0 and
			// the variable goes at the start of the text.
			editText.getText().insert(Math.max(editText.getSelectionStart(), 0), variable);
		}
	}

	/**
	 * Both maps must be filled: the button id leads to the edit text id, and that id leads to the
	 * view. A repeated id replaces the earlier entry.
	 */
	protected void linkButtonToEditText(ImageButton button, EditText editText) {
		buttonToEditIds.put(button.getId(), editText.getId());
		editTextsById.put(editText.getId(), editText);
	}

	protected boolean isBundleValid(Bundle bundle) {
		return this.pluginInterface.isBundleValid(bundle);
	}

	protected boolean handleDefaultMenuItem(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
    {
        // Back is ignored
	}

	@Override
	public void finish() {
		if (!isCancelled()) {
			final String blurb = getBlurb();

			final Intent result = new Intent();
			final Bundle bundle = getResultBundle();
			
			if (null == bundle)	{
				super.finish();
				return;
			}

			result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

            final String truncatedBlurb = truncateBlurb(this, blurb);
			
			// Lists bundle keys for the host to fill from variables at fire time, but only when
			// the host supports this and the subclass returns a non-empty list.
			if(TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(this)) {
				List<String> bundleVars = getBundleVariables();
				if(null != bundleVars && bundleVars.size() > 0) {
					TaskerPlugin.Setting.setVariableReplaceKeys(bundle, bundleVars.toArray(new String[bundleVars.size()]));
				}
			}
			
			if(TaskerPlugin.hostSupportsRelevantVariables(getIntent().getExtras())) {
				List<String> intentVars = getIntentVariables();
				if(null != intentVars && intentVars.size() > 0) {
					TaskerPlugin.addRelevantVariableList(result, intentVars.toArray(new String[intentVars.size()]));
				}
			}
			
			if(TaskerPlugin.Setting.hostSupportsSynchronousExecution(getIntent().getExtras())) {
				int timeout = getRequestedTimeout();
				// The default getRequestedTimeout returns 0, so nothing is added unless a subclass
				// returns a positive value.
				if(timeout > 0) {
					TaskerPlugin.Setting.requestTimeoutMS(result, timeout);
				}
			}

			result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);

			// RESULT_OK is set only on this path, so cancel and null-bundle exits leave the
			// activity's default result.
			setResult(RESULT_OK, result);
		}
		super.finish();
	}

	protected int getRequestedTimeout() {
		return 0;
	}

	/**
	 * The null defaults of these hooks make finish() skip the matching Tasker extras.
	 */
	protected List<String> getBundleVariables() {
		return null;
	}

	protected List<String> getIntentVariables() {
		return null;
	}

	protected void inflateHelpMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Used by the home item: the screen closes only for a valid configuration and otherwise stays
	 * open.
	 */
	protected void finishIfValid() {
		if (!isConfigurationValid())
		{
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Older versions have no action bar subtitle, so the breadcrumb becomes the title instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
			setTitleFromAppLabel();
		}
		else
        {
            setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(),getIntent(),getString(R.string.app_name)));
		}

        PluginHelper.checkIntent(getIntent());

        final Bundle typedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginHelper.checkBundle(typedBundle);

        // init variable list
		if(TaskerPlugin.hostSupportsRelevantVariables(getIntent().getExtras())) {
			String[] taskerVars = TaskerPlugin.getRelevantVariableList(getIntent().getExtras());
			if(null != taskerVars) {
				for(String v: taskerVars) {
					relevantVariables.add(new RelevantVariable(v, v));
				}
			}
			
			String[] globalVars = getResources().getStringArray(R.array.global_variables);
			for(String v: globalVars) {
				relevantVariables.add(new RelevantVariable(v, v));
			}
		}

		setupPlugin(savedInstanceState, typedBundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);

		inflateHelpMenu(menu);
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			updateSubtitle();
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			setAppIcon();
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
		final int id = item.getItemId();

		// Home works like save: it closes with a result only when the configuration is valid.
		if (android.R.id.home == id)
        {
			finishIfValid();
	
			return true;
		}
		else if (R.id.twofortyfouram_locale_menu_dontsave == id)
        {
			cancelled = true;
			finish(); // NOTE: cancelled keeps finish() from setting a result
	
			return true;
		}
		else if (R.id.twofortyfouram_locale_menu_save == id)
        {
			// An invalid configuration keeps the screen open, but the item still counts as
			// handled.
			if (!isConfigurationValid())
			{
				return true;
			}		
			finish();	
			return true;
		}
		
		return handleDefaultMenuItem(item);
	}
	
	protected void showVariablesDialog(int idButton) {
		// SparseIntArray returns 0 for an unknown key, so a button that was never linked opens no
		// dialog.
		int idEditText = buttonToEditIds.get(idButton);
		if(0 != idEditText) {
			RelevantVariablesDialog.newInstance(idEditText, relevantVariables).show(getFragmentManager(), RelevantVariablesDialog.TAG);
		}
	}
}
