/*
 * Keeps partial wake locks alive while a broadcast hands off to a service.
 * startServiceWithWakeLock tags the intent with a fresh id, starts the service and stores a
 * 60-second lock under that id in a shared static map. releaseWakeLock, given the same intent,
 * releases the lock and removes it. Both methods synchronize on the map, so ids and entries stay
 * consistent across threads. Instances also carry a command registry for subclasses, plus helpers
 * for ordered-broadcast results and for starting services.
 */
package com.zenrotro.touchtask.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.commands.CommandRegistry;

public abstract class WakeLockReceiver extends BroadcastReceiver {
    /**
     * Wake locks by id; id 0 is never stored, because 0 is the "no id" default read back from
     * intents.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Next id to hand out; it starts at 1 and changes only while the wakeLocks lock is held.
     */
    private static int wakeLockId = 1;



    /**
     * Returns false only when the intent carries no id. A known id releases and drops its lock,
     * and an unknown id, such as one already released, still returns true.
     */
    public static boolean releaseWakeLock(Intent intent) {
        int id = intent.getIntExtra("com.zenrotro.wakelockid", 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
                return true;
            } else return true;
        }
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static ComponentName startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = wakeLockId;
            // Advances the counter and wraps to 1 on overflow: after Integer.MAX_VALUE the
            // increment turns negative, so the next id is 1 rather than 0 or a negative number.
            wakeLockId = ++wakeLockId > 0 ? wakeLockId : 1;
            intent.putExtra("com.zenrotro.wakelockid", id);
            ComponentName componentName;

            // On Android 8.0 and later, an app exempt from battery optimizations uses a plain
            // start; otherwise the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                if (isWhitelisted) {

                    componentName = context.startService(intent);
                } else {
                    componentName = context.startForegroundService(intent);
                }
            } else {
                componentName = context.startService(intent);
            }
            // If the service could not be started, no lock is taken and the id already put in the
            // intent goes unused.
            if (componentName == null) {
                return null;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + componentName.flattenToShortString());
            // Not reference counted, so one release ends the lock. The 60-second timeout releases
            // it if releaseWakeLock is never called, but the map entry stays until releaseWakeLock
            // removes it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 1000L);
            wakeLocks.put(id, wakeLock);
            return componentName;
        }
    }

    protected CommandRegistry commandRegistry;

    public WakeLockReceiver(boolean isBackgroundCapable) {
        // Each receiver instance gets its own registry, built with the subclass's background flag.
        this.commandRegistry = new CommandRegistry(isBackgroundCapable);
    }

    /**
     * Only ordered broadcasts carry a result; success maps to Activity.RESULT_OK and failure to 2.
     */
    protected void setResultOk(boolean ok) {
        if (isOrderedBroadcast()) {
            if (ok) {
                setResultCode(Activity.RESULT_OK);
            } else setResultCode(2);
        }
    }

    /**
     * Makes the same start choice as startServiceWithWakeLock, but with no id, no wake lock and
     * the returned component ignored.
     */
    public void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            if (isWhitelisted) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        } else {
            context.startService(intent);
        }
    }
}
