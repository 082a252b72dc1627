/*
 * Builds the change-setting action bundle, with ACTION and SETTING ints under the touchtask
 * prefix, and recognises such bundles.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

/** SETTING 0 clicks, 1 changes, 2 keys, 3 gesture mode; ACTION 0 enable, 1 disable, 2 toggle. */
public class ChangeSettingCommand extends Command {
	public ChangeSettingCommand() {
		// isBundleValid accepts a bundle only if both keys are present, even though their values
		// are not checked.
		super(ActionType.PERFORM_CHANGE_SETTING, EXTRA + "ACTION", EXTRA + "SETTING");
	}

	public static Bundle newSettingBundle(Context context, int action, int setting) {
		Bundle bundle = newBundle(ActionType.PERFORM_CHANGE_SETTING);
		bundle.putInt(EXTRA + "ACTION", action);
		bundle.putInt(EXTRA + "SETTING", setting);
		return bundle;
	}
}
