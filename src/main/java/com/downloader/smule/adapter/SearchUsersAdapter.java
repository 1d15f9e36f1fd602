/*
 * Supplies a RecyclerView with user search results, each held as a String map, and mixes in
 * banner-ad rows. insertItem appends only new, non-blank IDs and adds an ad placeholder when the
 * length hits a multiple of ten. onBindViewHolder checks UsersDB for each account to decide
 * whether the add-user icon is shown. Tapping a row opens PerformList for that accountId. Tapping
 * the icon saves the user through UsersDB and reports the result in a Toast. The item list is the
 * caller's ArrayList reference, and the Context must be an Activity.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.PerformList;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.RippleView;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchUsersAdapter extends RecyclerView.Adapter<SearchUsersAdapter.ViewHolder> {
    private final ArrayList<HashMap<String, String>> useritem;
    private final Facebook facebook;
    private final Drawable default_icon;
    private final Context context;
    private final Resources res;
    private final UsersDB usersDB;
    private final Activity activity;

    /**
     * IDs already accepted by insertItem. Used only to drop duplicates, never cleared, and ad rows
     * are not added.
     */
    private final ArrayList<String> searchList;

    public SearchUsersAdapter(Context context, ArrayList<HashMap<String, String>> useritem, Facebook facebook, UsersDB usersDB, Resources res, Drawable default_icon) {
        this.context = context;
        this.useritem = useritem;
        this.usersDB = usersDB;
        this.res = res;
        this.facebook = facebook;
        this.default_icon = default_icon;

        searchList = new ArrayList<>();
        // Fails with ClassCastException unless the Context is an Activity. The Activity is needed
        // for overridePendingTransition.
        activity = (Activity) context;
    }

    @Override
    public SearchUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_users, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SearchUsersAdapter.ViewHolder holder, int position) {
        HashMap<String, String> map = useritem.get(position);

        String dataType = map.get("dataType");
        // A map without "dataType" fails this null-safe check and is bound as a user row.
        if (StringUtils.equals(dataType, "adcontent")) {
            holder.datacontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.datacontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String accountId = map.get("accountId");
            // Visibility is set in both branches on every bind. A recycled holder therefore never
            // keeps the add icon from an account it showed before; users already stored in UsersDB
            // get no icon.
            if (usersDB.isExists(accountId)) {
                holder.adduser.setVisibility(View.GONE);
            } else {
                holder.adduser.setVisibility(View.VISIBLE);
            }
            holder.info.setText("Account Id : " + accountId);

            final String picUrl = map.get("picUrl");
            final String handle = map.get("handle");

            // Glide loads the picture at 54x54 pixels, center-cropped, with default_icon as
            // placeholder and disk caching.
            if ((picUrl != null) && !picUrl.isEmpty()) {
                Glide.with(context)
                        .load(picUrl)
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
            holder.name.setText(handle);
            // The listener is replaced on each bind so it opens PerformList for the accountId now
            // shown, followed at once by the slide transition.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, PerformList.class);
                    intent.putExtra("accountId", accountId);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
            // holder is final so this listener can hide the icon after a save. The listener is
            // also reset on every bind, so it saves this row's accountId, picUrl and handle.
            holder.adduser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success the icon is hidden at once, without waiting for a rebind; a later
                    // bind hides it anyway through isExists.
                    if (usersDB.add(accountId, picUrl, handle)) {
                        holder.adduser.setVisibility(View.GONE);
                        Toast.makeText(context, res.getString(R.string.saveuser_success, handle), Toast.LENGTH_LONG).show();
                    } else {
                        String error = usersDB.getError();
                        // When UsersDB gives no error text, this fallback fills the error slot of
                        // the failure message.
                        if (error == null) error = "Unknow Error";
                        Toast.makeText(context, res.getString(R.string.saveuser_failed, handle, error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return useritem.size();
    }

    /**
     * Appends map and records searchID only when the ID is non-empty and not seen before;
     * otherwise the call does nothing.
     */
    public void insertItem(HashMap<String, String> map, String searchID) {
        if ((searchID != null) && !searchID.isEmpty() && !searchList.contains(searchID)) {
            int position = useritem.size();
            useritem.add(position, map);
            notifyItemInserted(position);
            searchList.add(searchID);

            // The length counts earlier ad rows too. Example: reaching 10 rows adds an ad at index
            // 10 (size 11), and the next ad comes when the size reaches 20, at index 20.
            if ((useritem.size() % 10) == 0) {
                HashMap<String, String> admap = new HashMap<>();
                admap.put("dataType", "adcontent");
                position = useritem.size();
                useritem.add(position, admap);
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Finds each child view once per inflated row, including the add-user icon and the data area
     * that ad rows hide.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;
        private final RelativeLayout datacontent;
        private final ImageView adduser;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
            datacontent = (RelativeLayout) itemView.findViewById(R.id.datacontent);
            adduser = (ImageView) itemView.findViewById(R.id.adduser);
        }
    }
}
