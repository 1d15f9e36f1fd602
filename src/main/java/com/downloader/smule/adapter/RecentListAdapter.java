/*
 * Supplies a RecyclerView with performance rows, each held as a String map, and mixes in banner-ad
 * rows. Callers append rows through insertItem. It skips blank or already-seen IDs, and it adds an
 * ad placeholder map each time the list length reaches a multiple of ten. onBindViewHolder tells
 * the two row kinds apart by the "dataType" key. Tapping a data row opens ViewPerform with its
 * performanceKey; the join icon, when shown, opens JoinList. The adapter stores the caller's
 * ArrayList reference rather than a copy, so both sides see the same rows, and the Context must be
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

public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.ViewHolder> {
    private final ArrayList<HashMap<String, String>> performitem;
    private final Facebook facebook;
    private final Drawable default_icon;
    private final Context context;
    private final Resources res;

    /**
     * IDs accepted by insertItem, kept only to reject repeats. Nothing removes from it, and ad
     * rows are never recorded here.
     */
    private ArrayList<String> recentList;
    private final Activity activity;

    public RecentListAdapter(Context context, ArrayList<HashMap<String, String>> performitem, Resources res, Facebook facebook, Drawable default_icon) {
        this.context = context;
        this.performitem = performitem;
        this.res = res;
        this.facebook = facebook;
        this.default_icon = default_icon;

        recentList = new ArrayList<>();
        // Throws ClassCastException here if the Context is not an Activity. The Activity is needed
        // later for overridePendingTransition.
        activity = (Activity) context;
    }

    @Override
    public RecentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recent_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecentListAdapter.ViewHolder holder, int position) {
        // Holders are recycled, so the join icon is reset to hidden first. Without this, a row
        // could keep the icon from an earlier row; only the check further down shows it again, and
        // ad rows never do.
        holder.join.setVisibility(View.GONE);
        HashMap<String, String> map = performitem.get(position);

        String dataType = map.get("dataType");
        // StringUtils.equals is null-safe, so a map with no "dataType" key is treated as a
        // performance row.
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
            String coverArt = map.get("coverArt");
            String artist = map.get("artist");
            final String joindata = map.get("joindata");
            // "childCount" must be present and a decimal integer ("3" gives 3). Integer.parseInt
            // throws NumberFormatException on null or non-numeric text.
            int childCount = Integer.parseInt(map.get("childCount"));

            holder.name.setText(title);
            if ((coverArt != null) && !coverArt.isEmpty()) {
                // Glide decodes the cover at 54x54 pixels, center-cropped, shows default_icon
                // until it loads, and caches it on disk.
                Glide.with(context)
                        .load(coverArt)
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
            holder.info.setText(res.getString(R.string.recentlist_info, artist, handle));

            // The listener is replaced on every bind, so it captures this row's performanceKey
            // rather than that of the row the holder last showed.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ViewPerform.class);
                    intent.putExtra("performanceKey", performanceKey);
                    context.startActivity(intent);
                    // Called right after startActivity so that the slide animations apply to this
                    // launch.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

            // Both conditions are needed: for example, childCount 2 with null joindata leaves the
            // icon hidden, and so does childCount 0 with joindata present.
            if ((childCount != 0) && (joindata != null) && !joindata.isEmpty()) {
                holder.join.setVisibility(View.VISIBLE);
                holder.join.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, JoinList.class);
                        intent.putExtra("performanceKey", performanceKey);
                        // The join data goes to JoinList as a raw string under the "jsondata"
                        // extra.
                        intent.putExtra("jsondata", joindata);
                        intent.putExtra("title", title);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return performitem.size();
    }

    /**
     * Appends map at the end and records recentID. A null, empty or already-recorded ID makes the
     * call do nothing, so repeated results from a reload are not shown twice.
     */
    public void insertItem(HashMap<String, String> map, String recentID) {
        if ((recentID != null) && !recentID.isEmpty() && !recentList.contains(recentID)) {
            int position = performitem.size();
            performitem.add(position, map);
            notifyItemInserted(position);
            recentList.add(recentID);

            // The size includes earlier ad rows. Example: 9 rows, insert makes 10, an ad goes to
            // index 10 (size 11); nine more inserts reach 20 and put the next ad at index 20. Ads
            // therefore take indices 10, 20, 30 and so on.
            if ((performitem.size() % 10) == 0) {
                HashMap<String, String> admap = new HashMap<>();
                admap.put("dataType", "adcontent");
                position = performitem.size();
                performitem.add(position, admap);
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Looks up each child view once per inflated layout, so binds can reuse the references.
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
