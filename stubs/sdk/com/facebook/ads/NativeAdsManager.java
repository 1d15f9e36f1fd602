// Stand-in for Audience Network's NativeAdsManager: holds no ads, no ad network here.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {}
}
