/*
 * Shows the FAQ page in a WebView when a network is active, or an offline screen with a retry link
 * when none is. The WebViewClient reloads every followed link itself and resets the shared
 * progress bar, which MyWebChromeClient fills through setValue and a finished page hides. A load
 * error swaps the browser layout in place for an error layout. Back does not step through WebView
 * history: it returns to HomeFragment when the App.FROM_HOME_TO_FAQ flag is set, clearing the
 * flag, and to SettingsFragment otherwise.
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

public class FaqFragment extends MyFragment {

    public static final int INDEX = -1;
    public static final String TITLE = "FAQ";
    /**
     * Kept as a field but read only within onCreateView.
     */
    ConnectivityManager conMgr;
    private WebView myWebView;
    private ProgressBar progress;

    public FaqFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        conMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() != null) {
            // fragment_webview must contain the progress_bar and webview ids looked up below, plus
            // browser_layout for the error swap.
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);
            myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            myWebView.loadUrl("https://app.healthportal.example/faqpage/");
            myWebView.setWebChromeClient(new MyWebChromeClient());

            myWebView.setWebViewClient(new WebViewClient() {
                // Returning true keeps the WebView from navigating on its own. The link is loaded
                // here after the bar is shown again at 0.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true; // then it is not handled by default action
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;

                    // Inserting at the same child index puts the error layout where the browser
                    // was. A later error finds no browser_layout and returns at the guard.
                    View old = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) old.getParent();
                    int index = parent.indexOfChild(old);
                    parent.removeView(old);

                    RelativeLayout error_layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_error, parent,
                            false);
                    ImageView error_icon = error_layout.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);

                    TextView error_title = error_layout.findViewById(R.id.error_title);
                    error_title.setText("ERROR");
                    TextView error_desc = error_layout.findViewById(R.id.error_desc);
                    error_desc.setText("Privacy page is not accessible at this moment! Please try again later.");
                    parent.addView(error_layout, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            });

        } else {
            // Offline path: no WebView or progress bar is set up for this instance.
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
            // A new fragment reruns onCreateView, so the network is checked again.
            error_link.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new FaqFragment()));

        }
        return view;
    }

    /**
     * Gets 0 to 100 from onProgressChanged, the range fixed by setMax(100). progress exists only
     * on the online path, which is the only one that installs MyWebChromeClient.
     */
    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }

    @Override
    public void backPressed(MainActivity parentActivity) {
        if (App.FROM_HOME_TO_FAQ) {
            // Cleared before navigating so the flag covers one back press only. A later FAQ visit
            // without the flag set returns to Settings.
            App.FROM_HOME_TO_FAQ = false;
            parentActivity.goTo(new HomeFragment());
        } else {
            parentActivity.goTo(new SettingsFragment());
        }
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
