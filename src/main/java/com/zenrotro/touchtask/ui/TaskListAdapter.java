/*
 * List adapter that shows each NamedColor as a row, with its name and a swatch filled with its RGB
 * value. getView reuses recycled rows through a ViewHolder stored in the view's tag, so the
 * findViewById lookups run only when a row is first inflated.
 */
package com.zenrotro.touchtask.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.touchtask.R;
import com.zenrotro.touchtask.services.NamedColor;

import java.util.List;

public class TaskListAdapter extends BaseAdapter
{
    private List<NamedColor> items;
    private LayoutInflater inflater;

    public TaskListAdapter(Context context, List<NamedColor> items)
    {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;

        if (view == null)
        {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false applies the row's layout params and leaves
            // attaching the row to the list.
            view = inflater.inflate(R.layout.list_item, parent, false);

            holder.label = (TextView) view.findViewById(R.id.text1);
            holder.colorSwatch = (ImageView) view.findViewById(R.id.image1);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        NamedColor item = items.get(position);
        holder.label.setText(item.getName());
        holder.colorSwatch.setBackgroundColor(item.toRgbInt());

        return view;
    }

    private static class ViewHolder
    {
        TextView label;
        ImageView colorSwatch;
    }
}
