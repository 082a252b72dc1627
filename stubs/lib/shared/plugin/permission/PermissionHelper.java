package lib.shared.plugin.permission;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.touchtask.core.NotificationChannels;

/**
 * Stand-in for the permission library's service-side helper (lib.shared.plugin.permission, not
 * served). A service cannot ask for permissions, so when one is missing it posts a notification
 * on the app's permission channel whose tap opens the app, where the user grants it.
 */
public class PermissionHelper {
	static final int NOTIFICATION_ID = 7;

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/** True when all are held; otherwise posts the notification with the text textRes. */
	public static boolean checkOrNotify(Context context, String[] permissions, int textRes) {
		if (hasPermissions(context, permissions)) return true;
		NotificationChannels.ChannelSpec spec = NotificationChannels.ChannelSpec.PERM_CHANNEL;
		NotificationChannels.createChannel(context, spec);
		ApplicationInfo app = context.getApplicationInfo();
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, spec.getId())
				.setSmallIcon(app.icon)
				.setContentTitle(app.loadLabel(context.getPackageManager()))
				.setContentText(context.getString(textRes))
				.setAutoCancel(true);
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) manager.notify(NOTIFICATION_ID, builder.build());
		return false;
	}
}
