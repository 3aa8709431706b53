/*
 * Lists three settings rows, each an icon and a string-resource title, and opens the matching
 * screen through MainActivity.goTo when a row is tapped; its title and index are constants.
 */
package com.brivirex.covidmy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivirex.covidmy.adapter.SettingsListAdapter;

import java.util.Objects;

public class SettingsFragment extends MyFragment implements AdapterView.OnItemClickListener {

    public static final String TITLE = "Settings";
    public static final int INDEX = -1;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The order of titles and icons must match the positions in onItemClick: 0 opens
        // FaqFragment, 1 PrivacyFragment, 2 TermsFragment.
        String[] menu_title = {
                getResources().getString(R.string.settings_faq),
                getResources().getString(R.string.settings_privacy),
                getResources().getString(R.string.settings_terms)
        };
        Integer[] ids = { R.drawable.info_icon, R.drawable.ic_person_24dp, R.drawable.ic_done_black_24dp };

        ListView settings_list = view.findViewById(R.id.settings_list);
        // Titles and icons are paired by index in the adapter, so both arrays must stay the same
        // length.
        settings_list.setAdapter(new SettingsListAdapter(getActivity(), menu_title, ids));
        settings_list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MyFragment fragment;
        switch (position) {
            case 0:
                fragment = new FaqFragment();
                break;
            case 1:
                fragment = new PrivacyFragment();
                break;
            // Any position other than 0 or 1 opens the terms screen, which with three rows is
            // position 2.
            default:
                fragment = new TermsFragment();
                break;
        }
        ((MainActivity) Objects.requireNonNull(getActivity())).goTo(fragment);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }
}
