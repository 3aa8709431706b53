/*
 * Shows the signed-in user's health update page in a WebView when a network is active, and a
 * no-connection screen with a retry link when none is. onCreateView reads the stored user id and
 * uuid from shared preferences, puts the id in the page path and the uuid in a header map. The
 * anonymous WebViewClient sends tel: links to the dialer, reloads other links itself, and swaps
 * the browser for an error layout when a load fails. MyWebChromeClient passes load progress to the
 * bar through setValue, and backPressed uses WebView history before leaving for the profile
 * screen.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Shows the user's health update page in a WebView.
 */
public class HealthStatusFragment extends MyFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Set up only on the connected path of onCreateView, so setValue and onPageFinished depend on
     * that path having run.
     */
    private ProgressBar progress;
    /**
     * This instance's WebView, which backPressed reads. It is only assigned when an active network
     * was found in onCreateView.
     */
    public WebView myWebView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HealthStatusFragment() {
    }

    @SuppressWarnings("unused")
    public static HealthStatusFragment newInstance(int columnCount) {
        HealthStatusFragment fragment = new HealthStatusFragment();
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
        // Each branch below inflates a layout into it, so the method never returns null.
        View view = null;
        // Used when no user id is stored, so the page path ends in /0/.
        String user_id = "0";
        // requireNonNull throws if the fragment has no activity. The preference file is the same
        // one HomeFragment reads.
        SharedPreferences pref = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // getString returns the empty default when the key is absent, so a missing id and an empty
        // id both keep "0".
        if(!pref.getString("user_id", "").isEmpty())
        {
            user_id = pref.getString("user_id", "");
            Log.e("authenticated", "user_id");
        }

        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only a null active network selects the no-connection layout. Any non-null value takes
        // the WebView path.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if(isConnected){
            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            // The range is 0 to 100, matching the percentages WebChromeClient reports to
            // onProgressChanged.
            progress.setMax(100);
            progress.setProgress(0);
            myWebView = view.findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            // Enables scripts on loaded pages and replaces the default user agent with a fixed
            // string for every request from this WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUserAgentString("covid19-my-android");
            final String uuid;

            // A missing or empty stored uuid leaves it null, and the header map then holds a null
            // value.
            if(!pref.getString("uuid", "").isEmpty())
            {
                uuid = pref.getString("uuid", "");
            }
            else
            {
                uuid = null;
            }

            // The uuid is sent as the User-Key header with every page load from app.covidmy.com
            final Map<String, String> header = new HashMap<>();
            header.put("User-Key", uuid);

            // Example: a stored id of 42 loads the page path /healthupdate/42/ with the User-Key
            // header.
            myWebView.loadUrl("https://app.covidmy.com/healthupdate/" + user_id + "/", header);
            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // tel: links open the dialer with the number filled in and do not load in the
                    // WebView. The current page is then reloaded, and returning true stops the
                    // WebView from handling the link itself.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                        return true;
                    } else {
                        Log.e("HealthUpdate", "shouldOverrideUrlLoading: " + url);
                        Uri target = Uri.parse(url);
                        // Scheme and host are compared ignoring case. Only an https link to the
                        // host of the first page gets the header map again; any other link is
                        // loaded with a plain loadUrl and carries no User-Key. Example: an http
                        // link to the same host goes through the plain branch.
                        if ("https".equalsIgnoreCase(target.getScheme())
                                && "app.covidmy.com".equalsIgnoreCase(target.getHost())) {
                            view.loadUrl(url, header);
                        } else {
                            view.loadUrl(url);
                        }
                        // Both branches return true because the link was already loaded by hand
                        // above.
                        return true;
                    }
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

                    // Uses the alert icon and the page-not-accessible text. The offline layout
                    // below uses the no-connection icon and a retry link instead.
                    ImageView icon = v.findViewById(R.id.error_icon);
                    icon.setImageResource(R.drawable.alert);
                    TextView title = v.findViewById(R.id.error_title);
                    title.setText(R.string.text_error);
                    TextView desc = v.findViewById(R.id.error_desc);
                    desc.setText(R.string.page_not_accessible);

                    // Add our inflated layout in the correct position
                    dest_vg.addView(v, indexOfBrowserLayout);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    String message;
                    // Maps the primary SSL error code to a message. IDMISMATCH shares the
                    // untrusted-authority text, and any unlisted code falls through to the
                    // invalid-date text.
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
                    // cancel() refuses the connection, so the page does not load over the bad
                    // certificate. The dialog only informs, and its cancel button just dismisses
                    // it.
                    handler.cancel();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_error, container, false);
            ImageView icon = view.findViewById(R.id.error_icon);
            icon.setImageResource(R.drawable.no_connection);
            TextView title = view.findViewById(R.id.error_title);
            title.setText(R.string.title_no_internet);
            TextView desc = view.findViewById(R.id.error_desc);
            desc.setText(R.string.needs_internet);
            desc = view.findViewById(R.id.error_link);
            desc.setText(R.string.txt_try_again);
            desc.setClickable(true);

            // Retry swaps in a fresh HealthStatusFragment through MainActivity.goTo, whose
            // onCreateView checks the network again. The cast assumes the host activity is
            // MainActivity.
            desc.setOnClickListener(v -> ((MainActivity)getActivity()).goTo(new HealthStatusFragment()));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
        } else {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    /**
     * Forwards every progress report (0 to 100) to setValue, which writes it to the bar.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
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
        // With history, back steps to the previous page. On the first page, or on the offline
        // screen where myWebView stays null, back goes to ProfileFragment.
        if(myWebView != null && myWebView.canGoBack()){
            myWebView.goBack();
        } else {
            mainActivity.goTo(new ProfileFragment());
        }
    }

    public interface OnListFragmentInteractionListener {
    }

    public static final int INDEX = 102;
    private static final String TITLE = "Media";
    private static final String DATA_TAG = "compound_data";
    /**
     * Preference file that holds user_id and uuid; HomeFragment reads it under the same name.
     */
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

}
