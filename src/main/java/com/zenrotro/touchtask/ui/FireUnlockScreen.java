/*
 * Edits an unlock-screen command with a single switch, whose state becomes the blurb and an
 * UnlockScreenCommand bundle. On first creation it shows an info dialog unless a stored preference
 * suppresses it, and it loads the switch from the incoming bundle. Ticking the dialog's checkbox
 * and pressing OK sets that preference, so the dialog stays hidden from then on. Any dialog still
 * showing is dismissed in onDestroy.
 */
package com.zenrotro.touchtask.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import app.commands.UnlockScreenCommand;

import com.zenrotro.touchtask.R;

public class FireUnlockScreen
        extends AbstractLocaleActivity {

    private Switch forceScreenOnSwitch;
    private AlertDialog dontShowAgainDialog;

    public FireUnlockScreen() {

        super(UnlockScreenCommand.class);

    }

    private void showInfoDialogIfNeeded() {

        // The preference is read on every call, so a choice saved earlier takes effect at the next
        // creation.
        boolean dontShow = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_again_unlock", false);

        if (!dontShow) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Inflated through a themed wrapper so the checkbox view takes the dialog style. The
            // null parent is fine because the dialog hosts the view.
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
            View checkBoxView = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);

            TextView textView = (TextView) checkBoxView.findViewById(R.id.message);
            textView.setText(R.string.screen_unlock_msg);
            builder.setTitle(R.string.info)
                    .setView(checkBoxView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The choice is stored only on OK; closing the dialog any
                                    // other way shows it again next time.
                                    if (checkBox.isChecked()) {

                                        PreferenceManager.getDefaultSharedPreferences(FireUnlockScreen.this)
                                                .edit().putBoolean("dont_show_again_unlock", true).apply();

                                    }

                                }
                            });

            // Closes an earlier dialog before replacing the reference, so none is left open.
            if (dontShowAgainDialog != null && dontShowAgainDialog.isShowing()) {

                dontShowAgainDialog.dismiss();

            }

            dontShowAgainDialog = builder.create();
            dontShowAgainDialog.show();

        }

    }

    @Override
    protected int getRequestedTimeout() {

        // Timeout of 5000 milliseconds (5 seconds), returned to the base class.
        return 5000;

    }

    @Override
    protected String getBlurb() {

        if (forceScreenOnSwitch.isChecked()) {

            return getString(R.string.blurb_unlock_screen_force);

        } else {

            return getString(R.string.blurb_unlock_screen);

        }

    }

    @Override
    protected Bundle getResultBundle() {

        return UnlockScreenCommand.newUnlockBundle(this, forceScreenOnSwitch.isChecked());

    }

    @Override
    public boolean isConfigurationValid() {
        // The one switch has no invalid state.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dontShowAgainDialog != null && dontShowAgainDialog.isShowing()) {

            dontShowAgainDialog.dismiss();

        }

    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle intentBundle) {

        setContentView(R.layout.fire_screen_unlock);

        forceScreenOnSwitch = (Switch) findViewById(R.id.switchForceScreenOn);
        // Runs only on first creation, so the dialog and the bundle load happen once, and after
        // rotation the switch keeps its saved state.
        if (null == savedInstanceState) {

            showInfoDialogIfNeeded();

            if (isBundleValid(intentBundle)) {

                // The SHOW_WHEN_LOCKED extra drives the switch and reads as false when absent.
                forceScreenOnSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED"));

            }

        }

    }
}
