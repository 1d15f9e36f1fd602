/*
 * Binds each account map to a row with its handle, id and thumbnail, loading the picture through
 * Glide or falling back to a default icon. The same list object backs both getItemCount and
 * deletion, so removing from it and then notifying keeps the RecyclerView in step with UsersDB. A
 * row's ripple opens PerformList for that account.
 */
package com.downloader.smule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.PerformList;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.utils.RippleView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the accounts stored in UsersDB ("accountId", "picUrl", "handle"). A tap opens the
 * account's performances; the delete button removes the account from UsersDB and the list.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    /**
     * Looks up the row's child views once per inflated row, so rebinding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final RippleView rippleview;
        private final ImageView  thumb;
        private final TextView   name;
        private final TextView   info;
        private final Button     deleteuser;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.info = (TextView) itemView.findViewById(R.id.info);
            this.deleteuser = (Button) itemView.findViewById(R.id.deleteuser);
        }
    }

    private final Activity activity;
    private final Context context;
    private final Drawable default_icon;
    private final ArrayList<HashMap<String, String>> users;
    private final UsersDB usersDB;

    public UserListAdapter(Context context, ArrayList<HashMap<String, String>> users, UsersDB usersDB, Drawable default_icon) {
        this.context      = context;
        this.users        = users;
        this.usersDB      = usersDB;
        this.default_icon = default_icon;
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // needed for the slide transition.
        this.activity     = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_user_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> map = users.get(position);
        // Captured as final so that both click listeners use the id of the row bound here.
        final String accountId = map.get("accountId");
        String picUrl = map.get("picUrl");

        holder.info.setText("Account Id : " + accountId);
        holder.name.setText(map.get("handle"));

        // A null or empty picUrl shows the default icon directly; otherwise Glide shows the icon
        // as a placeholder, then a 54 by 54 pixel centre crop cached on disk.
        if (picUrl != null && !picUrl.isEmpty())
            Glide.with(context).load(picUrl)
                    .centerCrop()
                    .override(54, 54)
                    .placeholder(default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);
        else
            holder.thumb.setImageDrawable(default_icon);

        // Fires after the ripple animation finishes, not on the first touch, then opens the
        // account's performances with a slide-in transition.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intent = new Intent(context, PerformList.class);
                intent.putExtra("accountId", accountId);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

        holder.deleteuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's current position, since earlier deletions shift the rows.
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the holder is not bound to a current row, as while its removal
                // is still pending; returning here avoids removing a stale index.
                if (pos == RecyclerView.NO_POSITION) return;
                // The database row goes first, then the list entry, and notifyItemRemoved comes
                // last so that the adapter's count already matches when the RecyclerView queries
                // it again.
                usersDB.delete(accountId);
                users.remove(pos);
                notifyItemRemoved(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
