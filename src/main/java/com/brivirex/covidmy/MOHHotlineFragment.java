/*
 * Shows a remote hotline page in a WebView when a network is active, and otherwise an offline
 * error screen with a retry link. The page request carries the Parse installation's object ID in a
 * User-Key header. A chrome client feeds load progress into the shared progress bar through
 * setValue, while a view client shows the bar on followed links and hides it when a page finishes.
 * Load errors swap the browser layout for an error view, and certificate errors open a dialog
 * whose choices cancel the load. Back presses step back through the WebView's history.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MOHHotlineFragment extends MyFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TITLE = "Media";
    /**
     * The chrome client updates this bar's value and the view client shows and hides it; it is
     * only assigned in the connected branch of onCreateView.
     */
    private ProgressBar progress;
    public static final int INDEX = 13;
    /**
     * Set by this instance's connected onCreateView; backPressed acts on it.
     */
    public WebView myWebView;

    private static final String PREF_NAME = "MyPref";

    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MOHHotlineFragment() {
    }

    @SuppressWarnings("unused")
    public static MOHHotlineFragment newInstance(int columnCount) {
        MOHHotlineFragment fragment = new MOHHotlineFragment();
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

        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        // user_id is read from the private MyPref file, and a missing or empty value only skips
        // the log line.
        if (!prefs.getString("user_id","").isEmpty()){
            Log.e("authenticated","user_id");
        }

        View root = null;

        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the presence of an active network is checked here, not whether the page's server
        // answers; a load that fails later is handled by onReceivedError.
        boolean isConnected = activeNetwork != null;


        if (isConnected) {

            root = inflater.inflate(R.layout.fragment_media, container, false);
            progress = root.findViewById(R.id.progress_bar);
            // The range 0 to 100 matches the progress values WebChromeClient passes to
            // onProgressChanged.
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = root.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            String ParseObjID = ParseInstallation.getCurrentInstallation().getObjectId();
            Log.e("ParseObjID", "onCreateView: " + ParseObjID );
            // Identify the installation to the server through a request header
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("User-Key", ParseObjID);

            String url = "https://app.healthportal.example/keyinfohotline/";
            // The extra header goes only with this first request; links that are followed later
            // load without it, because shouldOverrideUrlLoading returns false instead of reloading
            // them with headers.
            myWebView.loadUrl(url,extraHeaders);
            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    // Returning false lets the WebView load the link itself; onPageFinished then
                    // hides the bar.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;

                    // Handle the error
                    View view_to_be_replaced = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) view_to_be_replaced.getParent();
                    // The error view is added back at the same child index the browser layout
                    // held, so it takes that layout's place among its siblings.
                    int index = parent.indexOfChild(view_to_be_replaced);
                    parent.removeView(view_to_be_replaced);

                    // Passing parent with attachToRoot false gives the error view the parent's
                    // layout params without adding it yet; addView below inserts it.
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
                    // Any primary error not matched below, such as SSL_DATE_INVALID, keeps this
                    // default message.
                    String message = "The date of the certificate is invalid";
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        // An ID mismatch and an untrusted authority fall through to share one
                        // message.
                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    // Both the cancel button and dismissing the dialog call handler.cancel, and
                    // the dialog offers no choice that calls proceed, so each outcome it offers
                    // stops the load.
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    builder.setOnCancelListener(dialog -> handler.cancel());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        } else {

            // No WebView is created on this path, so myWebView stays null; backPressed checks for
            // that.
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

            // Retry swaps in a fresh MOHHotlineFragment, which repeats the connectivity check in
            // its own onCreateView; the cast requires the host activity to be a MainActivity.
            link.setOnClickListener(v -> {
                ((MainActivity) getActivity()).goTo(new MOHHotlineFragment());
            });
        }

        return root;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnListFragmentInteractionListener {

    }

    /**
     * MyWebChromeClient calls this on each progress change, writing to the bar set up in the
     * connected branch of onCreateView.
     */
    public void setValue(int progress) {
        this.progress.setProgress(progress);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void backPressed(MainActivity activity) {

        // Back does nothing here when the WebView has no earlier page or when the offline screen
        // is shown.
        if (myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
        }
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

}
