package com.brivirex.covidmy.network;

import com.brivirex.covidmy.interfaces.HomeTaskListener;

/**
 * Fetches the home screen's profile: posts the request JSON and hands the reply to the listener.
 */
public class HomeApiClient extends JsonPostTask {

    public HomeApiClient(String url, HomeTaskListener listener) {
        super(url, listener);
    }
}
