/*
 * Dialog fragment that lets the user pick a color and passes it to the hosting activity, together
 * with the request code given at creation. newInstance stores the code in the arguments,
 * onCreateDialog wraps the picker view in an alert dialog, and OK reports the current color. The
 * chosen color survives recreation through the saved instance state.
 */
package com.zenrotro.touchtask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zenrotro.touchtask.R;
import com.rarepebble.colorpicker.ColorPickerView;

public class ColorPickerDialogFragment extends DialogFragment
{
    public static final String TAG = ColorPickerDialogFragment.class.getSimpleName();

    private ColorPickerView colorPicker;

    public interface ColorPickedListener
    {
        void onColorPicked(int request, int color);
    }

    public static ColorPickerDialogFragment newInstance(int request)
    {
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt("req", request);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = View.inflate(getActivity(), R.layout.color_picker_dialog, null);
        colorPicker = (ColorPickerView) view.findViewById(R.id.colorPicker);

        // Restores the color that onSaveInstanceState saved before the fragment was recreated.
        if (savedInstanceState != null)
        {
            int color = savedInstanceState.getInt("color");
            colorPicker.setColor(color);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The hosting activity must implement ColorPickedListener, or the cast fails; the
                // request code lets one activity tell several pickers apart.
                int code = getArguments().getInt("req");
                ((ColorPickedListener) getActivity()).onColorPicked(code, colorPicker.getColor());
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("color", colorPicker.getColor());
    }
}
