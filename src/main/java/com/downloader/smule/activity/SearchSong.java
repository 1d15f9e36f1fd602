/*
 * Searches Smule recordings for the term passed in the launching intent's "query" extra and pages
 * through the results as the user scrolls. onCreate does the same toolbar, list and ad setup as
 * the recent list. When online with a non-empty query, it fetches the first page and installs a
 * scroll listener that asks for the next page once the bottom of the NestedScrollView is reached.
 * getDataServer builds the search URL from the encoded query and the current offset and fetches it
 * through SmartWeb. parseDataSmule reads "list" and "next_offset" to update paging state, and
 * parseQuery turns each entry into a row for SearchSongAdapter. Error messages reach the user only
 * while offset is 0.
 */
package com.downloader.smule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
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
import com.downloader.smule.adapter.SearchSongAdapter;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartWeb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSong extends Menu {
	private Resources res;
	private ProgressInfo progressInfo;
	/**
	 * Read once in onCreate and reused by every page request and by reload.
	 */
	private String query;
	private SearchSongAdapter adapter;
	private Facebook facebook;
	private LinearLayout info;
	private TextView textinfo;
	/**
	 * Becomes true only after a reply with a positive next_offset. Until then, reaching the bottom
	 * fetches nothing, even before the first reply arrives.
	 */
	private boolean loadmore = false;
	/**
	 * 0 means the first page and is replaced by each positive next_offset. It also decides whether
	 * failures are shown, since every error path tests offset == 0.
	 */
	private int offset = 0;
	/**
	 * Set just before a request and cleared when its reply arrives, so repeated bottom-reached
	 * events during one request do not start duplicates.
	 */
	private boolean onLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_song);
		
		res = getResources();
		
		GlobalUtils globalUtils = new GlobalUtils(this);
		
		facebook = new Facebook(this);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			toolbar.setTitle(res.getString(R.string.searchsong_title));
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
		
		NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);
		
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
		recyclerView.setLayoutManager(linear);
		recyclerView.setNestedScrollingEnabled(false);
		
		ArrayList<HashMap<String,String>> songitem = new ArrayList<>();
		
		Drawable default_icon = new ImageVector().getDrawable(this,res,R.drawable.default_icon);
		adapter = new SearchSongAdapter(this,songitem,facebook,res,default_icon);
		recyclerView.setAdapter(adapter);
		
		if(!globalUtils.isOnline()) {
			noinet.setVisibility(LinearLayout.VISIBLE);
		}else{
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if(googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			Intent intent = getIntent();
			if(intent != null) {
				query = intent.getStringExtra("query");
				// A missing or empty query only fills the info panel: no request is made and no
				// scroll listener is installed.
				if(query != null && !query.isEmpty()) {
					if(toolbar != null) {
						toolbar.setTitle(res.getString(R.string.searchsong_title_update,query));
					}
					
					getDataServer();
					
					if(nestedScroll != null) {
						nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
							@Override
							public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
								// diff is the gap between the bottom of the last child and the
								// bottom of the visible area. For example, a child bottom of 2400,
								// view height 800 and scrollY 1600 give 2400 - 2400 = 0, which
								// triggers a load. Only an exact 0 counts.
								View view = v.getChildAt(v.getChildCount() - 1);
								int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
								
								// reached the bottom: load the next page if there is one
								if (diff == 0) {
									if(loadmore && !onLoading) {
										getDataServer();
									}
								}
							}
						});
					}
					
				}else{
					setError(res.getString(R.string.general_error,"query null or empty"));
				}
			}else{
				setError(res.getString(R.string.general_error,"intent null or empty"));
			}
		}
	}

	private void getDataServer() {
		try {
			// Encoded as UTF-8 with URLEncoder, so for example "a b" becomes "a+b". The declared
			// UnsupportedEncodingException is handled by the catch below.
			String queryEncode = URLEncoder.encode(query, "UTF-8");
			// The offset parameter carries the current field value, which is 0 on the first
			// request.
			String searchUrl = "https://www.smule.com/search/by_type?q="+queryEncode+"&type=recording&offset="+offset+"&size="+offset+"&type=recording";
			
			onLoading = true;
			
			SmartWeb smartWeb = new SmartWeb(this,searchUrl,new SmartWeb.WebResponse(){
				@Override
				public void onWebStart() {
					if(progressInfo != null) {
						progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
						progressInfo.showing();
					}
				}
				
				@Override
				public void onWebFinish(String webContent) {
					// Cleared before the reply is checked, so a later scroll can fetch again even
					// if this reply fails. After a failed later page, offset and loadmore are
					// unchanged, so the next bottom-reached event asks for the same offset again.
					onLoading = false;
					
					if(progressInfo != null) {
						progressInfo.diss();
					}
					
					// A null or empty body, or one that is not a JSON object, shows the error and
					// the reload dialog on the first page; on later pages it is ignored.
					if(webContent != null && !webContent.isEmpty()) {
						try {
							JSONObject jsonObject = new JSONObject(webContent);
							parseDataSmule(jsonObject);
						}catch (JSONException e) {
							if(offset == 0) {
								setError(res.getString(R.string.general_error, "getDataSmule parse data failed"));
								reload(res.getString(R.string.general_error, "getDataSmule parse data failed"));
							}
						}
					}else{
						if(offset == 0) {
							setError(res.getString(R.string.general_error, "getDataSmule smuleContent null"));
							reload(res.getString(R.string.general_error, "getDataSmule smuleContent null"));
						}
					}
				}
			});
			
			smartWeb.execute();
			
		}catch (UnsupportedEncodingException e) {
			if(offset == 0) {
				setError(res.getString(R.string.general_error, "Query error, please use another keyword"));
				reload(res.getString(R.string.general_error, "Query error, please use another keyword"));
			}
		}
	}
	
	/**
	 * A missing or null "list" does nothing. A non-empty list keeps paging only when next_offset
	 * is present and above 0, and stores it as the new offset; zero, a negative value or no key
	 * stops paging. An empty list at offset 0 shows the not-found text with the query; on later
	 * pages it just stops paging.
	 */
	private void parseDataSmule(JSONObject jsonData) {
		try {
			if(jsonData.has("list") && !jsonData.isNull("list")) {
				JSONArray results = jsonData.getJSONArray("list");
				if(results.length() != 0) {
					if(jsonData.has("next_offset")) {
						int next = jsonData.getInt("next_offset");
						// offset is updated before parseQuery runs, so parseQuery's offset == 0
						// test sees the new value.
						if(next > 0) {
							loadmore = true;
							offset = next;
						}else{
							loadmore = false;
						}
					}else{
						loadmore = false;
					}
					
					parseQuery(results);
				}else{
					if(offset == 0) {
						setError(res.getString(R.string.searchsong_not_found, query));
					}else{
						loadmore = false;
					}
				}
			}
			
		}catch (JSONException e) {
			// A JSONException, such as a non-integer next_offset, only constructs SmartAuth with
			// this activity and true; no message is shown.
			new SmartAuth(this,true);
		}
	}
	
	/**
	 * Each entry needs the string keys key, type, title, created_at and cover_url. A missing key
	 * stops the loop, and rows already inserted stay. Each row is passed to the adapter with its
	 * key.
	 */
	private void parseQuery(JSONArray results) {
		try {
			for(int i=0;i<results.length();i++) {
				JSONObject data = results.getJSONObject(i);
				HashMap<String,String> map = new HashMap<>();
				
				String key = data.getString("key");
				String type = data.getString("type");
				String title = data.getString("title");
				String created_at = data.getString("created_at");
				String cover_url = data.getString("cover_url");
				
				// created_at is read as ISO-8601 text and reprinted in the device's default zone,
				// on a 24-hour clock.
				DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
				DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
				DateTime datetime = new DateTime(created_at, timeZone);
				
				String dateoutput = formatter.print(datetime);
				
				map.put("dataType","content");
				map.put("key",key);
				map.put("title",title);
				map.put("type",type);
				map.put("created_at",dateoutput);
				map.put("cover_url",cover_url);
				
				adapter.insertItem(map,key);
			}
			
		}catch (JSONException e) {
			// SmartAuth is constructed on every parse failure, but the message and dialog follow
			// only for the first page.
			new SmartAuth(this,true);
			if(offset == 0) {
				setError(res.getString(R.string.general_error, "parseQuery "+e.getMessage()));
				reload(res.getString(R.string.general_error, "parseQuery "+e.getMessage()));
			}
		}
	}
	
	/**
	 * Makes the info panel visible and puts the message in it; rows already in the list remain.
	 */
	private void setError(String msg) {
		if(progressInfo != null) {
			progressInfo.diss();
		}
		
		info.setVisibility(LinearLayout.VISIBLE);
		textinfo.setText(msg);
	}
	
	/**
	 * Before restarting, Reload puts the current query back into the intent, so the new instance
	 * searches the same term from offset 0 with fresh paging state. Close only dismisses the
	 * dialog, and the dialog is skipped if the activity is finishing.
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
				Intent intent = getIntent();
				intent.putExtra("query",query);
				startActivity(intent);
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
		// Closes the screen directly instead of calling super.onBackPressed, after hiding the
		// progress indicator.
		if(progressInfo != null) {
			progressInfo.diss();
		}

		finish();
	}
}
