/*
 * Supplies a RecyclerView with a list of performances, each held as a String map, and mixes in
 * banner-ad rows. insertItem appends rows for new, non-blank IDs and adds an ad placeholder
 * whenever the list length reaches a multiple of ten. onBindViewHolder picks between the banner
 * and the data area by "dataType". Data rows show the performer handle, the date and the media
 * type. Tapping a row opens ViewPerform, and the join icon, shown when "childCount" is non-zero,
 * opens JoinList with the row's join data. The item list is the caller's ArrayList reference, and
 * the Context must be an Activity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.JoinList;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.RippleView;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {
    private ArrayList<HashMap<String, String>> songitem;
    private Facebook facebook;
    private final Drawable default_icon;
    private Context context;
    /**
     * IDs accepted by insertItem. Used only to reject repeats, never shrinks, and excludes ad
     * rows.
     */
    private final ArrayList<String> songList;
    private Activity activity;
    private Resources res;

    public SongListAdapter(Context context, ArrayList<HashMap<String, String>> songitem, Facebook facebook, Resources res, Drawable default_icon) {
        this.context = context;
        this.songitem = songitem;
        this.facebook = facebook;
        this.res = res;
        this.default_icon = default_icon;
        // Throws ClassCastException unless the Context is an Activity, which is needed for the
        // slide transitions.
        activity = (Activity) context;
        songList = new ArrayList<>();
    }

    @Override
    public SongListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_song_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SongListAdapter.ViewHolder holder, int position) {
        // A recycled holder may still show the join icon from a previous row, so it starts hidden.
        // Only the childCount check below shows it again.
        holder.join.setVisibility(View.GONE);
        HashMap<String, String> map = songitem.get(position);

        String dataType = map.get("dataType");
        // StringUtils.equals is null-safe, so maps lacking "dataType" are bound as performance
        // rows.
        if (StringUtils.equals(dataType, "adcontent")) {
            holder.datacontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.datacontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String performanceKey = map.get("performanceKey");
            final String title = map.get("title");
            String handle = map.get("handle");
            String coverUrl = map.get("coverUrl");
            String createdAt = map.get("createdAt");
            String childCount = map.get("childCount");
            String video = map.get("isVideo");
            final String jsondata = map.get("jsondata");
            boolean isVideo = false;
            // Only the exact, case-sensitive text "true" marks video; "True", null or anything
            // else counts as audio.
            if (StringUtils.equals(video, "true")) {
                isVideo = true;
            }

            // The row's main text is the handle. The title is used only as an extra for JoinList.
            holder.name.setText(handle);
            // The second format argument is "Video Audio" or "Audio", chosen from the isVideo flag
            // above.
            holder.info.setText(res.getString(R.string.performlist_info, createdAt, (isVideo) ? "Video Audio" : "Audio"));

            // Glide loads the cover at 54x54 pixels, center-cropped, with default_icon as
            // placeholder and disk caching.
            if ((coverUrl != null) && !coverUrl.isEmpty()) {
                Glide.with(context)
                        .load(coverUrl)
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

            // The check is on text, not on a number. Null, "" or "0" keep the icon hidden; "4"
            // shows it. A value like "00" also shows it, because it does not equal "0".
            if ((childCount != null) && !childCount.isEmpty() && !StringUtils.equals(childCount, "0")) {
                holder.join.setVisibility(View.VISIBLE);
            }

            // Set on every bind, even when the icon stays hidden, so it always carries this row's
            // performanceKey, jsondata and title.
            holder.join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, JoinList.class);
                    intent.putExtra("performanceKey", performanceKey);
                    intent.putExtra("jsondata", jsondata);
                    intent.putExtra("title", title);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
            // The listener is replaced on each bind so it opens ViewPerform with the row now
            // shown. The slide transition must follow startActivity to apply.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewPerform.class);
                    intent.putExtra("performanceKey", performanceKey);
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
     * Appends map and records songID only when the ID is non-empty and unseen; a duplicate changes
     * nothing.
     */
    public void insertItem(HashMap<String, String> map, String songID) {
        if ((songID != null) && !songID.isEmpty() && !songList.contains(songID)) {
            int position = songitem.size();
            songitem.add(position, map);
            notifyItemInserted(position);
            songList.add(songID);

            // The length includes earlier ads. When it reaches 10, an ad is placed at index 10; it
            // next reaches 20 after nine more rows, giving an ad at index 20.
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
     * Looks up each child view once per inflated row, so binds can reuse the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;
        private final RelativeLayout datacontent;
        private final ImageView join;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
            datacontent = (RelativeLayout) itemView.findViewById(R.id.datacontent);
            join = (ImageView) itemView.findViewById(R.id.join);
        }
    }
}
