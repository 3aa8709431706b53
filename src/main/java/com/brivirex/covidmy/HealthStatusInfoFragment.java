/*
 * Shows the information page for one health status in a WebView when a network is active, and a
 * no-connection screen with a retry link when none is. onCreateView takes the status byte from the
 * fragment arguments and puts it at the end of the page path. The anonymous WebViewClient loads
 * every link inside the WebView, shows the bar again for each load, and swaps the browser for an
 * error layout when a load fails. MyWebChromeClient passes progress to the bar through setValue,
 * and backPressed uses WebView history before returning to HomeFragment.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

/**
 * Shows the information page for the health status passed in the "status" argument.
 */
public class HealthStatusInfoFragment extends MyFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Set up only on the connected path of onCreateView. setValue and the client callbacks write
     * to it.
     */
    private ProgressBar progress;
    /**
     * This instance's WebView, which backPressed reads. It is only assigned when an active network
     * was found in onCreateView.
     */
    public WebView myWebView;
    private static final String TAG = "HealthStatusInfo";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HealthStatusInfoFragment() {
    }

    @SuppressWarnings("unused")
    public static HealthStatusInfoFragment newInstance(int columnCount) {
        HealthStatusInfoFragment fragment = new HealthStatusInfoFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each branch below assigns a layout to it, so the method never returns null.
        View view = null;
        ConnectivityManager cm =
                (ConnectivityManager)Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only a null active network selects the no-connection layout. Any non-null value takes
        // the WebView path.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if(isConnected){
            view = inflater.inflate(R.layout.fragment_media, container, false);

            // getArguments() is null unless the creator set a bundle, and getByte returns 0 when
            // the "status" key is absent. HomeFragment's gotoHealthStatusInfo puts this key.
            // Example: status 2 loads the page path /healthstatusinfo/2.
            byte status= getArguments().getByte("status");
            Log.d(TAG, "https://app.covidmy.com/healthstatusinfo/"+status);
            progress = view.findViewById(R.id.progress_bar);
            // The range is 0 to 100, matching the percentages WebChromeClient reports.
            progress.setMax(100);
            progress.setProgress(0);
            myWebView = view.findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            // Enables scripts and sends the same fixed user agent string as the health update
            // screen.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUserAgentString("covid19-my-android");

            // No extra headers are sent, unlike the health update screen.
            myWebView.loadUrl("https://app.covidmy.com/healthstatusinfo/"+status);
            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link loads in this WebView. The bar is shown again and reset to 0
                    // first, so each new page gets its own indicator, and onPageFinished hides it
                    // again.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    // Returns true because the link was already loaded by hand.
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
                    // The parent and the browser's index in it are kept so the error layout takes
                    // the same slot. Example: if the browser is child 1, the error view is added
                    // back at index 1.
                    View dest_v = Objects.requireNonNull(getView()).findViewById(R.id.browser_layout);
                    ViewGroup dest_vg = (ViewGroup) dest_v.getParent();
                    int indexOfBrowserLayout = dest_vg.indexOfChild(dest_v);
                    dest_vg.removeView(dest_v);
                    LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();

                    // Replace with our inflated layout
                    View v = inflater.inflate(R.layout.fragment_error, dest_vg, false);

                    // This screen sets the error texts as literal strings, not string resources.
                    ImageView icon = v.findViewById(R.id.error_icon);
                    icon.setImageResource(R.drawable.alert);
                    TextView title = v.findViewById(R.id.error_title);
                    title.setText("ERROR");
                    TextView desc = v.findViewById(R.id.error_desc);
                    desc.setText("This page is not accessible at this moment! Please try again later.");

                    // Add our inflated layout in the correct position
                    dest_vg.addView(v, indexOfBrowserLayout);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    String message;
                    // Same mapping as the health update screen: IDMISMATCH shares the
                    // untrusted-authority text, and any unlisted code gets the invalid-date text.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                        case SslError.SSL_DATE_INVALID:
                        default:
                            message = "The date of the certificate is invalid";
                            break;
                    }
                    // Refuses the connection before the dialog is shown. The dialog only informs
                    // the user.
                    handler.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else{
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_error, container, false);
            ImageView icon = view.findViewById(R.id.error_icon);
            icon.setImageResource(R.drawable.no_connection);
            TextView title = view.findViewById(R.id.error_title);
            title.setText("No Internet Connection");
            TextView desc = view.findViewById(R.id.error_desc);
            desc.setText("To access the latest news, you need to be connected to the internet.");
            desc = view.findViewById(R.id.error_link);
            desc.setText("Try Again!");
            desc.setClickable(true);

            // The retry fragment gets this fragment's own arguments, so the same status byte is
            // requested again after the network check reruns.
            desc.setOnClickListener(v -> {
                HealthStatusInfoFragment retry = new HealthStatusInfoFragment();
                retry.setArguments(getArguments());
                ((MainActivity)getActivity()).goTo(retry);
            });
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

    @Override
    public int getIndex() {
        return INDEX;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards every progress report (0 to 100) to setValue.
            setValue(newProgress);

            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int progress) {
        // Throws NullPointerException if it runs before the connected path of onCreateView has set
        // the bar.
        this.progress.setProgress(progress);
    }

    @Override
    public void backPressed(MainActivity mainActivity) {
        // With history, back steps to the previous page. On the first page, or offline where
        // myWebView stays null, back returns to HomeFragment.
        if(myWebView != null && myWebView.canGoBack()){
            myWebView.goBack();
        } else {
            mainActivity.goTo(new HomeFragment());
        }
    }

    public interface OnListFragmentInteractionListener {
    }

    public static final int INDEX = 13;
    private static final String TITLE = "Media";
}
