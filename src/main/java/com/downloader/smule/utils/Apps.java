/*
 * Application-wide holder that creates one analytics Tracker on the first request and hands back
 * the same one afterwards; synchronized so that concurrent first calls cannot create two.
 */
package com.downloader.smule.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Apps extends Application {

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker(){
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }

}
