package com.downloader.smule.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.downloader.smule.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON request to the app's server (R.string.server_url) and hands back its JSON reply, or null.
 */
public class SmartConnection extends AsyncTask<String, String, JSONObject> {

    private SmartConnection.SmartResponse smartResponse;
    private String serverUrl;
    private String json;

    public SmartConnection(Context context, String json, SmartResponse response){
        this.serverUrl = context.getString(R.string.server_url);
        this.json = json;
        this.smartResponse = response;
    }

    @Override
    protected void onPreExecute() {
        this.smartResponse.onConnectionStart();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return toJson(SmartWeb.request(serverUrl, json, null));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        this.smartResponse.onConnectionFinish(result);
    }

    static JSONObject toJson(String reply){
        try {
            return reply == null ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    public interface SmartResponse {
        void onConnectionStart();
        void onConnectionFinish(JSONObject smartContent);
    }

}
