/*
 * Obtains screen-capture permission for ScreenCaptureService. onCreate, and onNewIntent for an
 * instance that is already running, launch the system consent screen with request code 100.
 * onActivityResult starts the service with action USER_FEEDBACK and the result intent when consent
 * is given, stops it otherwise, then finishes without animation. If the activity is destroyed
 * before any result arrives, onDestroy stops the service.
 */
package com.zenrotro.touchtask.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.zenrotro.touchtask.services.ScreenCaptureService;

/**
 * Activity for requesting results for {@link android.media.projection.MediaProjection}.
 *
 * If the request is granted, {@link ScreenCaptureService} receives results.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureActivity extends Activity {
    // Set once the capture permission result has arrived; otherwise the service is stopped on destroy
    private boolean resultReceived = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            // Set before finishing so the onDestroy that follows does not stop the service that
            // was just started.
            resultReceived = true;
            if (resultCode == RESULT_OK) {
                Intent startServiceIntent = new Intent(this, ScreenCaptureService.class);
                startServiceIntent.setAction("com.zenrotro.touchtask.action.USER_FEEDBACK");
                startServiceIntent.putExtra("com.zenrotro.touchtask.extra.MEDIA_DATA", data);
                startService(startServiceIntent);
            } else {
                stopService(new Intent(this, ScreenCaptureService.class));
            }
        }
        finish();
        // Suppresses the closing animation; onPause does the same.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaProjectionManager projManager = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without a projection manager no request can be made, so the service is stopped and the
        // activity closes.
        if (projManager != null) {
            startActivityForResult(
                    projManager.createScreenCaptureIntent(),
                    100);
        } else {
            stopService(new Intent(this, ScreenCaptureService.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!resultReceived)
            stopService(new Intent(this, ScreenCaptureService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes a fresh consent request when a new intent reaches this running instance.
        super.onNewIntent(intent);
        final MediaProjectionManager projManager = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projManager != null) {
            startActivityForResult(
                    projManager.createScreenCaptureIntent(),
                    100);
        } else {
            stopService(new Intent(this, ScreenCaptureService.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
