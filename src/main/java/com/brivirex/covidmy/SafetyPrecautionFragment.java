/*
 * Checks for an active network when the view is created. With one, it shows a JavaScript-enabled
 * WebView that loads the safety precautions page with a progress bar; without one, it shows an
 * offline error layout with a retry link. The WebView callbacks share the progress field:
 * following a link resets and shows it, load progress fills it, and a finished page hides it. A
 * load error swaps the browser layout in place for an error view. A certificate error opens a
 * dialog whose button and cancel both cancel the load.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

/**
 * Key info tab showing the safety precautions page.
 */
public class SafetyPrecautionFragment extends MyFragment {

    /**
     * Set only on the online path, where the WebView callbacks read it.
     */
    private ProgressBar progress;

    public SafetyPrecautionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;
        // requireNonNull throws if the fragment is not attached to an activity.
        ConnectivityManager cm =
                (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means there is no active default network, and the error layout is chosen.
        if (cm.getActiveNetworkInfo() != null) {

            root = inflater.inflate(R.layout.fragment_media, container, false);
            progress = root.findViewById(R.id.progress_bar);
            // A maximum of 100 matches the 0 to 100 range that onProgressChanged reports.
            progress.setMax(100);
            progress.setProgress(0);

            WebView myWebView = root.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            myWebView.loadUrl("https://app.healthportal.example/keyinfosafety/");
            // loadUrl is asynchronous, and the clients are installed on this same thread before
            // onCreateView returns, so they are in place for this load's callbacks.
            myWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progress.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                    // The error view takes the browser's place among its siblings
                    View view_to_be_replaced = Objects.requireNonNull(getView()).findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) view_to_be_replaced.getParent();
                    int index = parent.indexOfChild(view_to_be_replaced);
                    parent.removeView(view_to_be_replaced);

                    // Inflating against parent without attaching applies the parent's layout
                    // params; the root of fragment_error must be a RelativeLayout for this cast to
                    // work.
                    RelativeLayout errView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_error, parent, false);
                    ImageView image = errView.findViewById(R.id.error_icon);
                    image.setImageResource(R.drawable.alert);
                    TextView txtTitle = errView.findViewById(R.id.error_title);
                    txtTitle.setText("ERROR");
                    TextView txtDesc = errView.findViewById(R.id.error_desc);
                    txtDesc.setText("This page is not accessible at this moment! Please try again later.");
                    parent.addView(errView, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // The date message is the default, so it covers SSL_DATE_INVALID and any code
                    // not matched below.
                    String message = "The date of the certificate is invalid";
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        // An identity mismatch shares the untrusted-authority message.
                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(message);
                    // Both the button and a cancel by back or an outside touch call
                    // handler.cancel, so the dialog offers no way to proceed with the page.
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    builder.setOnCancelListener(dialog -> handler.cancel());
                    builder.create().show();
                }
            });

        } else {

            // Offline path: progress stays null because no WebView exists here.
            root = inflater.inflate(R.layout.fragment_error, container, false);
            ImageView image = root.findViewById(R.id.error_icon);
            image.setImageResource(R.drawable.no_connection);
            TextView txtTitle = root.findViewById(R.id.error_title);
            txtTitle.setText(R.string.title_no_internet);
            TextView txtDesc = root.findViewById(R.id.error_desc);
            txtDesc.setText(R.string.msg_no_internet);

            TextView link = root.findViewById(R.id.error_link);
            link.setText(R.string.txt_try_again);
            link.setClickable(true);
            // Retry builds a new fragment through MainActivity.goTo, which runs the network check
            // again; the host activity must be a MainActivity.
            link.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new SafetyPrecautionFragment()));
        }

        return root;
    }
}
