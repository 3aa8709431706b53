/*
 * Shows the privacy policy page in a WebView with a progress bar, or an offline error screen when
 * no network is active. It sends no headers and reads no preferences. Links are reloaded in the
 * same WebView, MyWebChromeClient feeds the progress field through setValue, and the bar is hidden
 * when a page finishes. A load failure swaps the browser area for an error panel. Back presses go
 * to SettingsFragment, and getTitle exposes TITLE.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PrivacyFragment extends MyFragment {

    /**
     * Returned by getTitle.
     */
    public static final String TITLE = "Privacy Policy";
    /**
     * Returned by getIndex.
     */
    public static final int INDEX = -1;

    /**
     * Set only in the online branch; setValue depends on it being assigned first.
     */
    private ProgressBar progress;
    private WebView myWebView;
    /**
     * Looked up again on each onCreateView, so every view creation rechecks connectivity.
     */
    ConnectivityManager conMgr;

    public PrivacyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        conMgr = (ConnectivityManager)this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network selects the offline layout.
        if(conMgr.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            // Configured before the first load so that request already uses these settings.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");

            myWebView.loadUrl("https://app.health-portal.example/privacy/");

            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Re-shows and resets the bar that onPageFinished hid.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;

                    View browser_layout = getView().findViewById(R.id.browser_layout);

                    ViewGroup parent = (ViewGroup) browser_layout.getParent();
                    // The index is kept so the error panel replaces the browser in the same slot.
                    int index = parent.indexOfChild(browser_layout);
                    parent.removeView(browser_layout);

                    // With attachToRoot false the parent only supplies layout params; addView
                    // below performs the single insertion.
                    RelativeLayout error_layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_error, parent, false);
                    ImageView error_icon = (ImageView) error_layout.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);

                    TextView error_title = (TextView) error_layout.findViewById(R.id.error_title);
                    error_title.setText("ERROR");

                    TextView error_desc = (TextView) error_layout.findViewById(R.id.error_desc);
                    error_desc.setText("Privacy page is not accessible at this moment! Please try again later.");
                    parent.addView(error_layout, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
        } else {
            // Offline: no WebView or progress bar is created, so no client callbacks can run.
            view = inflater.inflate(R.layout.fragment_error, container, false);

            ImageView error_icon = view.findViewById(R.id.error_icon);
            error_icon.setImageResource(R.drawable.no_connection);

            TextView error_title = view.findViewById(R.id.error_title);
            error_title.setText("No Internet Connection");

            TextView error_desc = view.findViewById(R.id.error_desc);
            error_desc.setText("To access the latest news, you need to be connected to the internet.");

            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText("Try Again!");
            error_link.setClickable(true);
            // A new instance reruns the connectivity check; the host activity must be MainActivity
            // for the cast.
            error_link.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new PrivacyFragment()));
        }
        return view;
    }

    private class MyWebChromeClient extends WebChromeClient {
        MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Ignores WebView history and goes to SettingsFragment on every back press.
        activity.goTo(new SettingsFragment());
    }

    @Override
    public int getIndex() {
        return PrivacyFragment.INDEX;
    }

    @Override
    public String getTitle() {
        return PrivacyFragment.TITLE;
    }
}
