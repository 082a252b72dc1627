/*
 * Wakes the screen and tries to get past the keyguard, then reports the outcome through a feedback
 * intent taken from the launch intent. If the screen is on and the device already unlocked,
 * onCreate reports success at once. Otherwise it starts a 2500 ms timeout and registers a receiver
 * for screen-on and user-present broadcasts. Success is reported when both flags are true or when
 * keyguard dismissal succeeds; a cancelled or failed dismissal, or the timeout, reports code 2.
 * onDestroy sends the timeout report, removes any pending timeout and unregisters the receiver.
 */
package com.zenrotro.touchtask.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import net.dinglisch.android.tasker.TaskerPlugin;

public class UnlockActivity extends Activity
{
    private ScreenReceiver screenReceiver;
    private Handler handler;
    private TimeoutRunnable timeoutTask;
    private Intent feedbackIntent;
    /**
     * Success needs both this and userPresent to be true; the receiver updates them as broadcasts
     * arrive.
     */
    private boolean screenOn;
    private boolean userPresent;
    /**
     * Guards unregisterReceiver in onDestroy, because the immediate-success path never registers
     * the receiver.
     */
    private boolean receiverRegistered = false;
    private boolean timedOut = false;

    private class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            {
                userPresent = true;
            }
            else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                // The display state is read again instead of being taken from the broadcast; on
                // Oreo and later, an on screen also triggers a keyguard dismissal request.
                screenOn = isScreenOn();
                if (screenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (keyguardManager != null)
                    {
                        keyguardManager.requestDismissKeyguard(UnlockActivity.this, new DismissCallback());
                    }
                }
            }
            // Checked after either broadcast, so the two conditions can become true in any order.
            if (screenOn && userPresent)
            {
                if (feedbackIntent != null)
                {
                    TaskerPlugin.Setting.signalFinish(context, feedbackIntent, Activity.RESULT_OK, null);
                }
                finish();
            }
        }
    }

    /**
     * Used with requestDismissKeyguard: success reports RESULT_OK, while cancel and error report
     * code 2, and each one closes the activity.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private class DismissCallback extends KeyguardManager.KeyguardDismissCallback
    {
        @Override
        public void onDismissCancelled()
        {
            if (feedbackIntent != null) TaskerPlugin.Setting.signalFinish(UnlockActivity.this, feedbackIntent, 2, null);
            finish();
        }

        @Override
        public void onDismissError()
        {
            if (feedbackIntent != null) TaskerPlugin.Setting.signalFinish(UnlockActivity.this, feedbackIntent, 2, null);
            finish();

        }

        @Override
        public void onDismissSucceeded()
        {
            if (feedbackIntent != null) TaskerPlugin.Setting.signalFinish(UnlockActivity.this, feedbackIntent, Activity.RESULT_OK, null);
            finish();
        }
    }

    private class TimeoutRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // The flag must be set before finish so that onDestroy sends the timeout report
            // instead of removing the callback.
            timedOut = true;
            finish();
        }
    }

    private boolean isScreenOn()
    {
        // Newer versions read the default display's state, older ones ask PowerManager, and with
        // no PowerManager the screen counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            return getWindowManager().getDefaultDisplay().getState() == Display.STATE_ON;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null)
        {
            return pm.isScreenOn();
        }
        return true;
    }

    private boolean isDeviceUnlocked()
    {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as locked.
        return (keyguardManager != null && !keyguardManager.isKeyguardLocked());
    }

    private void registerScreenReceiver()
    {
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts still needed are added; on Oreo MR1 and later screen-on is never
        // listened for, so screenOn keeps the value set in onCreate.
        if (!screenOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
        {
            filter.addAction(Intent.ACTION_SCREEN_ON);
        }
        if (!userPresent)
        {
            filter.addAction(Intent.ACTION_USER_PRESENT);
        }
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        feedbackIntent = getIntent().getParcelableExtra("com.zenrotro.touchtask.extra.FEEDBACK");

        userPresent = isDeviceUnlocked();
        screenOn = isScreenOn();
        if (screenOn && userPresent)
        {
            if (feedbackIntent != null)
            {
                TaskerPlugin.Setting.signalFinish(this, feedbackIntent, Activity.RESULT_OK, null);
            }
            finish();
        }
        else
        {
            handler = new Handler();
            timeoutTask = new TimeoutRunnable();
            // Waits at most 2500 ms for the unlock before TimeoutRunnable closes the activity.
            handler.postDelayed(timeoutTask, 2500);
            registerScreenReceiver();
        }

        // Newer versions use setShowWhenLocked and setTurnScreenOn, older ones set the matching
        // window flags; in both cases show-when-locked is true when the extra is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (getIntent().getBooleanExtra("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED", true))
            {
                setShowWhenLocked(true);
            }
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Only while waiting: an unlocked device has already been reported as a success.
            if (keyguardManager != null && handler != null) keyguardManager.requestDismissKeyguard(this, new DismissCallback());
        }
        else
        {
            boolean showWhenLocked = getIntent().getBooleanExtra("com.zenrotro.touchtask.extra.SHOW_WHEN_LOCKED", true);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        (showWhenLocked ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED : 0) |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        (showWhenLocked ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED : 0) |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A timeout that has already run has nothing to remove and is reported with code 2
        // instead; on the immediate-success path handler is null, so neither branch runs.
        if (!timedOut && handler != null)
        {
            handler.removeCallbacks(timeoutTask);
        }
        else if (timedOut && feedbackIntent != null)
        {
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
        }
        if (receiverRegistered)
        {
            unregisterReceiver(screenReceiver);
        }
    }
}
