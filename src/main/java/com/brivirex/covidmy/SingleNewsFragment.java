package com.brivirex.covidmy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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

import java.util.Objects;

/**
 * A single News Fragment
 */
public class SingleNewsFragment extends MyFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnListFragmentInteractionListener mListener;
    private ProgressBar progress;
    private static final String TITLE = "Media";
    public static final int INDEX = 13;

    public WebView myWebView; //android.webkit.WebView

    //shared pref for id
    private SharedPreferences pref;
    private static final String PREF_NAME = "MyPref";
    private static final String DATA_TAG = "compound_data";
    // Shared pref mode
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences.Editor editor;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SingleNewsFragment() {
    }

    @SuppressWarnings("unused")
    public static SingleNewsFragment newInstance(int columnCount) {
        SingleNewsFragment fragment = new SingleNewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Load SharedPref
        pref = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        //id exists = logged in, id not exists = not logged in
        if(!pref.getString("id", "").isEmpty()){
            Log.e("authenticated", "id");
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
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
            tryBack.setOnClickListener(v -> ((MainActivity) getActivity()).goTo(new SingleNewsFragment()));
        }
        else {
            //there is internet connection
            //Define LayoutInflater
            view = inflater.inflate(R.layout.fragment_media, container, false);

            //Progress bar
            progress = view.findViewById(R.id.progress_bar);

            //set the maximum value of the normal mode of the progress bar is 100
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setUserAgentString("covid19-my-android");
            myWebView.loadUrl("https://app.covidmy.com/news/"+App.NEWS_ID);

            // Use progress percentage in webview client item
            myWebView.setWebChromeClient(new MyWebChromeClient() );


            // Force links and redirects to open in the WebView instead of in a browser
            myWebView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Let's display the progressbar
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    // Hide the progressbar
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Nothing to swap once the page was left or its browser already replaced.
                    if (getView() == null || getView().findViewById(R.id.browser_layout) == null) return;
                    View browser = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) browser.getParent();
                    int index = parent.indexOfChild(browser);
                    parent.removeView(browser);
                    RelativeLayout frame = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_error, parent, false);

                    //Set image value
                    ImageView img=frame.findViewById(R.id.error_icon);
                    img.setImageResource(R.drawable.alert);

                    //Set message
                    TextView title = frame.findViewById(R.id.error_title);
                    title.setText("ERROR");

                    TextView desc = frame.findViewById(R.id.error_desc);
                    desc.setText("This page is not accessible at this moment! Please try again later.");
                    parent.addView(frame, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message = "The date of the certificate is invalid";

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
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        default:
                            break;
                    }

                    handler.cancel();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
        //End Check if there is internet connection, if yes load the webview

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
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
        if (myWebView != null && myWebView.canGoBack()) { // if webview can go back then go in the historical stack in the web Screen.
            myWebView.goBack(); //performing the action for going back
        } else { // otherwise return to the home fragment
            ((MainActivity) Objects.requireNonNull(getActivity())).goTo(new HomeFragment());
        }
    }

    // Index of this page
    @Override
    public int getIndex() {
        return INDEX;
    }

}
