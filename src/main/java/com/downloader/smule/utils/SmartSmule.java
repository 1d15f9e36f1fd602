package com.downloader.smule.utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * POSTs the request body the app's server handed out (JSON text) to Smule's API with its user agent.
 */
public class SmartSmule extends AsyncTask<String, String, JSONObject> {

    private SmartSmule.SmuleResponse smuleResponse;
    private String apiurl;
    private String data;
    private String ua;

    public SmartSmule(Context context, String apiurl, String data, String ua, SmuleResponse response){
        this.apiurl = apiurl;
        this.data = data;
        this.ua = ua;
        this.smuleResponse = response;
    }

    @Override
    protected void onPreExecute() {
        this.smuleResponse.onSmuleStart();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return SmartConnection.toJson(SmartWeb.request(apiurl, data, ua));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        this.smuleResponse.onSmuleFinish(result);
    }

    public interface SmuleResponse {
        void onSmuleStart();
        void onSmuleFinish(JSONObject smuleContent);
    }

}
