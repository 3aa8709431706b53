/*
 * Hosts a three-tab screen in a FragmentTabHost whose tab fragments live in this fragment's child
 * fragment manager, which is why permission results that reach this fragment are passed on to
 * them. onCreateView adds the tabs in a fixed order (hotline web page, map, safety precautions)
 * and then strips the padding from every tab indicator and shrinks its text. A back press replaces
 * the whole screen with a HomeFragment, and getTitle and getIndex report this screen's fixed title
 * and index to the surrounding activity.
 */
package com.brivirex.covidmy;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.Objects;

public class KeyInfoHostFragment extends MyFragment {

    public static final String TITLE = "Contact Us";
    public final static int INDEX = -1;

    public KeyInfoHostFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        FragmentTabHost tabHost = rootView.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; it binds the host to the child fragment manager
        // and to the real_tab_content container, where the selected tab's fragment is shown.
        tabHost.setup(Objects.requireNonNull(getActivity()), getChildFragmentManager(),R.id.real_tab_content);

        tabHost.setHorizontalScrollBarEnabled(true);
        tabHost.canScrollHorizontally(-100);
        //Add your tabs
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.moh_hot_line_tab))
                        .setIndicator(getString(R.string.moh_hot_line_tab)),
                MOHHotlineFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(getString(R.string.test_centers_tab))
                        .setIndicator(getString(R.string.test_centers_tab)),
                MapFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(getString(R.string.safety_tab))
                        .setIndicator(getString(R.string.safety_tab)),
                SafetyPrecautionFragment.class, null);

        TabWidget tabWidget = tabHost.findViewById(android.R.id.tabs);
        Log.e("getChildCount",""+tabWidget.getChildCount());
        // The loop runs after all three addTab calls so that every indicator view already exists;
        // getChildTabViewAt(i) walks the indicators in the order the tabs were added.
        for(int i = 0; i < tabWidget.getChildCount(); i++) {
            Log.e("getChildCount",""+tabWidget.getChildCount());
            View view = tabWidget.getChildTabViewAt(i);

            // Remove the padding around each tab

            view.setPadding(0, 0, 0, 0);

            // Compact title text for each tab indicator

            TextView title = view.findViewById(android.R.id.title);
            title.setPadding(0,0,0,0);
            // With a single argument, setTextSize takes scale-independent pixels, so 10 here means
            // 10sp.
            title.setTextSize(10);
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Forward the result to the child fragments
        Log.e("onRequestPermissionsR","R ContactUsFragment  "+requestCode);
        // getFragments lists only the fragments currently added to the child manager, and null
        // entries are skipped before forwarding.
        for (Fragment frag : getChildFragmentManager().getFragments()) {
            if (frag != null)
                frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();


    }

    @Override
    public void backPressed(MainActivity activity) {
        // Back leaves the tab host entirely rather than stepping back through earlier tabs.
        activity.goTo(new HomeFragment());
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
