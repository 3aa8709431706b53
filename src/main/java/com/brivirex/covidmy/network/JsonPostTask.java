package com.brivirex.covidmy.network;

import android.os.AsyncTask;
import android.util.Log;

import com.brivirex.covidmy.interfaces.TaskListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON object to a URL in the background and hands the JSON reply to the listener on the
 * main thread. A failed call (I/O error, status other than 2xx, reply that is not JSON) ends in
 * onTaskCancelled instead.
 */
class JsonPostTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private final String url;
    private final TaskListener listener;

    JsonPostTask(String url, TaskListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStarted();
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[0].toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Log.e("API", url + " answered " + status);
                cancel(false);
                return null;
            }
            StringBuilder reply = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    reply.append(line).append('\n');
                }
            }
            return new JSONObject(reply.toString());
        } catch (IOException | JSONException e) {
            Log.e("API", "Request to " + url + " failed", e);
            cancel(false);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onTaskCompleted(result);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }
}
