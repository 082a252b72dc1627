package com.zenrotro.touchtask.services;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one face update and returns the two eye values as strings in a Bundle.
 */
public class EyeCaptureTask extends Tracker<Face> implements Callable<Bundle> {

    private CountDownLatch doneLatch = new CountDownLatch(1);
    private CameraSource cameraSource;
    private Bundle result = new Bundle();

    @SuppressLint("MissingPermission")
    @Override
    public Bundle call() throws InterruptedException {
        // Without a camera source it returns null at once, without waiting.
        if (cameraSource == null) return null;
        try {
            cameraSource.start();
        } catch (IOException io) {
            cameraSource.stop();
            return null;
        }

        // The await result is ignored, so after 30 seconds with no update the empty Bundle is
        // returned rather than null. The latch is never reset, so a second call returns without
        // waiting. The camera is stopped even when the wait is interrupted.
        try {
            doneLatch.await(30, TimeUnit.SECONDS);
        } finally {
            cameraSource.stop();
        }
        return result;

    }

    @Override
    public void onNewItem(int id, Face face) {
        // store the eye values only when both were computed
        if (face.getIsRightEyeOpenProbability() != -1 && face.getIsLeftEyeOpenProbability() != -1) {
            result.putString("%ttlefteye", Float.toString(face.getIsLeftEyeOpenProbability()));
            result.putString("%ttrighteye", Float.toString(face.getIsRightEyeOpenProbability()));
            doneLatch.countDown();
        } else {
            doneLatch.countDown();
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
    }

    public void setCameraSource(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }
}
