/*
 * Shows the progress of one download, identified by a file id, as a dialog, reading the download's
 * record from DownloadDB and measuring its file on disk. onCreate builds the first view from the
 * stored state. setProgressUpdate refreshes the view later, and the constructor publishes the
 * dialog in MainActivity.downloadProgress so it can be reached for those refreshes. The buttons
 * send DOWNLOAD_STOP, PAUSE, RESUME or START intents to DownloadService, or open the finished
 * file. setProgressUpdate uses fields that are first assigned in onCreate, so it must only run
 * once the dialog has been created.
 */
package com.downloader.smule.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.dm.DownloadService;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DownloadProgress extends Dialog {
	private Resources res;
	private ProgressBar progress;
	private GlobalUtils globalUtils;
	private DownloadDB downloadDB;
	/**
	 * When true, an unfinished download is measured in tmpPath instead of its stored path; a
	 * MOVING download is always measured at its stored path.
	 */
	private boolean copyFile;
	/**
	 * The public Downloads directory, resolved once when the dialog is constructed.
	 */
	private String tmpPath;
	private Context context;
	private Activity activity;
	private TextView textProgress, statusProgress;
	/**
	 * The key for every DownloadDB lookup, and the "fileid" extra on every service intent.
	 */
	private String fileid;
	private Button cancel, pauseResume;
	
	public DownloadProgress(Context context, String fid) {
		super(context);
		this.context = context;
		// The context must be an Activity or this cast throws; the activity is needed for
		// overridePendingTransition when a player is opened.
		this.activity = (Activity) context;
		this.fileid = fid;
		this.tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		// The static reference always points at the most recently constructed dialog, which
		// replaces any earlier one.
		MainActivity.downloadProgress = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_progress);
		this.res = context.getResources();
		
		// get
		downloadDB = new DownloadDB(context);
		globalUtils = new GlobalUtils(context);
		SmartPreferences smartPreferences = new SmartPreferences(context);
		// The preference is read once, so a change made while the dialog is open has no effect
		// until the dialog is rebuilt.
		this.copyFile = smartPreferences.getCopyFile();
		
		// set Layout
		progress = (ProgressBar) findViewById(R.id.progress);
		textProgress = (TextView) findViewById(R.id.textProgress);
		statusProgress = (TextView) findViewById(R.id.statusProgress);
		Button hide = (Button) findViewById(R.id.hide);
		cancel = (Button) findViewById(R.id.cancel);
		pauseResume = (Button) findViewById(R.id.pauseResume);
		hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				}
			}
		});
		// Cancel only asks the service to stop; the dialog does not change the DownloadDB record
		// itself.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				}
				Intent intent = new Intent(context, DownloadService.class);
				intent.setAction(DownloadService.DOWNLOAD_STOP);
				intent.putExtra("fileid", fileid);
				context.startService(intent);
			}
		});
		pauseResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumePause();
			}
		});
		
		// check progress
		if (downloadDB.check(fileid)) {
			HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
			String dataFilename = dataFile.get("filename");
			String dataFilepath = dataFile.get("path");
			// A size not yet stored, empty or non-numeric counts as 0.
			Long size = NumberUtils.toLong(dataFile.get("size"));
			String state = dataFile.get("state");
			File file;
	        // The file to measure depends on the state: a MOVING download is measured at its
	        // stored path, and otherwise copyFile picks tmpPath or the stored path.
	        if (StringUtils.equals(state, "MOVING")) {
	        	file = new File(dataFilepath + "/" + dataFilename);
	        } else if (this.copyFile) {
	        	file = new File(tmpPath + "/" + dataFilename);
	        } else {
	        	file = new File(dataFilepath + "/" + dataFilename);
	        }
	        Long finished = 0L;
			if (file.exists()) {
				finished = file.length();
			}
			// Rounds half up: 2 of 3 bytes gives 66.67 + 0.5, which truncates to 67, and 512 of
			// 1024 gives 50. If size is 0, a non-empty file gives Infinity, which the cast turns
			// into Integer.MAX_VALUE, and an empty one gives NaN, which becomes 0.
			int percen = (int) ((finished * 100.0 / size) + 0.5);
			progress.setProgress(percen);
			statusProgress.setText(state);
			// FINISHED ignores the measured bytes and shows 100% with size as both numbers.
			if (StringUtils.equals(state, "FINISHED")) {
				progress.setProgress(100);
				pauseResume.setText(res.getString(R.string.open));
				cancel.setEnabled(false);
				pauseResume.setEnabled(true);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(size),
						globalUtils.readableFileSize(size)));
			} else if (StringUtils.equals(state, "PAUSE")) {
				pauseResume.setText(res.getString(R.string.resume));
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
			} else if (StringUtils.equals(state, "FAILED")) {
				pauseResume.setText(res.getString(R.string.retry));
				String msg = downloadDB.getMsg(fileid);
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
			} else if (StringUtils.equals(state, "MOVING")) {
				cancel.setEnabled(false);
				pauseResume.setEnabled(false);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
			} else {
				pauseResume.setText(res.getString(R.string.pause));
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
			}
		} else {
			// Only this branch sets the maximum; the branch above sets percentages without setting
			// it.
			progress.setMax(100);
			progress.setProgress(0);
			textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb", "0 Kb"));
		}
	}
	
	private void resumePause() {
		// The state is read fresh from the database rather than taken from the button label, so a
		// click acts on the current state even if the view has not been refreshed.
		String state = downloadDB.getState(fileid);
		
	    // Check State
		if (StringUtils.equals(state, "FINISHED")) {
			if (isShowing()) {
				dismiss();
			}
			HashMap<String, String> dataForPlay = downloadDB.getDataPlay(fileid);
			String dataFilename = dataForPlay.get("filename");
			String dataThumb = dataForPlay.get("thumb");
			String dataFilepath = dataForPlay.get("path");
            String dataTitle = dataForPlay.get("title");
            String dataType = dataForPlay.get("filetype");
			
            // START PLAY
            File file = new File(dataFilepath + "/" + dataFilename);
            if (file.exists()) {
				if (StringUtils.equals(dataType, "video")) {
	                Intent intent = new Intent(context, MoviePlayer.class);
	                intent.putExtra("videoUrl", file.getAbsolutePath());
	                intent.putExtra("videoTitle", dataTitle);
	                intent.putExtra("videoThumb", dataThumb);
	                context.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				} else if (StringUtils.equals(dataType, "audio") ||
						StringUtils.equals(dataType, "mp3") ||
						StringUtils.equals(dataType, "m4a")) {
	                Intent intent = new Intent(context, MusicPlayer.class);
	                intent.putExtra("audioUrl", file.getAbsolutePath());
	                intent.putExtra("audioThumb", dataThumb);
	                intent.putExtra("audioTitle", dataTitle);
	                context.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				} else {
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse("file://" + dataFilepath + "/" + dataFilename));
	    			// The flag lets the context start this activity even when it is not an
	    			// activity context.
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			try {
	    				context.startActivity(intent);
	    			} catch (ActivityNotFoundException e) {
						Toast.makeText(context, res.getString(R.string.noapphandle, dataFilename), Toast.LENGTH_LONG).show();
	    			}
				}
            } else {
				// A missing file is reported with its name and full path, and nothing is launched.
				Toast.makeText(context,
						res.getString(R.string.downloadprogress_filenotexists, dataFilename, file.getAbsolutePath()),
						Toast.LENGTH_LONG).show();
            }
        } else if (StringUtils.equals(state, "DOWNLOADING")) {
			Intent intent = new Intent(context, DownloadService.class);
        	intent.setAction(DownloadService.DOWNLOAD_PAUSE);
			intent.putExtra("fileid", fileid);
			context.startService(intent);
        } else if (StringUtils.equals(state, "PAUSE")) {
			Intent intent = new Intent(context, DownloadService.class);
        	intent.setAction(DownloadService.DOWNLOAD_RESUME);
			intent.putExtra("fileid", fileid);
			context.startService(intent);
        } else if (StringUtils.equals(state, "FAILED")) {
			Intent intent = new Intent(context, DownloadService.class);
        	intent.setAction(DownloadService.DOWNLOAD_START);
			intent.putExtra("fileid", fileid);
			context.startService(intent);
        } else {
			Intent intent = new Intent(context, DownloadService.class);
        	intent.setAction(DownloadService.DOWNLOAD_PAUSE);
			intent.putExtra("fileid", fileid);
			context.startService(intent);
        }
	}
	
	public void setProgressUpdate (String fid) {
		// Updates for any other file id are ignored, so it is fine to pass every download's id
		// here.
		if (StringUtils.equals(this.fileid, fid)) {
			// check
			HashMap<String, String> dataFile = downloadDB.getFilePathSize(fid);
			String dataFilename = dataFile.get("filename");
			String dataFilepath = dataFile.get("path");
			String datasize = dataFile.get("size");
			// If the record lacks a size, file name or path, the view is left unchanged.
			if (datasize == null || dataFilename == null || dataFilepath == null) {
				return;
			}
            // calculate
            Long size = NumberUtils.toLong(datasize);
			String state = dataFile.get("state");
			Long finished = 0L;
			// get data
            if (StringUtils.equals(state, "FINISHED")) {
				progress.setProgress(100);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(size),
						globalUtils.readableFileSize(size)));
            	statusProgress.setText(state);
            	pauseResume.setText(res.getString(R.string.open));
            	pauseResume.setEnabled(true);
            	cancel.setEnabled(false);
            } else if (StringUtils.equals(state, "FAILED")) {
            	pauseResume.setText(res.getString(R.string.retry));
            	statusProgress.setText(state);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0KB",
						globalUtils.readableFileSize(size)));
				String msg = downloadDB.getMsg(fileid);
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else if (StringUtils.equals(state, "PAUSE")) {
    			File file;
    			if (this.copyFile) {
    				file = new File(tmpPath + "/" + dataFilename);
    			} else {
    				file = new File(dataFilepath + "/" + dataFilename);
    			}
                if (file.exists()) {
                    finished = file.length();
                }
                int percen = (int) ((finished * 100.0 / size) + 0.5);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
            	progress.setProgress(percen);
            	statusProgress.setText(state);
            	pauseResume.setText(res.getString(R.string.resume));
            } else if (StringUtils.equals(state, "MOVING")) {
    			File file = new File(dataFilepath + "/" + dataFilename);
                if (file.exists()) {
                    finished = file.length();
                }
                int percen = (int) ((finished * 100.0 / size) + 0.5);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
            	progress.setProgress(percen);
            	statusProgress.setText(state);
            	pauseResume.setEnabled(false);
            	cancel.setEnabled(false);
            } else {
    			File file;
    			if (this.copyFile) {
    				file = new File(tmpPath + "/" + dataFilename);
    			} else {
    				file = new File(dataFilepath + "/" + dataFilename);
    			}
                if (file.exists()) {
                    finished = file.length();
                }
                int percen = (int) ((finished * 100.0 / size) + 0.5);
				textProgress.setText(res.getString(R.string.downloadprogress_textprogress,
						globalUtils.readableFileSize(finished),
						globalUtils.readableFileSize(size)));
            	progress.setProgress(percen);
            	statusProgress.setText(state);
            	pauseResume.setText(res.getString(R.string.pause));
            }
		}
	}
}
