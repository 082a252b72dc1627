package com.zenrotro.touchtask.services;

import android.annotation.SuppressLint;
import android.os.Bundle;

import b.b.a.a.g.a_2;
import b.b.a.a.g.f;
import b.b.a.a.g.g.b_2;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one face update and returns the two eye values as strings in a Bundle.
 */
public class EyeCaptureTask extends f<b_2> implements Callable<Bundle> {

    private CountDownLatch doneLatch = new CountDownLatch(1);
    private a_2 tracker;
    private Bundle result = new Bundle();

    @SuppressLint("MissingPermission")
    @Override
    public Bundle call() throws InterruptedException {
        // Without a tracker it returns null at once, without waiting.
        if (tracker == null) return null;
        try {
            tracker.a();
        } catch (IOException io) {
            tracker.b();
            return null;
        }

        // The await result is ignored, so after 30 seconds with no update the empty Bundle is
        // returned rather than null. The latch is never reset, so a second call returns without
        // waiting. The camera is stopped even when the wait is interrupted.
        try {
            doneLatch.await(30, TimeUnit.SECONDS);
        } finally {
            tracker.b();
        }
        return result;

    }

    @Override
    public void c(int id, b_2 tFace) {
        // store the eye values only when both were computed
        if (tFace.c() != -1 && tFace.b() != -1) {
            result.putString("%ttlefteye", Float.toString(tFace.b()));
            result.putString("%ttrighteye", Float.toString(tFace.c()));
            doneLatch.countDown();
        } else {
            doneLatch.countDown();
        }
    }

    @Override
    public void d(b.b.a.a.g.b_2.a_2<b_2> detections, b_2 face) {
    }

    public void setTracker(a_2 tracker) {
        this.tracker = tracker;
    }
}
