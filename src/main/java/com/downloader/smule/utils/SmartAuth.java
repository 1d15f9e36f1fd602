/*
 * Requests a session token from the server through SmartConnection and stores it with
 * SmartPreferences. The constructor starts the request immediately, and the reply callback sorts
 * the result into success or one of several failures. Each outcome puts its text in errorMsg,
 * passes it to makeInfo for an optional toast, then tells the AuthResponse listener with an error
 * flag. The flag is false only after a token was stored.
 */
package com.downloader.smule.utils;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartAuth {

    /**
     * The class's simple name, prefixed to every failure message; the success message carries no
     * prefix.
     */
    private String TAG = getClass().getSimpleName();
    private Context context;
    private String errorMsg;
    /**
     * Boxed flag from the constructor that decides whether messages are also shown as toasts.
     */
    private Boolean info;
    private SmartPreferences preferences;
    private AuthResponse authResponse;

    /**
     * The request starts inside the constructor, so a listener set with setAuthResponse only hears
     * replies that arrive after that call. On the null-context path authResponse is still null, so
     * no callback is made. showinfo must be non-null, because makeInfo unboxes it.
     */
    public SmartAuth(Context mContext, Boolean showinfo){
        context = mContext;
        info = showinfo;
        preferences = new SmartPreferences(mContext);

        // With a null context no request is made, and makeInfo also skips the toast because it
        // checks context.
        if (context!=null) {
            getAuth();
        } else{
            errorMsg = TAG + " context null";
            makeInfo();
            if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
        }
    }

    private void getAuth(){
        try {
            JSONObject json = new JSONObject();

            // The request body is the JSON text {"action":"getAuth"}.
            json.put("action", "getAuth");
            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    if (smartContent!=null){
                        try {
                            Boolean error = false;
                            // error defaults to false and is consulted only when the reply has no
                            // sessionToken key.
                            if (smartContent.has("error")) error = smartContent.getBoolean("error");

                            if (smartContent.has("sessionToken")){
                                String sessionToken = smartContent.getString("sessionToken");

                                if (sessionToken!=null && !sessionToken.isEmpty()){
                                    // The token is handed to update_oauth before the listener is
                                    // told of success.
                                    preferences.update_oauth(sessionToken);
                                    errorMsg = "Update Token success";
                                    makeInfo();
                                    if (authResponse!=null) authResponse.onAuthResponse(false, errorMsg);
                                } else {
                                    errorMsg = TAG + " session Token null or empty";
                                    makeInfo();
                                    if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
                                }
                            }
                            else {
                                if(error){
                                    // getString throws JSONException when msg is absent, and the
                                    // catch below reports the parse message instead. TAG and msg
                                    // are joined with no space, e.g. "SmartAuth" and "Bad key"
                                    // give "SmartAuthBad key".
                                    String msg = smartContent.getString("msg");
                                    errorMsg = TAG + msg;
                                    makeInfo();
                                    if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
                                } else {
                                    // A reply with neither a token nor error true is reported with
                                    // the whole JSON appended on a new line.
                                    errorMsg = TAG + " session Token not found" + "\n" + smartContent.toString();
                                    makeInfo();
                                    if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
                                }
                            }
                        }catch (JSONException e){
                            errorMsg = TAG +" "+ e.getMessage();
                            makeInfo();
                            if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
                        }
                    } else {
                        errorMsg = TAG +" smart Content null";
                        makeInfo();
                        if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e){
            errorMsg = TAG +" "+ e.getMessage();
            makeInfo();
            if (authResponse!=null) authResponse.onAuthResponse(true, errorMsg);
        }
    }

    private void makeInfo(){
        // Toasts only when a context and a message exist and info is true.
        if (context!=null && errorMsg!=null && info){
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    public interface AuthResponse {
        /**
         * errorMsg carries the same text that makeInfo may have shown as a toast.
         */
        void onAuthResponse(boolean error, String errorMsg);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null stops callbacks.
     */
    public void setAuthResponse(AuthResponse mAuthResponse){
        authResponse = mAuthResponse;
    }


}
