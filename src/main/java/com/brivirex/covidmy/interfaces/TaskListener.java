package com.brivirex.covidmy.interfaces;

import org.json.JSONObject;

/**
 * Receives the life cycle of a JSON request made in the background.
 */
public interface TaskListener {

    boolean isRunning();

    void onTaskStarted();

    void onTaskCompleted(JSONObject jsonObject);

    void onTaskCancelled();
}
