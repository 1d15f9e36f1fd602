package com.downloader.smule.utils;

import org.json.JSONObject;

/**
 * Reads a Smule API reply: {"status":{"code":0,"message":"ok"},"data":{...}}.
 */
public class SmartJson {

    private final JSONObject json;

    public SmartJson(JSONObject json){
        this.json = json;
    }

    // An error when the code is not 0 or status or data is missing.
    public boolean jsonError(){
        return getCode() != 0 || getData() == null;
    }

    public int getCode(){
        JSONObject status = json.optJSONObject("status");
        return status == null ? -1 : status.optInt("code", -1);
    }

    public String getMsg(){
        JSONObject status = json.optJSONObject("status");
        return status == null ? null : status.optString("message", null);
    }

    public JSONObject getData(){
        return json.optJSONObject("data");
    }

}
