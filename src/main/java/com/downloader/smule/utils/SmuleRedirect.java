/*
 * Resolves one redirect hop for a URL off the main thread: a GET with automatic redirects turned
 * off records the status code and, for 30x statuses, the Location header. Both are then handed to
 * a DirectResponse callback on the UI thread. onDirectStart fires before the request and
 * onDirectFinish after it, even when the request fails.
 */
package com.downloader.smule.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class SmuleRedirect extends AsyncTask<String, String, String> {

    private SmuleRedirect.DirectResponse directResponse;

    private String uriUrl;
    private String ua;
    /**
     * Stays 0, and the redirect stays empty, when the URL is null or empty or the request throws
     * before a status is read.
     */
    private int httpCode = 0;
    private String httpRedirect = "";

    public SmuleRedirect(Context context, String url, DirectResponse direct){
        this.uriUrl = url;
        this.directResponse = direct;
        this.ua = new GlobalUtils(context).getUA();

    }

    @Override
    protected void onPreExecute() {
        this.directResponse.onDirectStart();
    }

    @Override
    protected String doInBackground(String... params) {

        if (this.uriUrl != null && !this.uriUrl.isEmpty()) {

            try {

                URL url = new URL(this.uriUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", ua);
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                // Turned off so the 30x response itself comes back and its Location can be read.
                connection.setInstanceFollowRedirects( false );
                connection.connect();

                this.httpCode = connection.getResponseCode();

                // Checks the decimal text, so any code whose digits begin with 30, such as 301 or
                // 302, matches, while 200 or 404 does not.
                if (StringUtils.startsWith(String.valueOf(this.httpCode), "30")) {
                    this.httpRedirect = connection.getHeaderField("Location");
                }
                connection.disconnect();

            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (ProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        // The return value is unused, because onPostExecute reads the fields instead.
        return null;

    }


    @Override
    protected void onPostExecute(String result) {

        this.directResponse.onDirectFinish(this.httpRedirect, this.httpCode);

    }

    public interface DirectResponse {
        void onDirectStart();
        void onDirectFinish(String redirectURL, int httpCode);
    }

}
