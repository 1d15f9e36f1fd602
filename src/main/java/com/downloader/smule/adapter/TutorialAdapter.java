/*
 * Builds each tutorial page as a plain TextView when the ViewPager asks for it and removes it
 * again when the pager drops it, with the view itself serving as the page key.
 */
package com.downloader.smule.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One centred text page per tutorial string, over the screen's page colour.
 */
public class TutorialAdapter extends PagerAdapter {

    private final Context context;
    private final String[] pages;
    private final Resources res;

    public TutorialAdapter(Context context, String[] pages, Resources res) {
        this.context = context;
        this.pages = pages;
        this.res = res;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        // 24 dp converted to pixels and truncated; at density 2.0 this gives 48 px on each side.
        int pad = (int) (24 * res.getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(Color.WHITE);
        page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        page.setText(pages[position]);
        // The page must be added to the container here; destroyItem removes the same view later.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
