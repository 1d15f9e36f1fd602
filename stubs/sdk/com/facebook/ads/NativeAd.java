// Stand-in for Audience Network's NativeAd: never loaded (no ad network), so it has no content.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {

    public static class Image {}

    public NativeAd(Context context, String placementId) {}

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {}

    public void registerViewForInteraction(View view) {}
}
