/*
 * Shows the entries stored in HistoryDB as a vertical list. onCreate sets up the toolbar and list
 * view. Only when the device is online does it start ads and then either show the empty-history
 * message or build a HistoryListAdapter from historyDB.list(). When offline, only the no-internet
 * panel appears and the stored entries are not shown.
 */
package com.downloader.smule.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.HistoryListAdapter;
import com.downloader.smule.db.HistoryDB;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryList extends Menu {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list);
		
		Resources res = getResources();
		GlobalUtils globalUtils = new GlobalUtils(this);
		HistoryDB historyDB = new HistoryDB(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.historylist_title));
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout info = (LinearLayout) findViewById(R.id.info);
        TextView textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        
        //default icon for list items
        ImageVector imageVector = new ImageVector();
        // The placeholder icon is passed to the adapter for its rows.
        Drawable default_icon = imageVector.getDrawable(this,res,R.drawable.default_icon);
        
        // This online check gates the whole list, not just the ads. When offline, no adapter is
        // set and the list stays empty even though the entries come from the local database.
        if (!globalUtils.isOnline()) {
        	noinet.setVisibility(View.VISIBLE);
        } else {
	
			//start google adds
	        GoogleLibs googleLibs = MainActivity.googleLibs;
	        if (googleLibs != null) {
		        googleLibs.admob(adView);
		        googleLibs.LoadAds();
		        googleLibs.analistycs();
		        googleLibs.displayInterstitial();
	        }
	        //get list and show it
			if (historyDB.count() == 0) {
				info.setVisibility(View.VISIBLE);
				textinfo.setText(res.getString(R.string.historylist_empty));
			} else {
				//we have items to show
				ArrayList<HashMap<String, String>> historyItems = historyDB.list();
				// The list is read once here, so entries added later appear only when the screen
				// is opened again.
				HistoryListAdapter adapter = new HistoryListAdapter(this,historyItems,res,default_icon);
				recyclerView.setAdapter(adapter);
			}
        }

	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
	        // The toolbar up arrow finishes the screen, the same as back.
	        case android.R.id.home:
				finish();
				ret = true;
			break;
	        default:
	        	ret = super.onOptionsItemSelected(item);
	        	break;
		}
        return ret;
    }
    
    @Override
    public void onDestroy() {
    	// No resources are held in fields here, so only the superclass teardown runs.
    	super.onDestroy();
    }
	
	@Override
	public void onBackPressed() {
		// Back finishes this screen directly.
		finish();
	}

}
