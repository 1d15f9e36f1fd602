/*
 * Shows the song list for one key taken from the starting intent, split into two tabs. onCreate
 * stops early with a panel or error message when the device is offline, when the key is missing,
 * or when no session token is stored. When there is no token it also starts SmartAuth and offers a
 * reload dialog that restarts the activity with the same extras. With a token it loads the cover
 * into the collapsing header and builds the tabs. The static facebook field is replaced on each
 * creation and destroyed in onDestroy.
 */
package com.downloader.smule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.SongListPager;
import com.downloader.smule.fragment.SongListFragment;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartBitmap;
import com.downloader.smule.utils.SmartPreferences;

import java.util.ArrayList;

public class SongList extends Menu {
	
	/**
	 * Appended to error messages so they show which screen failed.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	private AppBarLayout appbarLayout;
	private CoordinatorLayout coordinatorLayout;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private ImageView thumbPicture;
	private LinearLayout info;
	private TextView textinfo;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ArrayList<Fragment> listFragment;
	private ArrayList<String> listTitle;
	private GlobalUtils globalUtils;
	private String key, name, coverUrl;
	private ProgressInfo progressInfo;
	private Resources res;


	/**
	 * Static, so every instance of this activity shares it; each onCreate overwrites it and
	 * onDestroy destroys whatever it holds at that moment.
	 */
	public static Facebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlist);
		
		res = getResources();
		globalUtils = new GlobalUtils(this);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.songlist_title));
		}
		
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		progressInfo = new ProgressInfo(this);
		facebook = new Facebook(this);
		
		SmartPreferences smartPreferences = new SmartPreferences(this);
		
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
		collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
		thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
		
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		info = (LinearLayout) findViewById(R.id.info);
		textinfo = (TextView) findViewById(R.id.textinfo);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		
		listFragment = new ArrayList<>();
		listTitle = new ArrayList<>();
		
		// Offline: only the no-internet panel is shown, and no key is read, so no tabs or cover
		// are ever set up.
		if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
		} else {
			// Shared instance kept on MainActivity; when it is null the ad and analytics calls are
			// skipped and the screen still loads.
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if (googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			Intent intent = getIntent();
			if (intent != null) {
				key = intent.getStringExtra("key");
				// Without a key there is nothing to list, so only the error panel is shown; an
				// empty string counts as missing.
				if (key == null || key.isEmpty()) {
					setError(res.getString(R.string.general_error, TAG + " key null"));
				} else {
					// Loading is gated on a stored session token, and an empty token counts as
					// missing.
					String sessionToken = smartPreferences.get_oauth();
					if (sessionToken == null || sessionToken.isEmpty()) {
						// The SmartAuth instance is not kept. Both the reload dialog and the error
						// panel are shown, so the panel stays behind the dialog after Close.
						new SmartAuth(this, true);
						// reload() puts these back into the intent it restarts with.
						coverUrl = intent.getStringExtra("coverUrl");
						name = intent.getStringExtra("name");
						reload(res.getString(R.string.general_error, TAG + " sessionToken null"));
						setError(res.getString(R.string.general_error, TAG + " sessionToken null"));
					} else {
						// Either extra may be null; getThumb skips a null or empty cover URL.
						coverUrl = intent.getStringExtra("coverUrl");
						name = intent.getStringExtra("name");
						
						if (toolbar != null) {
							toolbar.setTitle(name);
						}
						
						// The cover loads asynchronously while the tabs are built at once, so the
						// list can appear before the header image.
						getThumb();
						setTabPage();
					}
				}
			} else {
				setError(res.getString(R.string.general_error, TAG + " Intent null"));
			}
		}
	}
	
	/**
	 * Starts an image load and applies the result in onBitmapComplete; on a null bitmap the header
	 * is left as the layout set it and the error string is ignored.
	 */
	private void getThumb() {
		if (coverUrl != null && !coverUrl.isEmpty()) {
			SmartBitmap smartBitmap = new SmartBitmap(this, coverUrl,
					new SmartBitmap.onBitmapResponse() {
						@Override
						public void onBitmapComplete(Bitmap bitmap, String error) {
							if (bitmap != null) {
								thumbPicture.setImageBitmap(bitmap);
								
								// Posted to the app bar's queue so the offset is set after the
								// current work, once the new image is in place.
								appbarLayout.post(new Runnable() {
									@Override
									public void run() {
										globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
									}
								});
								
								// Expands the header to show the cover and moves the title from
								// the toolbar into the collapsing layout.
								appbarLayout.setExpanded(true, true);
								collapsingToolbarLayout.setTitleEnabled(true);
								collapsingToolbarLayout.setTitle(name);
							}
						}
					});
			smartBitmap.execute();
		}
	}
	
	/**
	 * Fragments must be added before the adapter is built, because SongListPager receives
	 * listFragment and tab i then matches page i: 0 is type all, 1 is type video. The two
	 * listeners keep tabs and pager in step in both directions.
	 */
	private void setTabPage() {
		tabLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		
		Bundle bundle1 = new Bundle();
		bundle1.putString("key", key);
		bundle1.putString("type", "all");
		SongListFragment f1 = new SongListFragment();
		f1.setArguments(bundle1);
		addFragment(f1, res.getString(R.string.songlist_song_all));
		
		Bundle bundle2 = new Bundle();
		bundle2.putString("key", key);
		bundle2.putString("type", "video");
		SongListFragment f2 = new SongListFragment();
		f2.setArguments(bundle2);
		addFragment(f2, res.getString(R.string.songlist_song_video));

		SongListPager adapter = new SongListPager(getSupportFragmentManager(), listFragment);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

		});
	}

	/**
	 * Keeps listFragment, listTitle and the tab strip at the same index, so each call adds one
	 * page and the tab that selects it.
	 */
	public void addFragment(Fragment fragment, String title) {
		listFragment.add(fragment);
		listTitle.add(title);
		tabLayout.addTab(tabLayout.newTab().setText(title));
	}

	/**
	 * Dismisses any progress display, shows the message panel and collapses the app bar without
	 * animation so the panel is not hidden under the header.
	 */
	private void setError(String msg) {
		if (progressInfo != null) {
			progressInfo.diss();
		}
		info.setVisibility(View.VISIBLE);
		appbarLayout.setExpanded(false, false);
		textinfo.setText(msg);
	}

	/**
	 * Reload finishes this activity and starts it again with the same intent and extras, which
	 * repeats the session token check in onCreate; Close only dismisses the dialog.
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
				finish();
				// This is the intent that started the activity, reused with the extras written
				// back into it.
				Intent intent = getIntent();
				intent.putExtra("key", key);
				intent.putExtra("coverUrl", coverUrl);
				intent.putExtra("name", name);
				startActivity(intent);
			}
		});
		builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		// The dialog is not shown once the activity is already finishing.
		if (!isFinishing()) {
			alert.show();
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

	/**
	 * Back always closes this screen, whatever the pager or header state.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		// Released before the superclass teardown.
		if (facebook != null) {
			facebook.destroy();
		}
		super.onDestroy();
	}
}
