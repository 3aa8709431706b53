/*
 * Pairs each title with the drawable id at the same index. ArrayAdapter takes the titles for the
 * count and the items, and getView fills one icon and one title per row.
 */
package com.brivirex.covidmy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirex.covidmy.R;

/**
 * Menu rows of an icon and a title.
 */
public class SettingsListAdapter extends ArrayAdapter<String> {

    private final String[] titles;
    private final Integer[] imageIds;

    public SettingsListAdapter(Context context, String[] titles, Integer[] imageIds) {
        // Handing titles to the superclass makes getCount and getItem come from it, so imageIds
        // needs at least as many entries.
        super(context, R.layout.list_settings_item, titles);
        this.titles = titles;
        this.imageIds = imageIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row has both its icon and its title set again below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_settings_item, parent, false);
        }
        ((ImageView) row.findViewById(R.id.settings_icon)).setImageResource(imageIds[position]);
        ((TextView) row.findViewById(R.id.settings_title)).setText(titles[position]);
        return row;
    }
}
