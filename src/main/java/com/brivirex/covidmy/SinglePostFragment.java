/*
 * Shows a web page inside a WebView, with its address taken from the "post_link" argument, or an
 * error screen with a retry link when the device has no active network. onCreateView picks one of
 * the two layouts. The WebViewClient keeps every navigation inside the view and shows or hides the
 * shared progress field, while MyWebChromeClient fills that bar through setValue as pages load. A
 * failed load swaps browser_layout for an error layout in the same place, and a certificate error
 * cancels the load and shows a dialog. Back press opens a NotificationDetailFragment with these
 * same arguments.
 */
package com.brivirex.covidmy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

/**
 * Fragment that shows a single post in a WebView.
 */
public class SinglePostFragment extends MyFragment {

    public static final String TITLE = "Article";
    public static final int INDEX = -1;
    /**
     * Assigned only in the online branch of onCreateView, so setValue and the web clients may only
     * run after that branch has set it.
     */
    private ProgressBar progress;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, which
     * is why the post link travels in the arguments bundle and not in a constructor.
     */
    public SinglePostFragment() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws NullPointerException if the fragment is not attached to an activity at this
        // point.
        ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        View view;
        // getActiveNetworkInfo returns null only when no network is connected, so a connected
        // network that still cannot reach the page takes the WebView branch and ends in
        // onReceivedError instead.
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
            desc.setText("This page is not accessible at this moment! Please try again later.");

            //Set link
            TextView tryBack = view.findViewById(R.id.error_link);
            tryBack.setText("Try Again!");
            tryBack.setClickable(true);
            // The retry copies this fragment's arguments so the new instance finds the same
            // "post_link"; without them the lookup at the loadUrl line would have no bundle to
            // read.
            tryBack.setOnClickListener(v -> {
                SinglePostFragment retry = new SinglePostFragment();
                retry.setArguments(getArguments());
                ((MainActivity) Objects.requireNonNull(getActivity())).goTo(retry);
            });
        }
        else {
            //there is internet connection
            //Define LayoutInflater
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            //Progress bar
            progress = view.findViewById(R.id.progress_bar);

            //set the maximum value of the normal mode of the progress bar is 100
            progress.setMax(100);
            // The bar runs from 0 to 100 because onProgressChanged reports load progress as a
            // percentage in that range.
            progress.setProgress(0);

            WebView myWebView = view.findViewById(R.id.webview);

            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setAllowFileAccess(true); // Permit access to mobile file system
            webSettings.setAllowContentAccess(true); // Permit access to mobile content system
            //Pass the extra user agent info if in app.
            webSettings.setUserAgentString("emgs_mobile_app");

            myWebView.loadUrl(Objects.requireNonNull(getArguments().getString("post_link")).trim());

            // Use progress percentage in webview client item
            myWebView.setWebChromeClient(new MyWebChromeClient() );
            // Force links and redirects to open in the WebView instead of in a browser
            myWebView.setWebViewClient(new WebViewClient() {

                //Prevent open link in external browser
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //Let's display the progressbar
                    progress.setVisibility(View.VISIBLE);
                    // The bar is reset to 0 before each in-view navigation so it restarts from
                    // empty and does not show the last page's 100.
                    progress.setProgress(0);
                    view.loadUrl(url);
                    // Returning true tells the WebView the app has handled the URL itself, and the
                    // loadUrl call above keeps it in this view rather than handing it to another
                    // app.
                    return true;
                }

                // The bar stays hidden after the first page finishes until
                // shouldOverrideUrlLoading shows it again for the next link.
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
                    // The index is saved before removal so the error frame takes the browser's
                    // exact position among its siblings, keeping the surrounding layout order.
                    int index = parent.indexOfChild(browser);
                    parent.removeView(browser);
                    // Inflating with the parent but attachToRoot false gives the frame the
                    // parent's layout params without adding it yet; it is added at the saved index
                    // further down.
                    RelativeLayout frame = (RelativeLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_error, parent, false);

                    //Set image value
                    ImageView img=frame.findViewById(R.id.error_icon);
                    img.setImageResource(R.drawable.alert);

                    //Set message
                    TextView title = frame.findViewById(R.id.error_title);
                    title.setText("ERROR");

                    TextView desc = frame.findViewById(R.id.error_desc);
                    desc.setText("Privacy page is not accessible at this moment! Please try again later.");
                    parent.addView(frame, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message;

                    // SSL_DATE_INVALID shares its branch with default, so any primary error code
                    // not listed here also shows the invalid-date message. The position of default
                    // among the labels does not change which case matches.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_DATE_INVALID:
                        default:
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                    }

                    // Cancelling stops the load, so the page is not shown after any of these
                    // errors.
                    handler.cancel();

                    // Throws if the fragment is no longer attached when the callback arrives.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(message);
                    // A null listener means the button only dismisses the dialog.
                    builder.setNegativeButton("cancel", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        //End Check if there is internet connection, if yes load the webview

        return view;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The progress parameter hides the field of the same name, and setValue writes the
            // value into the field's bar.
            setValue(progress);
            super.onProgressChanged(view, progress);
        }
    }

    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }

    // Handle hardware Back Button press click, return to previous fragment
    @Override
    public void backPressed(MainActivity mainActivity) {
        // Back press always leaves for the detail screen and never walks the WebView history.
        // Passing the same arguments lets that screen show the item this post came from.
        NotificationDetailFragment detail = new NotificationDetailFragment();
        detail.setArguments(getArguments());
        mainActivity.goTo(detail);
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
