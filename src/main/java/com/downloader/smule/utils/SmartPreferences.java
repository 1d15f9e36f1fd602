package com.downloader.smule.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class SmartPreferences {

    private final SharedPreferences pref;

    public SmartPreferences(Context context){
        pref = context.getSharedPreferences("SmartPreferences", Context.MODE_PRIVATE);
    }

    public Long getAdmobTime(){
        return pref.getLong("admobTime", 0L);
    }

    public void updateAdmobTime(){
        pref.edit().putLong("admobTime", System.currentTimeMillis()).apply();
    }

    public boolean getCopyFile(){
        return pref.getBoolean("copyFile", false);
    }

    public void updateCopyFile(boolean value){
        pref.edit().putBoolean("copyFile", value).apply();
    }

    public boolean getFirstTutorial(){
        return pref.getBoolean("firstTutorial", true);
    }

    public void updateFirstTutorial(boolean value){
        pref.edit().putBoolean("firstTutorial", value).apply();
    }

    public boolean getSAFtutorial(){
        return pref.getBoolean("SAFtutorial", true);
    }

    public void updateSAFtutorial(boolean value){
        pref.edit().putBoolean("SAFtutorial", value).apply();
    }

    public String getSavePath(){
        return pref.getString("savePath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    public void updateSavePath(String value){
        pref.edit().putString("savePath", value).apply();
    }

    public String getTreeUri(){
        return pref.getString("treeUri", null);
    }

    public void updateTreeUri(String value){
        pref.edit().putString("treeUri", value).apply();
    }

    public String get_oauth(){
        return pref.getString("oauth", null);
    }

    public void update_oauth(String value){
        pref.edit().putString("oauth", value).apply();
    }

}
