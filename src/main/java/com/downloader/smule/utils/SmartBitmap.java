package com.downloader.smule.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture; onBitmapComplete gets the bitmap, or null and the error text.
 */
public class SmartBitmap extends AsyncTask<String, String, Bitmap> {

    private SmartBitmap.onBitmapResponse bitmapResponse;
    private String uriUrl;
    private String ua;
    private String error;

    public SmartBitmap(Context context, String url, onBitmapResponse response){
        this.uriUrl = url;
        this.bitmapResponse = response;
        this.ua = new GlobalUtils(context).getUA();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uriUrl).openConnection();
            connection.setRequestProperty("User-Agent", ua);
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                error = "HTTP " + code;
                return null;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) error = "not an image";
            return bitmap;
        } catch (Exception e) {
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        this.bitmapResponse.onBitmapComplete(result, error);
    }

    public interface onBitmapResponse {
        void onBitmapComplete(Bitmap bitmap, String error);
    }

}
