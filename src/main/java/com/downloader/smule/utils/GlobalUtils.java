/*
 * Small helpers bound to one Context: network and package checks, keyboard hiding, screen width,
 * byte-size formatting, a collab-count parser, an app-bar nudge and an install prompt that falls
 * back from the store app to the store web page. No helper keeps state besides the context, and
 * getUA returns a fixed browser user-agent string.
 */
package com.downloader.smule.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.downloader.smule.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalUtils {

    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Safari/537.36";
    private final Context context;

    public GlobalUtils(Context ctx){
        context = ctx;
    }

    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // false when no network is active, and also when the active one is not connected.
        return info != null && info.isConnected();
    }

    public void HideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view supplies the window whose keyboard is hidden; flags 0 means no special hide
        // rules apply.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getUA(){
        return UA;
    }

    // e.g. 1536 -> "1.5 KB", 0 -> "0 B"
    public String readableFileSize(long size){
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double s = size;
        int i = 0;
        // Stops at TB, so larger sizes show as thousands of TB; a negative size never enters the
        // loop and stays in B.
        while (s >= 1024 && i < units.length - 1) {
            s /= 1024;
            i++;
        }
        // Locale.US keeps the decimal point a dot, and "0.#" keeps at most one decimal and drops a
        // trailing .0, e.g. 1048576 gives "1 MB".
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(s) + " " + units[i];
    }

    // The number named before "collab", e.g. "alice + 3 collabs" -> 3; 0 when there is none.
    public int getCollab(String performed_by){
        Matcher m = Pattern.compile("(\\d+)\\s*collab", Pattern.CASE_INSENSITIVE).matcher(performed_by);
        // Only the first match counts; a digit run too long for an int makes parseInt throw
        // NumberFormatException.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    // Scrolls the expanded header up by a third of its height.
    public void setAppBarOffset(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout){
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        // The behavior is null when the layout params carry none, and then nothing moves.
        if (behavior != null) {
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, appBarLayout, 0,
                    appBarLayout.getHeight() / 3, new int[]{0, 0}, ViewCompat.TYPE_TOUCH);
        }
    }

    public int getScreenWidth(){
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isPackageInstalled(String packageName){
        try {
            // Flags 0 asks for basic info only; all that matters is whether the package is found.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void dialogInstall(final String packageName, String appName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getString(R.string.utils_install_msg, appName));
        builder.setPositiveButton(R.string.utils_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Same store fallback as the update dialog: market: first, then the web page
                    // if no app handles that scheme.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        // A null listener just closes the dialog.
        builder.setNegativeButton(R.string.utils_cancel, null);
        builder.show();
    }

}
