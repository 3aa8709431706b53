/*
 * Opens a check-in web page built from the signed-in user id and scanned QR data, or an offline
 * screen with a retry link when no network is active. onCreateView reads user_id and uuid from the
 * "MyPref" shared preferences and the qrdata string from the fragment arguments. A caller must
 * therefore set arguments before the fragment is shown. The uuid travels as a User-Key header on
 * the first load and on later same-host https navigations. MyWebChromeClient fills the progress
 * bar through setValue and a finished page hides it. Load errors replace the browser in place with
 * an error layout, and certificate errors raise a dialog that cancels the load.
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

public class DigitalCheckIn extends MyFragment {

    /**
     * Reported by getIndex.
     */
    public static final int INDEX = 102;
    private static final String DATA_TAG = "compound_data";
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TITLE = "Media";
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    public WebView myWebView;
    private ProgressBar progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DigitalCheckIn() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Defaults to "0" when no non-empty user id is stored.
        String user_id = "0";
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(
                PREF_NAME, PRIVATE_MODE);

        if(!prefs.getString("user_id", "").isEmpty()){
            user_id = prefs.getString("user_id", "");
            Log.e("authenticated", "user_id");
        }

        if (cm.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_media, container, false);

            // getArguments() must be non-null here. A missing "qrdata" key yields null, which
            // string concatenation writes into the path as the text null.
            String qrdata = getArguments().getString("qrdata");

            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);
            myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            // Stays null when no non-empty uuid is stored, and that null is still put as the
            // User-Key value.
            String uuid = null;
            if(!prefs.getString("uuid", "").isEmpty()){
                uuid = prefs.getString("uuid", "");
            }

            Log.e("User-Key: ","onCreateView: " + (uuid != null ? "present" : "missing"));
            // Final so the anonymous WebViewClient can send the same header on later navigations.
            final Map<String, String> header = new HashMap<String, String>();
            header.put("User-Key", uuid);
            // Example: user_id 42 and qrdata ABC load .../digitalcheckin/42/ABC/. Both values are
            // inserted by plain concatenation, without encoding.
            myWebView.loadUrl("https://app.healthportal.example/digitalcheckin/"+user_id+"/"+qrdata+"/", header);
            myWebView.setWebChromeClient(new MyWebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                // Returns true because this method reissues the load itself, with or without the
                // header.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("DigitalCheckIn", "shouldOverrideUrlLoading: "+url);

                    Uri target = Uri.parse(url);
                    // The User-Key header goes only with https loads on the app's own host.
                    if ("https".equalsIgnoreCase(target.getScheme()) && "app.healthportal.example".equalsIgnoreCase(target.getHost())) {
                        view.loadUrl(url, header);
                    } else {
                        view.loadUrl(url);
                    }
                    return true; // then it is not handled by default action
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the progress bar once a page completes.
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;

                    // The same-index swap keeps the error layout in the browser's place. The guard
                    // above returns on any later error because browser_layout is then gone.
                    View old = Objects.requireNonNull(getView()).findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) old.getParent();
                    int index = parent.indexOfChild(old);
                    parent.removeView(old);

                    RelativeLayout error_layout = (RelativeLayout) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_error, parent,
                            false);
                    ImageView error_icon = error_layout.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);

                    TextView error_title = error_layout.findViewById(R.id.error_title);
                    error_title.setText(R.string.text_error);
                    TextView error_desc = error_layout.findViewById(R.id.error_desc);
                    error_desc.setText(R.string.page_not_accessible);
                    parent.addView(error_layout, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message;
                    // SSL_DATE_INVALID and the default share one message, and SSL_IDMISMATCH falls
                    // through to the untrusted-authority text.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_DATE_INVALID:
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        default:
                            message = "The date of the certificate is invalid";
                            break;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(message);
                    // Button and dismissal both call handler.cancel(), so the load is cancelled
                    // whichever way the dialog closes.
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    builder.setOnCancelListener(dialog -> handler.cancel());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        } else {
            // Offline path: no WebView or progress bar is set up, so myWebView stays null for
            // backPressed.
            view = inflater.inflate(R.layout.fragment_error, container, false);
            ImageView error_icon = view.findViewById(R.id.error_icon);
            error_icon.setImageResource(R.drawable.no_connection);

            TextView error_title = view.findViewById(R.id.error_title);
            error_title.setText(R.string.title_no_internet);
            TextView error_desc = view.findViewById(R.id.error_desc);
            error_desc.setText(R.string.needs_internet);
            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText(R.string.txt_try_again);
            error_link.setClickable(true);
            error_link.setOnClickListener(v -> {
                // The retried fragment needs the same scanned QR data
                DigitalCheckIn retry = new DigitalCheckIn();
                retry.setArguments(getArguments());
                ((MainActivity) getActivity()).goTo(retry);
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

    /**
     * Fed 0 to 100 by MyWebChromeClient. progress is set only on the online path, which is the
     * only one that installs that client.
     */
    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }
    @Override
    public void backPressed(MainActivity parentActivity) {
        // Steps through WebView history first. With no history left, or when offline, back goes to
        // ProfileFragment.
        if(myWebView != null && myWebView.canGoBack()){
            myWebView.goBack();
        }
        else{
            parentActivity.goTo(new ProfileFragment());
        }

    }

    @Override
    public int getIndex() {
        return INDEX;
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
