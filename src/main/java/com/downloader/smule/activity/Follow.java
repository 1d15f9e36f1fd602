/*
 * Shows the followers or followings of one Smule account in a list. onCreate sets up the toolbar,
 * an empty adapter and ads, then reads accountId, handle and followType from the launching intent
 * and builds the request URL. getDataServer fetches that URL in the background. Its finish
 * callback passes the JSON to parseDataSmule, which hands a non-empty "list" array to parseFollow
 * to fill the adapter one row at a time. Failures are shown through setError on the info panel;
 * network and parse failures also call reload, which offers to restart the screen with the same
 * extras.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.FollowAdapter;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartWeb;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Follow extends Menu {
	
	/**
	 * Launch extras are kept in fields so that reload can write them back onto the restart intent.
	 */
	private String accountId = null;
	private String handle = null;
	/**
	 * Built in onCreate from handle and followType, and read by getDataServer.
	 */
	private String followUrl = null;
	private String followType = null;
	/**
	 * Loading indicator: onWebStart shows it, and the finish callback, error paths, home and back
	 * all dismiss it.
	 */
	private ProgressInfo progressInfo;
	private Resources res;
	private TextView textinfo;
	private LinearLayout info;
	/**
	 * Shared with the adapter and released in onDestroy.
	 */
	private Facebook facebook;
	/**
	 * Starts with an empty list and is filled by parseFollow through insertItem.
	 */
	private FollowAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follow);
		
		res = getResources();
		GlobalUtils globalUtils = new GlobalUtils(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.follow_title));
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

        progressInfo = new ProgressInfo(this);
        UsersDB usersDB = new UsersDB(this);
        facebook = new Facebook(this);
		
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        
        //init empty arraylist and set adapter
        ArrayList<HashMap<String, String>> followitems = new ArrayList<HashMap<String, String>>();
        
        //default icon for list items
        ImageVector imageVector = new ImageVector();
        Drawable default_icon = imageVector.getDrawable(this,res,R.drawable.default_icon);
        
        
        // The adapter is attached before the online check, so even the offline and error screens
        // have an empty list wired up.
        adapter = new FollowAdapter(this,followitems,facebook,usersDB,res,default_icon);
        recyclerView.setAdapter(adapter);
		
		// When offline, the screen shows the no-internet panel and stops, so no ads, intent
		// parsing or request happen.
		if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
        	return;
		}
		
		//start google adds
        GoogleLibs googleLibs = MainActivity.googleLibs;
        if (googleLibs != null) {
	        googleLibs.admob(adView);
	        googleLibs.LoadAds();
	        googleLibs.analistycs();
	        googleLibs.displayInterstitial();
        }
        
		//get account id, handle and follow type from intent
		Intent intent = getIntent();
		if (intent != null) {
			accountId = intent.getStringExtra("accountId");
			handle = intent.getStringExtra("handle");
			followType = intent.getStringExtra("followType");
			// All three extras must be present and non-empty. Otherwise only the info panel shows
			// the error and no reload dialog is offered.
			if (accountId == null || accountId.isEmpty() || handle == null || handle.isEmpty() || followType == null || followType.isEmpty()) {
				setError(res.getString(R.string.general_error,"data not complete"));
				return;
			}
			if (toolbar != null) {
				// Only the exact string "follower" selects the followers path. Any other value,
				// for example "following" or "Follower", requests the following path. Both URLs
				// ask for offset 0 and size 0.
				if (StringUtils.equals(followType, "follower")) {
					toolbar.setTitle(res.getString(R.string.follow_title_follower,handle));
	    			followUrl = "https://www.smule.com/"+handle+"/followers/json?offset=0&size=0";
	    		} else {
					toolbar.setTitle(res.getString(R.string.follow_title_following,handle));
	    			followUrl = "https://www.smule.com/"+handle+"/following/json?offset=0&size=0";
	    		}
			}
		} else {
			setError(res.getString(R.string.general_error,"intent null or empty"));
			return;
		}
		
		//continue to get data from smule
		getDataServer();
	}
	
	private void getDataServer() {
        // SmartWeb reports back through WebResponse: onWebStart before the fetch and onWebFinish
        // with the body text.
        SmartWeb smartWeb = new SmartWeb(this,followUrl,new SmartWeb.WebResponse() {
			@Override
			public void onWebStart() {
				if (progressInfo != null) {
					progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
					progressInfo.showing();
				}
			}
			@Override
			public void onWebFinish(String smuleContent) {
				if (progressInfo != null) {
					progressInfo.diss();
				}
				// A null or empty body counts as a failed fetch. It gets both the error panel and
				// the reload dialog, the same as a body that is not valid JSON.
				if (smuleContent != null && !smuleContent.isEmpty()) {
					try {
						JSONObject smuleData = new JSONObject(smuleContent);
						//parse smule json and build arraylist and set it to adapter
						parseDataSmule(smuleData);
					} catch (JSONException e) {
						setError(res.getString(R.string.general_error,"getDataSmule parse data failed"));
						reload(res.getString(R.string.general_error,"getDataSmule parse data failed"));
					}
				} else {
					setError(res.getString(R.string.general_error,"getDataSmule smuleContent null"));
					reload(res.getString(R.string.general_error,"getDataSmule smuleContent null"));
				}
			}
		});
		smartWeb.execute();
		
	}
	
	/**
	 * A missing or JSON-null "list" key is treated as a malformed reply and offers reload. An
	 * empty array is a valid result and only shows the empty-follow message.
	 */
	private void parseDataSmule(JSONObject smuleData) {
		try {
			if (smuleData.has("list") && !smuleData.isNull("list")) {
				JSONArray jsonFollow = smuleData.getJSONArray("list");
				if (jsonFollow.length() == 0) {
					//have an empty follow or follower
					setError(res.getString(R.string.follow_empty));
				} else {
					parseFollow(jsonFollow);
				}
			} else {
				setError(res.getString(R.string.general_error,"parseDataSmule list not found"));
				reload(res.getString(R.string.general_error,"parseDataSmule list not found"));
	    	}
		} catch (JSONException e) {
			setError(res.getString(R.string.general_error,"parseDataSmule "+e.getMessage()));
			reload(res.getString(R.string.general_error,"parseDataSmule "+e.getMessage()));
		}
	}

	/**
	 * Each array entry must carry account_id, pic_url and handle. getString throws if one is
	 * missing, which stops the loop; rows already inserted stay in the list while the error panel
	 * and reload dialog appear. Every row is tagged with dataType "content".
	 */
	private void parseFollow(JSONArray follow) {
		try {
			for (int i=0; i<follow.length(); i++) {
				JSONObject userData = follow.getJSONObject(i);
				HashMap<String,String> usermap = new HashMap<String,String>();
				// These locals shadow the accountId and handle fields, so the fields still hold
				// the launching intent's values that reload writes back.
				String accountId = userData.getString("account_id");
				String picUrl = userData.getString("pic_url");
				String handle = userData.getString("handle");
				
				usermap.put("dataType", "content");
				usermap.put("accountId", accountId);
				usermap.put("picUrl", picUrl);
				usermap.put("handle", handle);
				
				adapter.insertItem(usermap,accountId);
			}
		} catch (JSONException e) {
			setError(res.getString(R.string.general_error,"parseFollow "+e.getMessage()));
			reload(res.getString(R.string.general_error,"parseFollow "+e.getMessage()));
		}
	}
	
	/**
	 * Dismisses any progress indicator, then shows msg in the info panel. The panel stays visible
	 * for the rest of the activity.
	 */
	private void setError(String msg) {
		if (progressInfo != null) {
			progressInfo.diss();
		}
		info.setVisibility(View.VISIBLE);
		textinfo.setText(msg);
	}
	
	/**
	 * Reload finishes this activity and starts a new one from the same intent with the saved
	 * extras put back, so onCreate runs again from the top. Close only dismisses the dialog and
	 * leaves the error panel in place.
	 */
	private void reload(String msg) {
		if (progressInfo != null) {
			progressInfo.diss();
		}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
    	builder.setMessage(msg);
		builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				Follow.this.finish();
				Intent intent = getIntent();
				intent.putExtra("accountId", accountId);
				intent.putExtra("handle", handle);
				intent.putExtra("followType", followType);
				startActivity(intent);
			}
		});
		builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// The dialog is skipped when the activity is already finishing, for example when the reply
		// arrives after back or up was pressed.
		if (!isFinishing()) {
		    alert.show();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
	        // The toolbar up arrow closes the screen like back, dismissing the progress indicator
	        // first.
	        case android.R.id.home:
		            if (progressInfo != null) {
		            	progressInfo.diss();
		            }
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
    	// Releases the Facebook helper that the adapter also uses before the activity is torn
    	// down.
    	if (facebook != null) {
    		facebook.destroy();
    	}
    	super.onDestroy();
    }
	
	@Override
	public void onBackPressed() {
		// Back dismisses the progress indicator and finishes, even while a request is still
		// running.
		if (progressInfo != null) {
            progressInfo.diss();
        }
		finish();
	}

}
