/*
 * Shows the saved favorites in a vertical RecyclerView, filled by a FavoriteAdapter with rows from
 * FavoriteDB. Offline, it only shows the no-connection panel and loads nothing. Online, it starts
 * ads and analytics through the shared MainActivity.googleLibs when that is set, then shows either
 * an empty-list notice or the adapter. The adapter also gets a default icon, the device time zone
 * and a date formatter. The toolbar's up button and the back key both just finish the activity.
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
import com.downloader.smule.adapter.FavoriteAdapter;
import com.downloader.smule.db.FavoriteDB;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Favorite extends Menu {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);

		// get
		Resources res = getResources();
		GlobalUtils globalUtils = new GlobalUtils(this);
		FavoriteDB favoriteDB = new FavoriteDB(this);
	    
		// set Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// setSupportActionBar still runs when the toolbar is missing; only the title is skipped.
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.favorite_title));
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// No action bar is available when the toolbar was missing, so the up arrow is set only
		// when one exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// Widgets
	    LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
	    LinearLayout info = (LinearLayout) findViewById(R.id.info);
	    TextView textinfo = (TextView) findViewById(R.id.textinfo);
		final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
	    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		// Turning off nested scrolling lets the list scroll together with its parent.
		recyclerView.setNestedScrollingEnabled(false);
		
		// Default Image
		ImageVector imageVector = new ImageVector();
		// Passed to the adapter, which can use it for favorites without an image of their own.
		Drawable default_icon = imageVector.getDrawable(this, res, R.drawable.default_icon);

		// Date
		DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
		// "HH" is Joda's 0-23 hour, so 14:05:00 on 3 March 2021 prints as 03-03-2021 14:05:00
		// in the device's zone at creation time.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
		
		// No Inet
		if (! globalUtils.isOnline()) {
			// Favorites are not listed offline, even though they come from the local database.
			noinet.setVisibility(View.VISIBLE);
		} else {
			// addLoad Admob AND Google Analistycs
			GoogleLibs googleLibs = MainActivity.googleLibs;
			// The shared instance is static and may not be set yet, in which case ads and
			// analytics are skipped and the list still loads.
			if (googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			// No Data On Favorite
			if (favoriteDB.count() == 0) {
				info.setVisibility(View.VISIBLE);
				textinfo.setText(res.getString(R.string.favorite_empty));
			} else {
				// load favorite data
				ArrayList<HashMap<String, String>> data = favoriteDB.list();
				// The list is read once here; changes to FavoriteDB appear only when the activity
				// is created again.
				FavoriteAdapter adapter = new FavoriteAdapter(this, data, res, default_icon, timeZone, formatter);
				recyclerView.setAdapter(adapter);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		// Up finishes this activity and goes back to whatever screen is below it, rather
	    		// than opening a parent screen.
	    		finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back has the same effect as the up button.
		finish();
	}
}
