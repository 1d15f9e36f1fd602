// Stand-in for Audience Network's NativeAdView: renders no view, as no native ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {

    public enum Type {}

    public static View render(Context context, NativeAd nativeAd, Type type) {
        return null;
    }
}
