package app.commands;

import android.os.Bundle;

/**
 * Validates a bundle from the host against the command that its operation names: the settings
 * (actions) for a receiver that runs them in the background, the conditions otherwise.
 */
public class CommandRegistry {
	private final Command[] commands;

	public CommandRegistry(boolean isBackgroundCapable) {
		commands = isBackgroundCapable
				? new Command[]{new ImageQueryCommand(), new FaceDetectionAction(), new OverlayAction(),
						new OcrAction(), new UnlockScreenCommand(), new ChangeSettingCommand(),
						new KeySuppressAction(), new UiQueryCommand(), new GlobalAction(),
						new ScreenCaptureCommand(), new UiAction(), new PerformGestureAction()}
				: new Command[]{new UiUpdateQueryCommand(), new KeyQueryCommand(),
						new FingerprintQueryCommand(), new GestureQueryCommand(),
						new OverlayEventsCommand(), new UiActionQueryCommand()};
	}

	public boolean validate(Bundle bundle) {
		if (bundle == null) return false;
		for (Command command : commands) {
			if (command.isBundleValid(bundle)) return true;
		}
		return false;
	}
}
