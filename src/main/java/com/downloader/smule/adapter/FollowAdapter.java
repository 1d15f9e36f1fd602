/*
 * Feeds a RecyclerView with account rows built from string maps, with banner-ad rows mixed in.
 * insertItem appends a row only for an ID it has not seen before. After each append that brings
 * the list size to a multiple of ten, it also appends a map whose dataType is "adcontent".
 * onBindViewHolder checks that key and shows either the ad container, filled by the Facebook
 * helper, or the account row. Tapping an account row opens PerformList for that account, and its
 * add button saves the account through UsersDB.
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

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {
    /**
     * Holds the row views, looked up once per inflated layout, so binding a recycled row needs no
     * further findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private final RippleView     rippleview;
        private final ImageView      thumb;
        private final TextView	     name;	
        private final TextView	     info;		
        private final ImageView      adduser;
        private final LinearLayout   fbads;
        private final RelativeLayout	 datacontent;

		public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.info = (TextView) itemView.findViewById(R.id.info);
            this.fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
            this.datacontent = (RelativeLayout) itemView.findViewById(R.id.datacontent);
            this.adduser = (ImageView) itemView.findViewById(R.id.adduser);
    	}
    }

	    
    private final Activity activity;
    private final Context context;
    private final Drawable default_icon;
    /**
     * Backing list shared with the caller by reference; insertItem appends to it, and binding
     * reads each map by the keys "dataType", "accountId", "picUrl" and "handle".
     */
    private final ArrayList<HashMap<String, String>> followitems;  
    /**
     * IDs already passed to insertItem, used to skip duplicates; IDs of maps that were already in
     * the list given to the constructor are not recorded here.
     */
    private ArrayList<String>		 		userList;
	private final Resources 				res;
	private final UsersDB				    usersDB;
	private final Facebook					facebook;
	
    public FollowAdapter	(	Context context, 
    						ArrayList<HashMap<String, String>> followitems,
    						Facebook facebook,
    						UsersDB usersDB, 
    						Resources res, 
    						Drawable default_icon){
    
    	this.context 		= context;
    	this.followitems 	= followitems;
    	this.facebook  		= facebook;
    	this.default_icon 	= default_icon;
    	this.usersDB 		= usersDB;
    	this.res 			= res;
    	// The cast requires context to be an Activity, otherwise the constructor throws
    	// ClassCastException; the activity is used for overridePendingTransition after each
    	// launch.
    	this.activity       = (Activity) context;
    	this.userList       = new ArrayList<String>();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.adapter_follow, parent, false);
        
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HashMap<String, String> map = followitems.get(position);  
        
        String dataType = map.get("dataType");
        // A recycled holder can move between ad rows and account rows, so both branches set the
        // visibility of both containers; otherwise one kind of content could stay visible over the
        // other.
        if (StringUtils.equals(dataType, "adcontent")) { 
            holder.datacontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.datacontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String accountId = map.get("accountId");
            final String picUrl    = map.get("picUrl");
            final String handle    = map.get("handle");

            // Re-evaluated on every bind, so the add button stays hidden for accounts already
            // stored even after the holder is recycled.
            if (usersDB.isExists(accountId))
                holder.adduser.setVisibility(View.GONE);
            else
                holder.adduser.setVisibility(View.VISIBLE);

            holder.info.setText("Account Id : " + accountId);

            // A null or empty URL sets the default icon directly, which also replaces an image
            // left by a recycled row; otherwise Glide shows the placeholder, crops to 54x54 and
            // caches the image on disk.
            if (picUrl != null && !picUrl.isEmpty())
                Glide.with(context).load(picUrl)
                        .centerCrop()
                        .override(54, 54)
                        .placeholder(default_icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            else
                holder.thumb.setImageDrawable(default_icon);

            holder.name.setText(handle);

            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, PerformList.class);
                    intent.putExtra("accountId", accountId);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

            holder.adduser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success the button is hidden at once, without waiting for a rebind; on
                    // failure the toast uses a fixed fallback text when UsersDB reports no error
                    // message.
                    if (usersDB.add(accountId, picUrl, handle)) {
                        holder.adduser.setVisibility(View.GONE);
                        Toast.makeText(context,
                                res.getString(R.string.saveuser_success, handle),
                                Toast.LENGTH_LONG).show();
                    } else {
                        String errorMsg = usersDB.getError();

                        if (errorMsg == null)
                            errorMsg = "Unknow Error";

                        Toast.makeText(context,
                                res.getString(R.string.saveuser_failed,
                                		handle, errorMsg),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return followitems.size();
    }
    
    /**
     * Appends one row and may append an ad after it; a null or empty userID is ignored, as is any
     * ID seen before. Example: with 9 maps in the list, inserting a tenth makes the size 10, so an
     * ad map goes to index 10 and the size becomes 11. The next ad follows when the size reaches
     * 20, after nine more accounts.
     */
    public void insertItem(HashMap<String, String> map, String userID) {

        if (userID == null || userID.isEmpty()) return;

        if (!userList.contains(userID)) {
        
            // Adding at the current size and notifying that single index lets RecyclerView animate
            // one insertion instead of redrawing the whole list.
            int position = followitems.size();	
        
            followitems.add(position, map);
            notifyItemInserted(position);

            userList.add(userID);

            if (followitems.size() % 10 == 0) {
                HashMap<String, String> admap = new HashMap<String, String>();
                admap.put("dataType", "adcontent");
                position = followitems.size();
                followitems.add(position, admap);
                notifyItemInserted(position);
            }
        }       
    }
}
