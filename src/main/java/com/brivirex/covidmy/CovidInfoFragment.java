/*
 * Shows the news page in a WebView when a network is active, or an offline screen with a retry
 * link when none is. It sends no user id or header, and the WebViewClient reloads every followed
 * link as is. The inner MyWebChromeClient pushes load progress into the shared progress bar
 * through setValue. The WebViewClient resets the bar on each navigation and hides it when a page
 * finishes. Load errors swap the browser layout for an error layout in place, and certificate
 * errors show a dialog whose only outcome is cancelling the load.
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

public class CovidInfoFragment extends MyFragment {


    private static final String TITLE = "Event";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Assigned only when a network was active; backPressed checks it for null because of the
     * offline case.
     */
    private WebView myWebView;
    private ProgressBar progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CovidInfoFragment() {
    }

    @SuppressWarnings("unused")
    public static CovidInfoFragment newInstance(int columnCount) {
        CovidInfoFragment fragment = new CovidInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        ConnectivityManager cm =
                (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);

        // A non-null active network info, not a confirmed connection, picks the WebView path.
        if (cm.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);
            myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            myWebView.loadUrl("https://app.healthportal.example/news/");
            myWebView.setWebChromeClient(new MyWebChromeClient());

            myWebView.setWebViewClient(new WebViewClient() {
                // Returning true stops the WebView's own navigation. The link is loaded here
                // instead, after the bar is shown again at 0.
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

                    // The error layout goes in at the browser's former child index so it takes the
                    // same place. A repeat error then finds no browser_layout and stops at the
                    // guard.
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
                    error_desc.setText("This page is not accessible at this moment! Please try again later.");
                    parent.addView(error_layout, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The starting value doubles as the default message, so codes outside the
                    // listed cases show the date text.
                    String message = "The date of the certificate is invalid";
                    switch (error.getPrimaryError()) {
                        // SSL_IDMISMATCH falls through to the untrusted-authority message.
                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_DATE_INVALID:
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                        default:
                            break;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(message);
                    // Either way the dialog closes, by the button or by dismissal, ends in
                    // handler.cancel().
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    builder.setOnCancelListener(dialog -> handler.cancel());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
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
            // A fresh fragment reruns onCreateView and therefore the network check.
            error_link.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new CovidInfoFragment()));

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Receives 0 to 100 from onProgressChanged, the range set by setMax(100).
     */
    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }
    @Override
    public void backPressed(MainActivity parentActivity) {
        // At the first page in history, or on the offline screen, back does nothing here.
        if(myWebView != null && myWebView.canGoBack()){
            myWebView.goBack();
        }
    }

    public interface OnListFragmentInteractionListener {
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
