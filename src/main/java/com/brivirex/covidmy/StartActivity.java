/*
 * Shows the registration web page in a WebView with JavaScript on, and exposes a JSInterface to
 * the page's scripts under the name "Android". Links followed inside the page stay in this
 * WebView.
 */
package com.brivirex.covidmy;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.brivirex.covidmy.webapp.JSInterface;

public class StartActivity extends AppCompatActivity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        WebView webView = findViewById(R.id.start_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The sign-up page hands the user data to JSInterface and calls gotoHome() when done
        webView.addJavascriptInterface(new JSInterface(this, this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("https://app.covidmy.com/register/");
    }
}
