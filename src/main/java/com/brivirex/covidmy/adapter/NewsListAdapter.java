/*
 * Adapts five parallel arrays index by index. The row count comes from the title array, so the id,
 * content and date arrays each need at least that many entries. Each row is built from three of
 * the arrays, and a row handed back by the list is reused.
 */
package com.brivirex.covidmy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivirex.covidmy.R;

/**
 * News rows (title, excerpt, date) in the order of the given arrays.
 */
public class NewsListAdapter extends BaseAdapter {

    private final Context mContext;
    private final int[] id;
    private final String[] title;
    private final String[] content;
    private final String[] date;

    public NewsListAdapter(Context mContext, int[] id, String[] title, String[] content, String[] date) {
        this.mContext = mContext;
        this.id = id;
        this.title = title;
        this.content = content;
        this.date = date;
    }

    @Override
    public int getCount() {
        // A shorter id, content or date array throws ArrayIndexOutOfBoundsException once a
        // position past its end is bound or its id is requested.
        return title.length;
    }

    @Override
    public Object getItem(int position) {
        return title[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is widened to long and reaches item-click listeners as their id argument.
        return id[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row has all three texts set again below, so it never shows an earlier item's
        // data.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.list_news_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.news_title)).setText(title[position]);
        ((TextView) row.findViewById(R.id.news_excerpt)).setText(content[position]);
        ((TextView) row.findViewById(R.id.news_date)).setText(date[position]);
        return row;
    }
}
