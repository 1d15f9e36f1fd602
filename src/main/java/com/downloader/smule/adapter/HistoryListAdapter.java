/*
 * Shows stored performance history in a RecyclerView, one row per string map in the list given to
 * the constructor. Each bind reads the title, cover URL, creation time and video flag to fill the
 * row. Tapping a row opens ViewPerform with that entry's performanceKey. The list is held by
 * reference, so changes the caller makes appear only after a RecyclerView notification.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.utils.RippleView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private final RippleView     rippleview;
        private final ImageView      thumb;
        private final TextView	     name;	
        private final TextView	     info;		

		public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.info = (TextView) itemView.findViewById(R.id.info);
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
     * Shared with the caller; getItemCount and binding read it directly, with no copy kept here.
     */
    private final ArrayList<HashMap<String, String>> data;    
    
    public HistoryListAdapter	(
    								Context context, 
    								ArrayList<HashMap<String, String>> data,
    								Resources res,
    								Drawable default_icon
    							){  	
    	this.context 		= context;
    	this.data 			= data;
    	this.res 			= res;
    	this.default_icon 	= default_icon;
    	// The cast requires context to be an Activity, or construction throws ClassCastException;
    	// the activity supplies the slide transition after each launch.
    	this.activity       = (Activity) context;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.adapter_history_list, parent, false);
        
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HashMap<String, String> map = data.get(position);
    
        final String performanceKey = map.get("performanceKey");

        final String dataTitle   	 = map.get("dataTitle");
        final String dataCoverUrl   = map.get("dataCoverUrl");	
        final String dataCreatedAt  = map.get("dataCreatedAt");	
        final String dataVideo      = map.get("dataVideo");	

        
        boolean isVideo = false;
        // Only the exact string "1" marks a video; null, "0" or any other value shows "Audio".
        // StringUtils.equals accepts null without throwing.
        if (StringUtils.equals(dataVideo, "1")) {
        	isVideo = true;
        }
        
        holder.name.setText(dataTitle);
        // The history info string is filled with the creation time and a media label, for example
        // "Video Audio" when the flag is "1".
        holder.info.setText(res.getString(R.string.historylist_info, 
        										dataCreatedAt,
        										(isVideo == true) ? "Video Audio" : "Audio"));
        
        // A null or empty cover URL sets the default icon directly, which also replaces a
        // thumbnail left by a recycled row; otherwise Glide loads a 54x54 centre crop.
        if (dataCoverUrl != null && !dataCoverUrl.isEmpty())
        	Glide.with(context).load(dataCoverUrl)
        		.centerCrop()
        		.override(54, 54)
        		.placeholder(default_icon)
        		.diskCacheStrategy(DiskCacheStrategy.ALL)
			    .into(holder.thumb);
        else
        	holder.thumb.setImageDrawable(default_icon);
        
        // The listener captures this row's performanceKey and is set again on every bind, so a
        // recycled row never opens its previous entry.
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

    @Override
    public int getItemCount() {
        return data.size();
    }
}
