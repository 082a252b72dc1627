package app.commands;

import android.os.Bundle;

/**
 * Validates a bundle from the host against the command that its operation names: the settings
 * (actions) for a receiver that runs them in the background, the conditions otherwise.
 */
public class CommandRegistry {
	private final b_2[] commands;

	public CommandRegistry(boolean isBackgroundCapable) {
		commands = isBackgroundCapable
				? new b_2[]{new ImageQueryCommand(), new FaceDetectionAction(), new OverlayAction(),
						new OcrAction(), new UnlockScreenCommand(), new ChangeSettingCommand(),
						new KeySuppressAction(), new UiQueryCommand(), new GlobalAction(),
						new ScreenCaptureCommand(), new UiAction(), new GestureAction2()}
				: new b_2[]{new UiUpdateQueryCommand(), new KeyQueryCommand(),
						new FingerprintQueryCommand(), new GestureQueryCommand(),
						new OverlayEventsCommand(), new UiActionQueryCommand()};
	}

	public boolean validate(Bundle bundle) {
		if (bundle == null) return false;
		for (b_2 command : commands) {
			if (command.b(bundle)) return true;
		}
		return false;
	}
}
