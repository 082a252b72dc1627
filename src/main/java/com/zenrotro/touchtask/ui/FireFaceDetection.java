/*
 * Lets the user choose the front or back camera for a face detection action. The choice is stored
 * in the result bundle as the Camera.CameraInfo facing constant and echoed in the blurb. An
 * earlier configuration is restored from the CAMERA extra. The action also declares two variables
 * for left and right eye.
 */
package com.zenrotro.touchtask.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.commands.FaceDetectionAction;

import com.zenrotro.touchtask.R;

import java.util.ArrayList;
import java.util.List;

public class FireFaceDetection extends AbstractLocaleActivity
{
    private Spinner cameraSpinner;

    public FireFaceDetection()
    {
        super(FaceDetectionAction.class);
    }

    /**
     * Uses the label of the current spinner item, so it depends on setupPlugin having set the
     * adapter.
     */
    @Override
    protected String getBlurb()
    {
        return getString(R.string.blurb_face_detection, ((ActionItem) cameraSpinner.getSelectedItem())
                .getLabel());
    }

    @Override
    protected Bundle getResultBundle()
    {
        return FaceDetectionAction.createBundle(((ActionItem) cameraSpinner.getSelectedItem()).getValue());
    }

    /**
     * Each entry is the variable name, a newline, its localized title and a trailing newline, for
     * example "%ttlefteye\n" followed by the title text.
     */
    @Override
    protected List<String> getIntentVariables()
    {
        List<String> vars = new ArrayList<>();
        vars.add("%ttlefteye\n" + getString(R.string.ttlefteye_title) +"\n");
        vars.add("%ttrighteye\n" + getString(R.string.ttrighteye_title) +"\n");

        return vars;
    }

    @Override
    public boolean isConfigurationValid()
    {
        return true;
    }

    @Override
    protected void setupPlugin(Bundle savedInstanceState, Bundle localeBundle)
    {
        setContentView(R.layout.fire_face);
        cameraSpinner = (Spinner) findViewById(R.id.spinnerType);

        ActionItem[] adapterItems = new ActionItem[2];

        adapterItems[0] = new ActionItem(getString(R.string.camera_front), Camera.CameraInfo.CAMERA_FACING_FRONT);
        adapterItems[1] = new ActionItem(getString(R.string.camera_back), Camera.CameraInfo.CAMERA_FACING_BACK);

        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, adapterItems);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        cameraSpinner.setAdapter(adapter);

        // The stored facing is restored only on first creation, because after recreation the
        // spinner's own saved selection is used.
        if(savedInstanceState == null && isBundleValid(localeBundle))
            cameraSpinner.setSelection(ActionItem.findPosition(adapter, localeBundle
                    .getInt("com.zenrotro.touchtask.extra.CAMERA")));
    }

    @Override
    protected int getRequestedTimeout()
    {
        return 30000;
    }
}
