/*
 * Sets up the Parse client from string resources when the process starts, and holds static flags
 * that any class in the process can read or write.
 */
package com.brivirex.covidmy;

import android.app.Application;

import com.parse.Parse;

public class App extends Application {

    public static String NEWS_ID;
    public static int NOTIFICATION_ID;
    public static boolean FROM_HOME_TO_FAQ;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so Parse
        // is already configured when they run.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
