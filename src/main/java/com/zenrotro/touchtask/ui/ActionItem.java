package com.zenrotro.touchtask.ui;

import android.widget.ArrayAdapter;

/**
 * A display label paired with an int value, for ArrayAdapter spinners.
 */
public class ActionItem
{
    private String label;
    private int value;

    public ActionItem(String label, int value)
    {
        this.label = label;
        this.value = value;
    }

    public static int findPosition(ArrayAdapter<ActionItem> adapter, int value)
    {
        for (int ix = 0; ix < adapter.getCount(); ix++)
        {
            ActionItem item = adapter.getItem(ix);

            if (item != null && item.getValue() == value)
            {
                return ix;
            }
        }
        // Returns 0 for no match, so an unknown value selects the first item.
        return 0;
    }

    public String getLabel()
    {
        return label;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // ArrayAdapter shows toString(), so the label is what appears.
        return label;
    }
}
