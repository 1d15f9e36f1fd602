package com.downloader.smule.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressInfo {

    private final Context context;
    private final ProgressDialog dialog;

    public ProgressInfo(Context ctx){
        context = ctx;
        dialog = new ProgressDialog(ctx);
    }

    public void setMsg(String msg){
        dialog.setMessage(msg);
    }

    // Shown only while the activity is not finishing.
    public void showing(){
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        if (!dialog.isShowing()) dialog.show();
    }

    public void diss(){
        if (dialog.isShowing()) dialog.dismiss();
    }

}
