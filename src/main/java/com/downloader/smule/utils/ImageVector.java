/*
 * Loads a drawable resource with the context's theme: through VectorDrawableCompat below Lollipop,
 * and through the framework's themed getDrawable from Lollipop on.
 */
package com.downloader.smule.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ImageVector {

    public Drawable getDrawable(Context context, Resources res, int drawable){
        Drawable d;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The compat loader lets vector XML inflate on versions whose framework has no vector
            // drawable support.
            d = VectorDrawableCompat.create(res, drawable, context.getTheme());
        }
        else {
            d = res.getDrawable(drawable, context.getTheme());
        }

        return d;
    }

}
