// Stand-in for Audience Network's InterstitialAd: loadAd tells the listener it loaded, no network.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {}

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        if (listener != null) listener.onAdLoaded(this);
    }

    public void show() {}
}
