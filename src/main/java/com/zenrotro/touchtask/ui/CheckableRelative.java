/*
 * A RelativeLayout that passes every Checkable call to a CheckedTextView child found after
 * inflation. If there are several such children, the last one wins. If there is none, setChecked
 * and toggle do nothing and isChecked reports false.
 */
package com.zenrotro.touchtask.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

public class CheckableRelative extends RelativeLayout implements Checkable
{
    private CheckedTextView checkedText;

    public CheckableRelative(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only direct children are scanned; a CheckedTextView nested deeper is not found.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        int childCount = getChildCount();

        for(int i = 0; i < childCount; i++)
        {
            final View v = getChildAt(i);
            if(v instanceof CheckedTextView)
                checkedText = (CheckedTextView) v;
        }
    }

    @Override
    public void setChecked(boolean checked)
    {
        if(checkedText != null)
            checkedText.setChecked(checked);
    }

    @Override
    public boolean isChecked()
    {
        return checkedText != null && checkedText.isChecked();
    }

    @Override
    public void toggle()
    {
        if(checkedText != null)
            checkedText.toggle();
    }
}
