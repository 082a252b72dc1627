package com.zenrotro.touchtask.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.touchtask.R;

public class NotificationChannels {

	/**
	 * Static description of each app channel: id, name and description resources, importance and
	 * badge flag.
	 */
	public enum ChannelSpec {
		ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN,false),
		MISC_CHANNEL("misc", R.string.misc, R.string.misc_desc, NotificationManager.IMPORTANCE_DEFAULT, true),
		PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true);


		private String channelId;
		private int nameRes;
		private int descriptionRes;
		private int importance;
		private boolean showBadge;
		private int lightColor;
		private long[] vibrationPattern;

		ChannelSpec(String channelId, int nameRes, int descriptionRes, int importance, boolean showBadge){
			this.channelId = channelId;
			this.nameRes = nameRes;
			this.descriptionRes = descriptionRes;
			this.importance = importance;
			this.showBadge = showBadge;
			// Every spec starts with lightColor 0 and no vibration pattern; createChannel treats 0
			// and null as "leave disabled".
			this.lightColor = 0;
			this.vibrationPattern = null;
		}

		public int getLightColor() {
			return lightColor;
		}

		public String getDescription(Context context){
			return context.getString(descriptionRes);
		}

		public String getId() {
			return channelId;
		}

		public String getName(Context context) {
			return context.getString(nameRes);
		}

		public int getImportance() {
			return importance;
		}

		public boolean isShowBadge() {
			return showBadge;
		}

		public long[] getVibrationPattern() {
			return vibrationPattern;
		}
	}

	/**
	 * Creates one channel only if its id is not registered yet; an existing channel is left
	 * unchanged. Does nothing below API 26 or when the manager is unavailable.
	 */
	public static void createChannel(Context context, ChannelSpec channelSpec){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager == null)
				return;
			notificationChannel = notificationManager.getNotificationChannel(channelSpec.getId());

			if(notificationChannel == null){
				notificationChannel = new NotificationChannel(channelSpec.getId()
						, channelSpec.getName(context)
						, channelSpec.getImportance());
				notificationChannel.setDescription(channelSpec.getDescription(context));
				notificationChannel.setShowBadge(channelSpec.isShowBadge());
				// Vibration and lights are set only when the spec defines them, and only on first
				// creation.
				if(channelSpec.getVibrationPattern() != null){
					notificationChannel.setVibrationPattern(channelSpec.getVibrationPattern());
					notificationChannel.enableVibration(true);
				}
				if(channelSpec.getLightColor() != 0){
					notificationChannel.enableLights(true);
					notificationChannel.setLightColor(channelSpec.getLightColor());
				}
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}


	/**
	 * Ensures every spec has a channel. For existing ones, name and description are re-read from
	 * the current context's resources and submitted again.
	 */
	public static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel;

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null)
				return;
			for (ChannelSpec channelSpec : ChannelSpec.values()) {
				notificationChannel = notificationManager.getNotificationChannel(channelSpec.getId());
				if (notificationChannel == null) {
					// A new channel takes the spec's badge, vibration and light, as createChannel sets them.
					createChannel(context, channelSpec);
				} else {
					notificationChannel.setName(channelSpec.getName(context));
					notificationChannel.setDescription(channelSpec.getDescription(context));
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
		}
	}
}
