/*
 * Lists the joins of a performance in a RecyclerView, each row built from a string map, with
 * banner-ad rows mixed in. insertItem appends rows deduplicated by join ID and adds an "adcontent"
 * map whenever the list size reaches a multiple of ten. onBindViewHolder shows either the ad
 * container or the join row. For a join row it parses the recentTracks JSON array to build the
 * performer text and, when there is a single joiner, a second thumbnail. Taps open PerformList for
 * the owner or the joiner, and ViewPerform for the performance itself.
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
import com.downloader.smule.activity.PerformList;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.RippleView;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinListAdapter extends RecyclerView.Adapter<JoinListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private final RippleView     rippleview;
        private final ImageView      thumb;
        private final ImageView    	 thumbJoiner;
        private final TextView	     name;	
        private final TextView	     info;		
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
            this.thumbJoiner = (ImageView) itemView.findViewById(R.id.thumbJoiner);
    	}
    }
    /*
     * Fields
     * 
     */
    
    private final Activity activity;
    private final Context context;
    private final Resources res;
    private final Drawable default_icon;
    /**
     * Backing list shared with the caller; insertItem appends both join maps and ad maps to it.
     */
    private final ArrayList<HashMap<String, String>> joinlistitems;    
    private final Facebook facebook;
    /**
     * Join IDs already passed to insertItem; only these are checked for duplicates.
     */
    private ArrayList<String> joinList;
    
    public JoinListAdapter	(
    								Context context, 
    								ArrayList<HashMap<String, String>> joinlistitems,
    								Facebook facebook,
    								Resources res,
    								Drawable default_icon
    							){
    
    	this.context 		= context;
    	this.joinlistitems 	= joinlistitems;
    	this.facebook  		= facebook;
    	this.res 			= res;
    	this.default_icon 	= default_icon;
    	// The cast requires context to be an Activity, or construction throws ClassCastException;
    	// the activity is used for the slide transition after each launch.
    	this.activity       = (Activity) context;
    	this.joinList       = new ArrayList<String>();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.adapter_joinlist, parent, false);
        
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HashMap<String, String> map = joinlistitems.get(position);  
        
        final String dataType = map.get("dataType");
        // Hidden before the branch, so that ad rows and rows without exactly one joiner never keep
        // a joiner thumbnail from a recycled row; only the single-joiner case below turns it back
        // on.
        holder.thumbJoiner.setVisibility(View.GONE);
        // Both branches set both containers, because a recycled holder may switch between an ad
        // and a join row.
        if (StringUtils.equals(dataType, "adcontent")) { 
            holder.datacontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
                
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.datacontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);
    	
            final String performanceKey = map.get("performanceKey");
            final String owneraccountId = map.get("owneraccountId");
            String ownerpicUrl 	 = map.get("ownerpicUrl");
            String ownerhandle   = map.get("ownerhandle");
            String recentTracks  = map.get("recentTracks");
            String createdAt  	= map.get("createdAt");
            String video  		= map.get("isVideo");
            
            boolean isVideo = false;
            // Only the exact string "true" marks a video here; null or any other value shows
            // "Audio".
            if (StringUtils.equals(video, "true")) {
            	isVideo = true;
            }
                       
            if (ownerpicUrl != null && !ownerpicUrl.isEmpty())
            	Glide.with(context).load(ownerpicUrl)
	            	.centerCrop()
	            	.override(54, 54)
	            	.placeholder(default_icon)
	            	.diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);
            else
            	holder.thumb.setImageDrawable(default_icon);
            
            // Tapping the owner's thumbnail opens that owner's performance list; this is separate
            // from the row tap, which opens the performance.
            holder.thumb.setOnClickListener(new View.OnClickListener() {
            	@Override
    			public void onClick(View v) {
        			Intent intent = new Intent(context, PerformList.class);
        			intent.putExtra("accountId", owneraccountId);
        			context.startActivity(intent);
                	activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    			}
    		});
            
            // Starting text that the JSON branch completes; with zero tracks, or when parsing
            // fails, it stays as the owner handle followed by " + ".
            String perfomer = ownerhandle + " + ";
            
            try {
                // The outcome depends on the array length: one entry adds that joiner's handle and
                // thumbnail, more than one adds a count (three entries give the owner handle plus
                // " + 3 users"), and zero adds nothing.
                final JSONArray jsonArray = new JSONArray(recentTracks);
                
                if (jsonArray.length() == 1) {
                	JSONObject accountIcon = jsonArray.getJSONObject(0);

                	// getString throws JSONException when any of the three keys is missing. That
                	// jumps to the catch before the handle is appended, so the name falls back to
                	// the owner alone and the joiner thumbnail stays hidden.
                	final String joinaccountId = accountIcon.getString("account_id");
                	String joinpicUrl   = accountIcon.getString("pic_url");
                        
                	String joinhandle     	= accountIcon.getString("handle");
                                
                	perfomer += joinhandle;
                        
                	// The joiner thumbnail and its click target appear only when a picture URL is
                	// present; without one the row shows just the handle.
                	if (joinpicUrl != null && !joinpicUrl.isEmpty())
                	{
                		holder.thumbJoiner.setVisibility(View.VISIBLE);
                		Glide.with(context).load(joinpicUrl)
                			.centerCrop()
                			.override(54, 54)
                			.placeholder(default_icon)
                			.diskCacheStrategy(DiskCacheStrategy.ALL)
        	                .into(holder.thumbJoiner);

                		// Opens the joiner's own performance list, using the account ID captured
                		// in this bind.
                		holder.thumbJoiner.setOnClickListener(new View.OnClickListener() {
                			@Override
                			public void onClick(View v) {
                				Intent intent = new Intent(context, PerformList.class);
                				intent.putExtra("accountId", joinaccountId);
                				context.startActivity(intent);
                				activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                			}
                		});
                	}
                	
                } else if (jsonArray.length() > 1) {
                	perfomer += jsonArray.length() + " users";
                }
            } catch (JSONException e) {
                // malformed recent tracks: show the owner only
            }
                 
            // Set after the try block, so the text is applied whether parsing succeeded, produced
            // a count, or failed.
            holder.name.setText(perfomer);
            holder.info.setText(res.getString(R.string.joinlist_content_info, 
                                                  createdAt,
                                                  (isVideo == true) ? "Video Audio" : "Audio"));
            // The row tap opens the performance itself, keyed by the performanceKey captured in
            // this bind.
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
        return joinlistitems.size();
    }
    
    /**
     * Appends one join row and may append an ad after it; a null or empty joinID is ignored, as is
     * a repeated one. Example: when the list reaches 10 items the next index gets an ad (size 11),
     * and the next ad comes at size 20, after nine more joins.
     */
    public void insertItem(HashMap<String, String> map, String joinID) {

    	if (joinID == null || joinID.isEmpty()) {
            return;
        }
        
        if (!joinList.contains(joinID)) {
        
        	// Inserting at the end and notifying that one index keeps the change limited to a
        	// single animated insertion.
        	int position = joinlistitems.size();	
        
        	joinlistitems.add(position, map);
        	notifyItemInserted(position);

        	joinList.add(joinID);
        
        
        	if ( joinlistitems.size() % 10 == 0) {
        		HashMap<String, String> admap = new HashMap<String, String>();
    			admap.put("dataType","adcontent");
    			position = joinlistitems.size();
    			joinlistitems.add(position, admap);
    			notifyItemInserted(position);
        	}
       }       
    }
}
