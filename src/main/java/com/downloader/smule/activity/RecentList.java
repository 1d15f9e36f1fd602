/*
 * Shows a list of recent performances fetched from the app's own server. onCreate sets up the
 * toolbar and a vertical RecyclerView backed by RecentListAdapter over an initially empty list.
 * Only when GlobalUtils reports the device online does it set up GoogleLibs ads and call
 * getDataServer; offline, it shows the no-connection panel and requests nothing. getDataServer
 * sends a JSON body through SmartConnection, and the finish callback hands the "data" array to
 * parseList, which adds one row per entry to the adapter. Failures go to setError, which fills the
 * inline info panel, and to reload, which offers a dialog that restarts the activity.
 */
package com.downloader.smule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.RecentListAdapter;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentList extends Menu {
	/**
	 * Taken from the runtime class's simple name and used to prefix each error text, together with
	 * a marker (#1, #2, #3, parseList) that shows which step produced it.
	 */
	private String TAG = getClass().getSimpleName();
	/**
	 * Set at the start of onCreate and read by every later callback, so it must be assigned before
	 * getDataServer runs.
	 */
	private Resources res;
	/**
	 * Shared by the request callbacks and every exit path, each of which calls diss so the
	 * indicator is not left showing.
	 */
	private ProgressInfo progressInfo;
	private LinearLayout info;
	private TextView textinfo;
	private RecentListAdapter adapter;
	private Facebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_list);
		
		res = getResources();
		
		GlobalUtils globalUtils = new GlobalUtils(this);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			toolbar.setTitle(res.getString(R.string.recentlist_title));
		}
		
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		progressInfo = new ProgressInfo(this);
		
		LinearLayout noinet = findViewById(R.id.noinet);
		info = findViewById(R.id.info);
		textinfo = findViewById(R.id.textinfo);
		LinearLayout adView = findViewById(R.id.adView);
		
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
		recyclerView.setLayoutManager(linear);
		// The RecyclerView does not dispatch nested scroll events to its parent.
		recyclerView.setNestedScrollingEnabled(false);
		
		// Starts empty; rows are added later through adapter.insertItem, not by adding to this
		// list here.
		ArrayList<HashMap<String,String>> performitem = new ArrayList<>();
		
		facebook = new Facebook(this);
		
		Drawable default_icon = new ImageVector().getDrawable(this,res,R.drawable.default_icon);
		adapter = new RecentListAdapter(this,performitem,res,facebook,default_icon);
		recyclerView.setAdapter(adapter);
		
		// Offline: only the noinet panel is shown, so there are no ads, no request, and the list
		// stays empty.
		if(!globalUtils.isOnline()) {
			noinet.setVisibility(LinearLayout.VISIBLE);
		}else{
			// Read from a static field of MainActivity; when it is null the ad calls are skipped
			// but the data request still runs.
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if(googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			getDataServer();
		}
	}
	
	/**
	 * Builds the request body, starts SmartConnection with it, and routes the reply to parseList
	 * or to the error paths.
	 */
	private void getDataServer() {
		try {
			JSONObject json = new JSONObject();
			// The body is the JSON object with action "recentlist", passed on as its string form.
			json.put("action","recentlist");
			
			SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
				@Override
				public void onConnectionStart() {
					if(progressInfo != null) {
						progressInfo.setMsg(res.getString(R.string.getdatafromserver));
						progressInfo.showing();
					}
				}
				
				@Override
				public void onConnectionFinish(JSONObject smartContent) {
					if(progressInfo != null) {
						progressInfo.diss();
					}
					
					// A null reply only hides the progress indicator; no row, panel or dialog
					// follows.
					if(smartContent != null) {
						try {
							// The reply must contain a boolean "error". If it is missing or not a
							// boolean, JSONException is thrown and the #2 path runs.
							boolean error = smartContent.getBoolean("error");
							if(!error) {
								JSONArray jsonData = smartContent.getJSONArray("data");
								parseList(jsonData);
							}else{
								String msg = smartContent.getString("msg");
								if(msg == null) {
									msg = TAG + " #1 Unknow error";
								}
								
								// The panel text is set as well as the dialog, so the message
								// stays on screen if the user picks Close.
								setError(res.getString(R.string.general_error, msg));
								reload(res.getString(R.string.general_error, msg));
							}
							
						}catch (JSONException e) {
							setError(res.getString(R.string.general_error, TAG + " #2 " + e.getMessage()));
							reload(res.getString(R.string.general_error, TAG + " #2 " + e.getMessage()));
						}
					}
				}
			});

			smartConnection.execute();
		}catch(JSONException e) {
			// Only json.put can throw here, before any request is made.
			setError(res.getString(R.string.general_error,TAG+" #3 "+e.getMessage()));
			reload(res.getString(R.string.general_error,TAG+" #3 "+e.getMessage()));
		}
	}
	
	/**
	 * An empty array shows the recentlist_empty text without a reload dialog. Each element needs
	 * the string keys performanceKey, title, artist, handle, coverArt, childCount and joindata. A
	 * missing key stops the loop with JSONException, and rows inserted for earlier indexes stay in
	 * the list.
	 */
	private void parseList(JSONArray jsonData) {
		try {
			if(jsonData.length() == 0) {
				setError(res.getString(R.string.recentlist_empty));
			}else{
				for(int i=0;i<jsonData.length();i++) {
					HashMap<String,String> map = new HashMap<>();
					JSONObject dataRecent = jsonData.getJSONObject(i);

					String performanceKey = dataRecent.getString("performanceKey");
					String title = dataRecent.getString("title");
					String artist = dataRecent.getString("artist");
					String handle = dataRecent.getString("handle");
					String coverArt = dataRecent.getString("coverArt");
					String childCount = dataRecent.getString("childCount");
					String joindata = dataRecent.getString("joindata");
					
					map.put("dataType","content");
					map.put("performanceKey",performanceKey);
					map.put("title",title);
					map.put("artist",artist);
					map.put("handle",handle);
					map.put("coverArt",coverArt);
					map.put("childCount",childCount);
					map.put("joindata",joindata);
					
					// Each row is tagged with dataType "content" and passed to the adapter
					// together with its performanceKey.
					adapter.insertItem(map,performanceKey);
				}
			}
		}catch(JSONException e) {
			setError(res.getString(R.string.general_error,TAG+" parseList "+e.getMessage()));
			reload(res.getString(R.string.general_error,TAG+" parseList "+e.getMessage()));
		}
	}
	
	private void setError(String msg) {
		if(progressInfo != null) {
			progressInfo.diss();
		}
		
		// Makes the info panel visible and puts the message in it; the list is not cleared.
		info.setVisibility(LinearLayout.VISIBLE);
		textinfo.setText(msg);
	}
	
	/**
	 * Reload finishes this activity and starts it again with the same intent, so onCreate and the
	 * request run from scratch. Close only dismisses the dialog. The dialog is not shown once the
	 * activity is finishing.
	 */
	private void reload(String msg) {
		if(progressInfo != null) {
			progressInfo.diss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(msg);
		builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				finish();
				startActivity(getIntent());
			}
		});
		builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		if(!isFinishing()) {
			alert.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The toolbar up button hides the progress indicator, then closes the screen.
			case android.R.id.home:
				if(progressInfo != null) {
					progressInfo.diss();
				}
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onDestroy() {
		// Released before super.onDestroy.
		if(facebook != null) {
			facebook.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Closes the screen directly rather than calling super.onBackPressed, after hiding the
		// progress indicator.
		if(progressInfo != null) {
			progressInfo.diss();
		}
		
		finish();
	}
}
