// Stand-in for Audience Network's AdView: an empty banner view, no network.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {}

    public void destroy() {}

    /** A banner's height (50dp), not all the room its parent offers. */
    @Override
    protected void onMeasure(int w, int h) {
        setMeasuredDimension(getDefaultSize(0, w), (int) (50 * getResources().getDisplayMetrics().density));
    }
}
