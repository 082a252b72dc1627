/*
 * Shows a persistent notification and puts the wrapped service into the foreground on Android 8.0
 * and later, then takes it out again on request. The controller wraps the service as its Context,
 * so channel, resource and system-service lookups go through it. It keeps the service only through
 * a weak reference. The flag set after a successful startForeground is what lets stop act. On
 * older versions both start and stop do nothing.
 */
package com.zenrotro.touchtask.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.core.NotificationChannels;
import com.zenrotro.touchtask.ui.MainActivity;

import java.lang.ref.WeakReference;

public class ForegroundController extends ContextWrapper {

    private boolean foregroundStarted;
    private NotificationInfo info;
    private WeakReference<Service> serviceRef;

    /**
     * Holds resource ids only; title and text strings are resolved against a Context each time
     * they are read.
     */
    protected static class NotificationInfo {
        private int icon;
        private int id;
        private int titleResId;
        private int textResId;

        public NotificationInfo(int icon, int titleResId, int textResId, int id) {
            this.icon = icon;
            this.titleResId = titleResId;
            this.textResId = textResId;
            this.id = id;
        }

        public int getIcon() { return icon; }
        public int getId() { return id; }
        public String getText(Context context) { return context.getString(textResId); }
        public String getTitle(Context context) { return context.getString(titleResId); }
    }

    public ForegroundController(Service service, NotificationInfo info) {
        super(service);
        this.info = info;
        serviceRef = new WeakReference<>(service);
    }

    /**
     * When the app is already exempt from battery optimizations it returns before building
     * anything, so foregroundStarted stays false and a later stop does nothing.
     */
    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return;
            }
            NotificationChannels.ChannelSpec channelSpec = NotificationChannels.ChannelSpec.ONGOING;
            // The channel must exist before the builder refers to its id, or the notification is
            // not shown on Android 8.0 and later.
            NotificationChannels.createChannel(this, channelSpec);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelSpec.getId());
            builder.setSmallIcon(info.getIcon());
            builder.setContentTitle(info.getTitle(this));
            builder.setContentText(info.getText(this));

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(info.getText(this));
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.colorAccent, null));
            }
            else {
                builder.setColor(getResources().getColor(R.color.colorAccent));
            }
            // Any failure while building the tap intent is swallowed, so the notification is still
            // posted, just without a content intent.
            try {
                Intent intent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                PendingIntent pintent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pintent);
            }
            catch (Exception ignored) {}

            // If the service has already been collected, no foreground call is made and the flag
            // stays false.
            Service service = serviceRef.get();
            if (service != null) {
                service.startForeground(info.getId(), builder.build());
                foregroundStarted = true;
            }
        }
    }

    public void start() {
        showForegroundNotification();
    }

    /**
     * Passing true also removes the notification posted by start.
     */
    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            if (service != null && foregroundStarted) {
                service.stopForeground(true);
            }
        }
    }
}
