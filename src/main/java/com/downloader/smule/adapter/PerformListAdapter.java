/*
 * Lists an account's performances in a RecyclerView, with banner-ad rows mixed into the string-map
 * list. insertItem appends each performance key only once and appends an "adcontent" map when the
 * list size reaches a multiple of ten. onBindViewHolder shows either the ad container, filled by
 * the Facebook helper, or a performance row with title, date, media type and cover. The row tap
 * opens ViewPerform. A join button, shown only when the map's childCount is set and not "0", opens
 * JoinList with the performance key, its raw JSON and its title.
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

public class PerformListAdapter extends RecyclerView.Adapter<PerformListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private final RippleView     rippleview;
        private final ImageView      thumb;
        private final ImageView      join;
        private final TextView	     name;	
        private final TextView	     info;	
        private final LinearLayout	 fbads;
        private final RelativeLayout	datacontent;

		public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.info = (TextView) itemView.findViewById(R.id.info);
            this.fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
            this.datacontent = (RelativeLayout) itemView.findViewById(R.id.datacontent);
            this.join = (ImageView) itemView.findViewById(R.id.join);
    	}
    }
    
   
    private Activity activity;
    private Context context;
    private Resources res;
    private final Facebook facebook;
    private final Drawable default_icon;
    /**
     * Backing list shared with the caller; binding reads each map by key, and insertItem appends
     * both performance and ad maps.
     */
    private ArrayList<HashMap<String, String>> performlistitems;  
    /**
     * Performance keys already passed to insertItem, used only to skip repeats.
     */
    private ArrayList<String> performanceKeyList;
	public PerformListAdapter	(Context context, 
								 ArrayList<HashMap<String, String>> performlistitems,
								 Resources res,
								 Facebook facebook,
								 Drawable default_icon){
    
    	this.context 	   = context;
    	this.performlistitems = performlistitems;
    	this.res              = res;
    	this.facebook         = facebook;
    	this.default_icon     = default_icon;
    	// The cast requires context to be an Activity, or construction throws ClassCastException;
    	// the activity supplies the slide transition after each launch.
    	this.activity 		  = (Activity) context;
    	this.performanceKeyList = new ArrayList<String>();
    	
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.adapter_performlist, parent, false);
        
        return new ViewHolder(v);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    	
    	// Reset on every bind, before the ad check, so ad rows and rows without joins never show a
    	// button left visible by a recycled row.
    	holder.join.setVisibility(View.GONE);
        HashMap<String, String> map = performlistitems.get(position);  
      
        String dataType = map.get("dataType");
        // Both branches set both containers, since a recycled holder can switch between an ad and
        // a performance row.
        if (StringUtils.equals(dataType, "adcontent")) { 
        	holder.datacontent.setVisibility(View.GONE);
        	holder.fbads.setVisibility(View.VISIBLE);
        	
        	facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
        	holder.datacontent.setVisibility(View.VISIBLE);
        	holder.fbads.setVisibility(View.GONE);
        	
        	final String performanceKey = map.get("performanceKey");
        	final String title 			= map.get("title");
        	final String coverUrl 		= map.get("coverUrl");
        	final String createdAt 		= map.get("createdAt");
        	final String childCount 	= map.get("childCount");
        	final String video 			= map.get("isVideo");
        	final String jsondata		= map.get("jsondata");
        	
        	boolean isVideo = false;
        	// Only the exact string "true" marks a video; null or any other value shows "Audio".
        	if (StringUtils.equals(video, "true")) {
        		isVideo = true;
        	}
        	
        	holder.name.setText(title);
        	holder.info.setText(res.getString(R.string.performlist_info, 
        													createdAt,
        													(isVideo == true) ? "Video Audio" : "Audio"));
        
        	// A null or empty cover URL sets the default icon directly, which replaces any image
        	// from a recycled row; otherwise Glide loads a 54x54 centre crop with a placeholder.
        	if (coverUrl != null && !coverUrl.isEmpty())
        		Glide.with(context).load(coverUrl)
        		.centerCrop()
				.override(54, 54)
				.placeholder(default_icon)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(holder.thumb);
        	else
        		holder.thumb.setImageDrawable(default_icon);
        
        	// Null, empty and exactly "0" keep the button hidden; any other string, such as "2",
        	// shows it. The value is not parsed as a number, so "00" also shows it.
        	if (childCount != null && !childCount.isEmpty() && !StringUtils.equals(childCount, "0"))
        		holder.join.setVisibility(View.VISIBLE);

        	// The listener is attached even while the button is hidden; it can only fire once the
        	// check above has made the button visible.
        	holder.join.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent intent = new Intent(context, JoinList.class);
        			intent.putExtra("performanceKey", performanceKey);
        			// The raw jsondata string from this row's map is passed on unparsed, together
        			// with the key and title, for JoinList to use.
        			intent.putExtra("jsondata", jsondata);
        			intent.putExtra("title", title);
        			context.startActivity(intent);
        			activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        		}
    		});
        
        	// The row tap opens the performance with the key captured in this bind; it is reset on
        	// every bind, so recycled rows open their current entry.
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
        return performlistitems.size();
    }
    
    /**
     * Appends one performance and may append an ad after it; a null or empty performID is ignored,
     * as is a repeated one. Example: with 19 items, inserting one makes the size 20, so an ad map
     * is added at index 20 and the size becomes 21.
     */
    public void insertItem(HashMap<String, String> map, String performID) {

    	if (performID == null || performID.isEmpty()) {
            return;
        }
      
        if (!performanceKeyList.contains(performID)) {
        
        	int position = performlistitems.size();	
	        performlistitems.add(position, map);
        	notifyItemInserted(position);

        	performanceKeyList.add(performID);
        
        	if ( performlistitems.size() % 10 == 0) {
        		HashMap<String, String> admap = new HashMap<String, String>();
                	admap.put("dataType","adcontent");
                	position = performlistitems.size();
                	performlistitems.add(position, admap);
                	notifyItemInserted(position);
        	}
        }       
    }
}
