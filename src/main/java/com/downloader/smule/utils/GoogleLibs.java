/*
 * Sets up Google Mobile Ads and Analytics for one Activity. The constructor initializes the SDK,
 * builds one AdRequest that every load reuses, and creates a single interstitial. admob adds a
 * banner to a layout, and analistycs sends a screen view through the application's tracker.
 * LoadAds and displayInterstitial load the interstitial; displayInterstitial shows it only after
 * the five-minute gap stored in SmartPreferences, the same timestamp the Facebook class checks.
 */
package com.downloader.smule.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleLibs {

    private String appId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    private String bannerID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private String interstitialID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    private AdRequest adRequest;
    private InterstitialAd interstitial;

    private Context context;
    private Activity activity;
    private SmartPreferences smartPreferences;
    private Tracker mTracker;

    public GoogleLibs(Context mContext){
        context = mContext;
        // The cast requires mContext to be an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity)mContext;
        smartPreferences = new SmartPreferences(mContext);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(mContext, appId);

        // Create an ad request.
        adRequest = new AdRequest.Builder().build();

        // Create an interstitial.
        interstitial = new InterstitialAd(mContext);
        interstitial.setAdUnitId(interstitialID);
    }

    public void admob(LinearLayout linearLayout){
        if (linearLayout != null) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerID);
            adView.loadAd(adRequest);
            linearLayout.addView(adView);
        }
    }

    public void analistycs(){
        if (activity!=null) {
            // Requires the application class to be Apps, which supplies the shared Tracker. The
            // screen name sent is the app's package name, not the Activity's name.
            Apps application = (Apps) activity.getApplication();
            mTracker = application.getDefaultTracker();

            mTracker.setScreenName(activity.getPackageName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void LoadAds(){
        // Skips the request while an ad is already loaded, so repeated calls don't start another
        // load.
        if (!interstitial.isLoaded()) interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();
            // Shows the ad only when more than 300000 ms have passed since the stored time. For
            // example, after a show at t=1,000,000 ms nothing shows before t=1,300,001; until then
            // the loaded ad is kept for a later call.
            if (timenow > (admobtime+300000L)) {
                interstitial.show();
                smartPreferences.updateAdmobTime();
            }
        } else {
            // When nothing is loaded, this call only starts a load and shows nothing.
            interstitial.loadAd(adRequest);
        }
    }
}
