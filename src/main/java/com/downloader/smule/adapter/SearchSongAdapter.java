/*
 * Supplies a RecyclerView with song search results, each held as a String map, and mixes in
 * banner-ad rows. insertItem appends a row only for a new, non-blank ID and adds an ad placeholder
 * whenever the list length reaches a multiple of ten. onBindViewHolder shows either the banner or
 * the song row, using the "dataType" key. Tapping a song opens ViewPerform with the row's "key" as
 * the performanceKey. The item list is the caller's ArrayList reference, and the Context must be
 * an Activity.
 */
package com.downloader.smule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.RippleView;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchSongAdapter extends RecyclerView.Adapter<SearchSongAdapter.ViewHolder> {
    private final ArrayList<HashMap<String, String>> songitem;
    private final Facebook facebook;
    private final Drawable default_icon;
    private final Context context;
    /**
     * IDs accepted by insertItem. It only grows and is used to reject duplicates; ad rows are not
     * recorded.
     */
    private final ArrayList<String> searchList;
    private final Activity activity;
    private final Resources res;

    public SearchSongAdapter(Context context, ArrayList<HashMap<String, String>> songitem, Facebook facebook, Resources res, Drawable default_icon) {
        this.context = context;
        this.songitem = songitem;
        this.facebook = facebook;
        this.res = res;
        this.default_icon = default_icon;
        searchList = new ArrayList<>();
        // A non-Activity Context fails here with ClassCastException. The Activity is needed for
        // transition animations.
        activity = (Activity) context;
    }

    @Override
    public SearchSongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_song, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchSongAdapter.ViewHolder holder, int position) {
        HashMap<String, String> map = songitem.get(position);

        String dataType = map.get("dataType");
        // A null or missing "dataType" is not equal to "adcontent", so such a map is bound as a
        // song row.
        if (StringUtils.equals(dataType, "adcontent")) {
            // In this layout the ripple container is the whole song area, so hiding it leaves only
            // the banner. The else branch shows it again for recycled holders.
            holder.rippleview.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.rippleview.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String key = map.get("key");
            String title = map.get("title");
            String type = map.get("type");
            String cover_url = map.get("cover_url");
            String created_at = map.get("created_at");
            // The comparison ignores case, so "VIDEO" or "Video" also count as video, while a null
            // type counts as audio only.
            boolean video = StringUtils.equalsIgnoreCase(type, "video");

            // Glide loads the cover at 54x54 pixels, center-cropped, with default_icon as
            // placeholder and disk caching.
            if ((cover_url != null) && !cover_url.isEmpty()) {
                Glide.with(context)
                        .load(cover_url)
                        .centerCrop()
                        .override(54, 54)
                        .placeholder(default_icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                // Clearing a pending load and setting the icon directly keeps a reused thumb
                // from showing the previous row's image.
                Glide.clear(holder.thumb);
                holder.thumb.setImageDrawable(default_icon);
            }
            holder.name.setText(title);
            // The second format argument is "Video Audio" when the type is video and "Audio"
            // otherwise.
            holder.info.setText(res.getString(R.string.performlist_info, created_at, (video) ? "Video Audio" : "Audio"));

            // Set again on each bind so the captured key matches the row now shown.
            // overridePendingTransition must follow startActivity for the slide to apply.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewPerform.class);
                    intent.putExtra("performanceKey", key);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return songitem.size();
    }

    /**
     * Appends only when searchID is non-empty and unseen, then records it. A duplicate leaves the
     * list and the view unchanged.
     */
    public void insertItem(HashMap<String, String> map, String searchID) {
        if ((searchID != null) && !searchID.isEmpty() && !searchList.contains(searchID)) {
            int position = songitem.size();
            songitem.add(position, map);
            notifyItemInserted(position);
            searchList.add(searchID);

            // The count includes earlier ads. At 10 rows an ad lands at index 10, and the next one
            // after the size reaches 20, so ads sit at every tenth index.
            if ((songitem.size() % 10) == 0) {
                HashMap<String, String> admap = new HashMap<>();
                admap.put("dataType", "adcontent");
                position = songitem.size();
                songitem.add(position, admap);
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Caches the row's child views once per inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
        }
    }
}
