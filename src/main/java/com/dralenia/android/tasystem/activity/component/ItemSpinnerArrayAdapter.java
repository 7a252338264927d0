/*
 * Spinner adapter over organization items that puts a wildcard entry at position 0 before the
 * given list, moving each real item one position down. The closed spinner shows an item's alias
 * and the open list its full name. The wildcard is built from the two names passed to the
 * constructor.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.communication.Organization;

import java.util.ArrayList;

public class ItemSpinnerArrayAdapter extends ArrayAdapter<Organization.Item> {
    private Context context;
    private ArrayList<Organization.Item> items;

    private String wildcardItemLongName;
    private String wildcardItemShortName;

    public ItemSpinnerArrayAdapter(Context context, ArrayList<Organization.Item> objects, String wildcardItemLongName, String wildcardItemShortName) {
        // The -1 layout id is never inflated, because both view methods are overridden here and
        // inflate platform layouts themselves.
        super(context, -1, objects);
        this.context = context;
        this.items = objects;
        this.wildcardItemLongName = wildcardItemLongName;
        this.wildcardItemShortName = wildcardItemShortName;
    }

    // One extra entry for the wildcard item at position 0
    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public Organization.Item getItem(int position) {
        if (position == 0)
            return Organization.Item.createWildcard(wildcardItemLongName, wildcardItemShortName);
        return items.get(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null)
            rowView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView textView = rowView.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getAlias());
        // The item's id is kept as the text view's tag, so code holding the view can find which
        // item it shows.
        textView.setTag(getItem(position).getId());
        // The wildcard is drawn in the primary toolbar colour, and any real selection in the
        // highlighted colour.
        textView.setTextColor(context.getResources().getColor(position == 0 ? R.color.colorToolbarPrimary : R.color.colorToolbarHighlighted));

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null)
            rowView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView textView = rowView.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getName());
        textView.setTextColor(context.getResources().getColor(R.color.colorWidgetText));
        textView.setBackgroundColor(context.getResources().getColor(R.color.colorWidgetBackground));

        return rowView;
    }
}
