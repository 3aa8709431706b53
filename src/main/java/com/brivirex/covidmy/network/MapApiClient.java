package com.brivirex.covidmy.network;

import com.brivirex.covidmy.interfaces.TaskListener;

/**
 * Fetches the test centres for the map: posts the request JSON and hands the reply to the
 * listener.
 */
public class MapApiClient extends JsonPostTask {

    public MapApiClient(String url, TaskListener listener) {
        super(url, listener);
    }
}
