/*
 * Lists the users stored in UsersDB in a RecyclerView, but only when the device is online. Online,
 * it starts ads through the GoogleLibs instance shared on MainActivity and checks for an app
 * update. It then shows either an empty-list message or an adapter built from the stored rows. The
 * update check runs in the background, so its dialog or forced restart can arrive after the list
 * is shown.
 */
package com.downloader.smule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.downloader.smule.adapter.UserListAdapter;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.fragment.UpdateApp;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.SmartConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends Menu {

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlist);

		context = this;

		Resources res = getResources();
		GlobalUtils globalUtils = new GlobalUtils(this);
		UsersDB userDB = new UsersDB(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.userlist_title));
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

		LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		// Nested scrolling is turned off so the list scrolls as part of its parent rather than on
		// its own.
		recyclerView.setNestedScrollingEnabled(false);

		// Handed to the adapter as the fallback icon for list rows.
		Drawable default_icon = new ImageVector().getDrawable(context, context.getResources(), R.drawable.default_icon);

		if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
		} else {
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if (googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}

			// Runs asynchronously, so the list below is built without waiting for the result.
			checkUpdate();

			// An empty table shows the message panel and no adapter is set; otherwise the rows and
			// the database object both go to the adapter.
			if (userDB.count() == 0) {
				info.setVisibility(View.VISIBLE);
				textinfo.setText(res.getString(R.string.userlist_empty));
			} else {
				ArrayList<HashMap<String, String>> userlist = userDB.list();

				UserListAdapter adapter = new UserListAdapter(context, userlist, userDB, default_icon);
				recyclerView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Sends {"action":"checkUpdate"} and compares the returned versionCode with the installed one.
	 * Example: installed 12 and server 13 with forceupdate true finishes this screen and opens
	 * MainActivity with forceUpdate and updateMsg. With forceupdate false the UpdateApp dialog is
	 * shown, and with server 12 nothing happens. A null reply or a missing field leaves the screen
	 * unchanged.
	 */
	private void checkUpdate() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int verCode = pInfo.versionCode;

			JSONObject json = new JSONObject();
			json.put("action", "checkUpdate");

			SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {

				@Override
				public void onConnectionStart() {
				}

				@Override
				public void onConnectionFinish(JSONObject smartContent) {
					try {
						if (smartContent != null) {
							final String msg = smartContent.getString("msg");
							int versionCode = smartContent.getInt("versionCode");
							boolean forceupdate = smartContent.getBoolean("forceupdate");

							if (versionCode > verCode) {
								if (forceupdate) {
									finish();
									Intent intent = new Intent(context, MainActivity.class);
									intent.putExtra("forceUpdate", true);
									intent.putExtra("updateMsg", msg);
									startActivity(intent);
								} else {
									UpdateApp updateApp = new UpdateApp();
									// The dialog is shown only while the activity is still active
									// and the fragment is not already added.
									if (updateApp != null && !updateApp.isAdded() && !isFinishing()) {
										updateApp.setData(msg, getPackageName());
										updateApp.show(getFragmentManager(), "Update Info");
									}
								}
							}
						}
					} catch (JSONException e) {

					}
				}
			});

			smartConnection.execute();
		} catch (PackageManager.NameNotFoundException | JSONException e1) {

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
