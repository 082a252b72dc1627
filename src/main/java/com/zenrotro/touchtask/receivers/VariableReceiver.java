package com.zenrotro.touchtask.receivers;

import android.net.Uri;
import android.os.Bundle;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.core.CustomVariable;

import java.util.ArrayList;

public abstract class VariableReceiver extends WakeLockReceiver {
    public VariableReceiver(boolean isBackgroundCapable) {
        super(isBackgroundCapable);
    }

    /**
     * Parses a space-separated list of "value@name" tokens: "btn_ok@okvar" gives the pair
     * ("%okvar", "btn_ok"). Values are percent-decoded, so "Send%20now@var" gives the value
     * "Send now". A missing key gives null.
     */
    protected ArrayList<CustomVariable> parseVariables(Bundle bundle, String extra) {
        final String varsString = bundle.getString(extra);
        if (varsString == null) {
            return null;
        }
        final String[] vars = varsString.split(" ");
        ArrayList<CustomVariable> variables = new ArrayList<>();
        for (String var : vars) {

            String[] parts = var.split("@");
            // Tokens without exactly one "@", or whose "%"-prefixed name is rejected, are dropped,
            // so an empty string gives an empty list.
            if (parts.length == 2 && TaskerPlugin.isValidName("%" + parts[1])) {
                variables.add(new CustomVariable("%" + parts[1], Uri.decode(parts[0])));
            }
        }
        return variables;
    }
}
