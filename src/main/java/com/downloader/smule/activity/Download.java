package com.downloader.smule.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.adapter.DownloadListAdapter;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Download extends Menu {

	private Resources res;	
	private Context context;
	private DownloadDB downloadDB;
	private Dialog menuDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);

		context = this;
		res = getResources();
		GlobalUtils globalUtils = new GlobalUtils(this);
		downloadDB = new DownloadDB(this);

		/* Toolbar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.download_title));
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		LinearLayout info = (LinearLayout) findViewById(R.id.info);
		TextView textinfo = (TextView) findViewById(R.id.textinfo);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		FloatingActionButton menuPlay = (FloatingActionButton) findViewById(R.id.menuPlay);

		// Init RecyclerView
		LinearLayoutManager linear = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		recyclerView.setNestedScrollingEnabled(false);

		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		
		/* Dialog */
		menuDialog = new Dialog(Download.this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(R.layout.menu_play);

		menuPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuPlayer();
				// Showing a dialog while the activity is finishing would attach it to a window
				// that is going away.
				if (!menuDialog.isShowing() && !isFinishing())
					menuDialog.show();
			}
		});

		// Offline, the download list is never loaded.
		if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
		} else {
			if (MainActivity.googleLibs != null) {
				GoogleLibs googleLibs = MainActivity.googleLibs;
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			// The play button is made visible only here, when there is at least one download.
			if (downloadDB.getCount() != 0) {
				menuPlay.setVisibility(View.VISIBLE);

				ArrayList<HashMap<String, String>> listdata = downloadDB.getDownloadList();
				DownloadListAdapter adapter = new DownloadListAdapter(this, listdata, downloadDB, res, globalUtils);
				recyclerView.setAdapter(adapter);

			} else {
				info.setVisibility(View.VISIBLE);
				textinfo.setText(res.getString(R.string.download_empty));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void menuPlayer() {
		RelativeLayout contentVideo = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);
		final CheckBox checkbox_video   = (CheckBox) menuDialog.findViewById(R.id.checkbox_video);
		RelativeLayout contentAudio = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);
		final CheckBox checkbox_audio   = (CheckBox) menuDialog.findViewById(R.id.checkbox_audio);
		
		contentVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject getlist;
				// A ticked box requests the shuffled playlist instead of the stored order.
				if (checkbox_video.isChecked())
					getlist = downloadDB.playlist_video_random();
				else
					getlist = downloadDB.playlist_video();
				
				// A null playlist means there is nothing of this type to play. The checkbox is
				// then unticked, greyed and made unclickable, and nothing in this class enables it
				// again.
				if(getlist != null) {
					menuDialog.dismiss();
					Intent intent = new Intent(context, MoviePlayer.class);
					// The player receives the playlist as JSON text and starts at its first entry.
					intent.putExtra("playlist", getlist.toString());
					intent.putExtra("position", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
				else {
					checkbox_video.setChecked(false);
					checkbox_video.setClickable(false);
					checkbox_video.setAlpha(.4f);
					Toast.makeText(context, res.getString(R.string.download_video_playlist_empty), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		contentAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject getlist;
				// Same rules as the video row, but for audio playlists and MusicPlayer.
				if (checkbox_audio.isChecked())
					getlist = downloadDB.playlist_audio_random();
				else
					getlist = downloadDB.playlist_audio();
				
				if(getlist != null) {
					menuDialog.dismiss();
					Intent intent = new Intent(context, MusicPlayer.class);
					intent.putExtra("playlist", getlist.toString());
					intent.putExtra("position", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
				else {
					checkbox_audio.setChecked(false);
					checkbox_audio.setClickable(false);
					checkbox_audio.setAlpha(.4f);
					Toast.makeText(context, res.getString(R.string.download_audio_playlist_empty), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
