package com.brivirex.covidmy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import java.util.Objects;

/**
 * Fragment that shows the terms and conditions page in a WebView.
 */
public class TermsFragment extends MyFragment {

    public static final String TITLE = "Terms & Conditions";
    public static final int INDEX = -1;
    private static final String TAG = "TermsFragment";
    /** Progress bar for page loading */
    private ProgressBar progress;

    public TermsFragment() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "CutPasteId"})
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        View view;
        if (cm.getActiveNetworkInfo() == null) {
            //there is no internet connection
            //Define LayoutInflater for fragment_error Layout
            view = inflater.inflate(R.layout.fragment_error, container, false);

            //Set image value
            ImageView img = view.findViewById(R.id.error_icon);
            img.setImageResource(R.drawable.no_connection);

            //Set message
            TextView title = view.findViewById(R.id.error_title);
            title.setText("No Internet Connection");

            TextView desc = view.findViewById(R.id.error_desc);
            desc.setText("To access the latest news, you need to be connected to the internet.");

            //Set link
            TextView tryBack = view.findViewById(R.id.error_link);
            tryBack.setText("Try Again!");
            tryBack.setClickable(true);
            tryBack.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new TermsFragment()));
        }
        else {
            //there is internet connection
            //Define LayoutInflater
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            //Progress bar
            progress = view.findViewById(R.id.progress_bar);

            //set the maximum value of the normal mode of the progress bar is 100
            progress.setMax(100);
            progress.setProgress(0);

            WebView myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            myWebView.loadUrl("https://app.covidmy.com/termsnobutton/");

            // Use progress percentage in webview client item
            myWebView.setWebChromeClient(new MyWebChromeClient() );


            // Force links and redirects to open in the WebView instead of in a browser
            myWebView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Let's display the progressbar
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    Log.e(TAG, url);
                    view.loadUrl(url);
                    return true;
                }

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                    request.getRequestHeaders().put("UserKey", "123456888");

                    Log.e(TAG, String.valueOf(request.getRequestHeaders()));

                    return super.shouldInterceptRequest(view, request);
                }


                public void onPageFinished(WebView view, String url) {
                    // Hide the progressbar
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;
                    View browser = Objects.requireNonNull(getView()).findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) browser.getParent();
                    int index = parent.indexOfChild(browser);
                    parent.removeView(browser);
                    RelativeLayout frame = (RelativeLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_error, parent, false);

                    //Set image value
                    ImageView img=frame.findViewById(R.id.error_icon);
                    img.setImageResource(R.drawable.alert);

                    //Set message
                    TextView title = frame.findViewById(R.id.error_title);
                    title.setText("ERROR");

                    TextView desc = frame.findViewById(R.id.error_desc);
                    desc.setText("Terms page is not accessible at this moment! Please try again later.");
                    parent.addView(frame, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }


            });

        }
        //End Check if there is internet connection, if yes load the webview

        return view;
    }

    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            setValue(progress);
            super.onProgressChanged(view, progress);
        }
    }

    // Handle hardware Back Button press click, return to previous fragment
    @Override
    public void backPressed(MainActivity mainActivity) {
        mainActivity.goTo(new SettingsFragment());
    }

    // Index of this page
    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
