/*
 * Loads the user's next-of-kin page from the health portal in a WebView, keyed by the stored
 * user_id and authenticated with the stored uuid sent as a User-Key header. Without a network it
 * shows an offline error screen instead. onCreateView picks the layout, configures the WebView and
 * installs two clients. The WebViewClient reloads links itself to control when the header is sent,
 * hides progress on finish and replaces the browser area on errors. MyWebChromeClient pushes
 * progress into the progress field via setValue, and most error texts here come from string
 * resources.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PrimaryContactFragment extends MyFragment {

    private static final String TITLE = "Media";
    /**
     * Returned by getIndex.
     */
    public static final int INDEX = 101;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Only set when the online layout is built; MyWebChromeClient and the WebViewClient rely on it
     * being non-null.
     */
    private ProgressBar progress;
    /**
     * Left null on the offline path, so backPressed guards against null before touching history.
     */
    public WebView myWebView;

    public PrimaryContactFragment() {
    }

    /**
     * Builds a new fragment with columnCount stored in its arguments under ARG_COLUMN_COUNT.
     */
    public static PrimaryContactFragment newInstance(int columnCount) {
        PrimaryContactFragment fragment = new PrimaryContactFragment();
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
        // With no stored id, the default "0" puts /nextofkin/0/ into the requested path.
        String user_id = "0";

        // Opens the app-wide MyPref file; requireNonNull throws if the fragment has no activity
        // yet.
        SharedPreferences sharedPreferencePersonalInfo = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        // getString's empty default makes an absent key and an empty stored value behave the same.
        if(!sharedPreferencePersonalInfo.getString("user_id","").isEmpty()) {
            user_id = sharedPreferencePersonalInfo.getString("user_id","");
            Log.e("authenticated", "user_id");
        }

        final ConnectivityManager conMgr = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info selects the offline branch.
        if(conMgr.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            // A bar range of 0 to 100 matches the progress values WebChromeClient reports.
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            // Settings are applied before loadUrl so the first request already uses the custom
            // user agent and page scripts can run.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");

            String uuid = null;
            // uuid remains null when nothing non-empty is stored.
            if(!sharedPreferencePersonalInfo.getString("uuid","").isEmpty()) {
                uuid = sharedPreferencePersonalInfo.getString("uuid","");
            }

            Log.e("User-Key: ", "onCreateView: "+ (uuid != null ? "present" : "null"));
            // Captured by the WebViewClient below; it holds the uuid read when this view was
            // created.
            final Map<String, String> header = new HashMap<String, String>();
            header.put("User-Key", uuid);
            // The header map affects only this request, hence the manual reloads in
            // shouldOverrideUrlLoading.
            myWebView.loadUrl("https://app.health-portal.example/nextofkin/"+ user_id +"/", header);

            // Without this client no progress updates would reach setValue.
            myWebView.setWebChromeClient(new MyWebChromeClient());

            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Makes the bar visible again after onPageFinished hid it.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    Log.e("User-shouldOverrideUrl:", url);
                    Uri target = Uri.parse(url);
                    // The User-Key header goes only with https loads on the app's own host.
                    if ("https".equalsIgnoreCase(target.getScheme()) && "app.health-portal.example".equalsIgnoreCase(target.getHost())) {
                        view.loadUrl(url, header);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the bar until the next navigation passes through
                    // shouldOverrideUrlLoading.
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;

                    View browser_layout = Objects.requireNonNull(getView()).findViewById(R.id.browser_layout);

                    ViewGroup parent = (ViewGroup) browser_layout.getParent();
                    // Saved before removal so the error panel lands in the browser's former
                    // position.
                    int index = parent.indexOfChild(browser_layout);
                    parent.removeView(browser_layout);

                    // Inflated against parent without attaching, so it gets matching layout params
                    // and is added exactly once by addView below.
                    RelativeLayout error_layout = (RelativeLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_error, parent, false);
                    ImageView error_icon = (ImageView) error_layout.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);

                    TextView error_title = (TextView) error_layout.findViewById(R.id.error_title);
                    error_title.setText(R.string.text_error);

                    TextView error_desc = (TextView) error_layout.findViewById(R.id.error_desc);
                    error_desc.setText(R.string.page_not_accessible);
                    parent.addView(error_layout, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message = "The date of the certificate is invalid";
                    // Unlisted error codes leave the default message set above.
                    switch(error.getPrimaryError()){
                        case SslError.SSL_DATE_INVALID: message = "The date of the certificate is invalid"; break;
                        case SslError.SSL_EXPIRED: message = "The certificate has expired"; break;
                        case SslError.SSL_IDMISMATCH: message = "The certificate authority is not trusted"; break;
                        case SslError.SSL_INVALID: message = "SSL certificate error occurred"; break;
                        case SslError.SSL_NOTYETVALID: message = "The certificate is not yet valid"; break;
                        case SslError.SSL_UNTRUSTED: message = "The certificate authority is not trusted"; break;
                    }

                    // The load is cancelled for every certificate error; the dialog is only
                    // informational, and its single button dismisses it.
                    handler.cancel();

                    // Tell the user why the page could not be loaded
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel",
                            (dialog, which) -> dialog.dismiss());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            // Offline layout: no WebView is created, leaving myWebView and progress null.
            view = inflater.inflate(R.layout.fragment_error, container, false);

            ImageView error_icon = view.findViewById(R.id.error_icon);
            error_icon.setImageResource(R.drawable.no_connection);

            TextView error_title = view.findViewById(R.id.error_title);
            error_title.setText(R.string.no_internet_title);

            TextView error_desc = view.findViewById(R.id.error_desc);
            error_desc.setText(R.string.message_alert_no_internet);

            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText("Try Again!");
            error_link.setClickable(true);
            // Replaces this screen with a new instance so the network check runs again; the host
            // must be MainActivity for the cast to succeed.
            error_link.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new PrimaryContactFragment()));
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

    public interface OnListFragmentInteractionListener {
    }

    private class MyWebChromeClient extends WebChromeClient {
        MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards each 0 to 100 progress update to the bar.
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int newValue) {
        // Only reached through MyWebChromeClient, which exists only after progress was assigned.
        progress.setProgress(newValue);
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Steps back through WebView history first. After one link click, a press returns to the
        // first page and the next opens ProfileFragment; offline, myWebView is null, so a press
        // goes straight to ProfileFragment.
        if(myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            activity.goTo(new ProfileFragment());
        }
    }

    @Override
    public int getIndex() {
        return PrimaryContactFragment.INDEX;
    }

}
