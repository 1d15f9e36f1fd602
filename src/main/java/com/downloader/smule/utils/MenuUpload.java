/*
 * Shows a dialog for sharing one downloaded file to a chosen app, with all the work done in the
 * constructor. It builds Uris for the file, inflates menu_upload, hides the video-only rows for
 * other types, shows the dialog, and attaches one click listener per target. Each listener closes
 * the dialog and asks GlobalUtils whether the target package is installed. If it is, the listener
 * starts a SEND intent carrying the Uri; if not, it offers to install the app. Any exception from
 * building or starting the intent appears as a toast.
 */
package com.downloader.smule.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class MenuUpload {

    /**
     * The path is folder + "/" + filename, so folder must not end with a slash. A type of exactly
     * "video" keeps the Facebook, YouTube and Instagram rows.
     */
    public MenuUpload(Context context, String filename, String folder, String type, Resources res, GlobalUtils globalUtils){
        // Throws ClassCastException unless context is an Activity; the activity is needed for
        // isFinishing and ShareCompat.
        final Activity activity = (Activity)context;
        final Context mContext = context;
        final Resources mRes = res;
        final GlobalUtils mUtils = globalUtils;
        final String filetype = type;

        final Uri paramsFile;
        final Uri paramsFileShare;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paramsFile = FileProvider.getUriForFile(context, "com.droid.singdownloader.fileProvider", new File(folder +"/"+ filename));
            // Both Uris point at the same file; paramsFileShare is used only by the Messenger
            // listener.
            paramsFileShare = FileProvider.getUriForFile(context, "com.droid.singdownloader.fileProvider", new File(folder +"/"+ filename));
        }
        else {
            // Before N both are file Uris: parse keeps the string exactly as written, while
            // fromFile percent-encodes characters such as spaces in the path. So a file named a
            // b.m4a appears as written in paramsFile and as a%20b.m4a in paramsFileShare.
            paramsFile = Uri.parse("file://" + folder + "/" + filename);
            paramsFileShare = Uri.fromFile(new File(folder + "/" + filename));
        }

        final Dialog menuDialog = new Dialog(context);
        // requestWindowFeature must run before setContentView; called after the content is set, it
        // throws.
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_upload);

        TextView fileTitle = (TextView) menuDialog.findViewById(R.id.fileTitle);
        // dialogupload_title is a format string that receives the file name.
        fileTitle.setText(res.getString(R.string.dialogupload_title, filename));

        RelativeLayout contentFacebook = (RelativeLayout) menuDialog.findViewById(R.id.contentFacebook);
        RelativeLayout contentMessenger = (RelativeLayout) menuDialog.findViewById(R.id.contentMessenger);
        RelativeLayout contentYoutube = (RelativeLayout) menuDialog.findViewById(R.id.contentYoutube);
        RelativeLayout contentDrive = (RelativeLayout) menuDialog.findViewById(R.id.contentDrive);
        RelativeLayout contentDropbox = (RelativeLayout) menuDialog.findViewById(R.id.contentDropbox);
        RelativeLayout contentInstagram = (RelativeLayout) menuDialog.findViewById(R.id.contentInstagram);
        View linefb = (View)menuDialog.findViewById(R.id.linefb);
        View lineyt = (View)menuDialog.findViewById(R.id.lineyt);
        View lineig = (View)menuDialog.findViewById(R.id.lineig);

        // StringUtils.equals is null-safe, so a null type counts as non-video and hides these rows
        // and their separators. The Messenger, Drive and Dropbox rows stay visible for every type.
        if (!StringUtils.equals(filetype, "video")){
            contentFacebook.setVisibility(View.GONE);
            contentYoutube.setVisibility(View.GONE);
            contentInstagram.setVisibility(View.GONE);
            linefb.setVisibility(View.GONE);
            lineyt.setVisibility(View.GONE);
            lineig.setVisibility(View.GONE);
        }

        // The dialog is skipped while the Activity is finishing, because adding a window then can
        // fail. The listeners below are still attached either way.
        if (!activity.isFinishing()) menuDialog.show();

        contentFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the dialog closes whether the share starts, fails, or the
                // install prompt appears.
                if (menuDialog.isShowing()) menuDialog.dismiss();

                if (mUtils.isPackageInstalled("com.facebook.katana")){
                    try {
                        Intent fb = new Intent();
                        // Names a specific activity class inside the Facebook app. If that class
                        // does not exist, startActivity throws ActivityNotFoundException, and the
                        // catch turns it into a toast.
                        fb.setClassName("com.facebook.katana","com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                        fb.setAction("android.intent.action.SEND");
                        fb.setType("video/*");
                        // setFlags replaces all existing intent flags with this one rather than
                        // adding to them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) fb.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        fb.putExtra(Intent.EXTRA_STREAM, paramsFile);

                        context.startActivity(fb);
                    } catch (Exception e) {
                        // general_error is formatted with the exception message, which can be
                        // null.
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.facebook.katana", "Facebook");
            }
        });

        contentYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) menuDialog.dismiss();
                if (mUtils.isPackageInstalled("com.google.android.youtube")){
                    try {
                        Intent yt = new Intent();
                        yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                        yt.setAction("android.intent.action.SEND");
                        yt.setType("video/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) yt.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        yt.putExtra(Intent.EXTRA_STREAM, paramsFile);
                        context.startActivity(yt);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.google.android.youtube", "Youtube");
            }
        });

        contentMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) menuDialog.dismiss();
                if (mUtils.isPackageInstalled("com.facebook.orca")){
                    try {
                        Intent msg = new Intent(Intent.ACTION_SEND);
                        msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
                        msg.setAction("android.intent.action.SEND");
                        if (StringUtils.equals(filetype, "video")) msg.setType("video/*");
                        else msg.setType("audio/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) msg.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // The only listener that sends paramsFileShare. Before N this is the
                        // fromFile Uri; from N on it is identical to paramsFile.
                        msg.putExtra(Intent.EXTRA_STREAM, paramsFileShare);
                        context.startActivity(msg);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.facebook.orca", "Messenger");
            }
        });

        contentDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) menuDialog.dismiss();
                if (mUtils.isPackageInstalled("com.google.android.apps.docs")){
                    try {
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                        builder.setType("*/*");
                        builder.setStream(paramsFile);
                        final Intent drive = builder.getIntent();
                        drive.setPackage("com.google.android.apps.docs");
                        context.startActivity(drive);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
            }
        });

        contentInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) menuDialog.dismiss();

                if (mUtils.isPackageInstalled("com.instagram.android")){
                    try {
                        Intent ig = new Intent();
                        ig.setClassName("com.instagram.android","com.instagram.android.activity.ShareHandlerActivity");
                        ig.setAction("android.intent.action.SEND");
                        ig.setType("video/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ig.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        ig.putExtra(Intent.EXTRA_STREAM, paramsFile);

                        context.startActivity(ig);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.instagram.android", "Instagram");
            }
        });

        contentDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog.isShowing()) menuDialog.dismiss();
                if (mUtils.isPackageInstalled("com.dropbox.android")){
                    try {
                        Intent dropbox = new Intent();
                        dropbox.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
                        dropbox.setAction("android.intent.action.SEND");
                        if (StringUtils.startsWithIgnoreCase(filetype, "video")) dropbox.setType("video/*");
                        else dropbox.setType("audio/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) dropbox.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        dropbox.putExtra(Intent.EXTRA_STREAM, paramsFile);
                        context.startActivity(dropbox);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mRes.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else mUtils.dialogInstall("com.dropbox.android", "Dropbox");
            }
        });

    }
}
