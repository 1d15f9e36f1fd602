package com.downloader.smule.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.db.FavoriteDB;
import com.downloader.smule.db.HistoryDB;
import com.downloader.smule.dm.DownloadService;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartBitmap;
import com.downloader.smule.utils.SmartPreferences;
import com.downloader.smule.utils.SmartWeb;
import com.downloader.smule.utils.SmuleDecrypt;

import java.io.File;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One performance (extra "performanceKey") from https://www.smule.com/p/<key>/json: details,
 * history, favorite, links to owner, joins and song, play, and the video and audio downloads.
 */
public class ViewPerform extends Menu implements View.OnClickListener
{
    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;
    private ProgressInfo progressInfo;
    private DownloadDB downloadDB;
    private FavoriteDB favoriteDB;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private ImageView thumbPicture;
    private LinearLayout info;
    private TextView textinfo;
    private Button favorite, downloadVideo, downloadAudio;
    private String performanceKey, title, artist, message, coverUrl, accountId, handle, arrKey, jsondata;
    /**
     * Decoded remote media URLs, null when the performance has none.
     */
    private String videoUrl, audioUrl;
    private long createdAt;
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewperform);
        MainActivity.viewPerform = this;

        context = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);
        downloadDB = new DownloadDB(this);
        favoriteDB = new FavoriteDB(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.viewperform_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        progressInfo = new ProgressInfo(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        favorite = (Button) findViewById(R.id.favorite);
        downloadVideo = (Button) findViewById(R.id.downloadVideo);
        downloadAudio = (Button) findViewById(R.id.downloadAudio);
        for(int id : new int[]{R.id.viewuser, R.id.viewjoin, R.id.viewsong, R.id.play, R.id.favorite, R.id.downloadVideo, R.id.downloadAudio})
            findViewById(id).setOnClickListener(this);

        if(!globalUtils.isOnline())
        {
            findViewById(R.id.noinet).setVisibility(View.VISIBLE);
            return;
        }

        GoogleLibs googleLibs = MainActivity.googleLibs;
        if(googleLibs != null)
        {
            googleLibs.admob((LinearLayout) findViewById(R.id.adView));
            googleLibs.LoadAds();
            googleLibs.analistycs();
            googleLibs.displayInterstitial();
        }

        performanceKey = getIntent().getStringExtra("performanceKey");
        if(performanceKey != null && !performanceKey.isEmpty())
            getDataServer();
        else
            setError(res.getString(R.string.general_error, "performanceKey null"));
    }

    private void getDataServer()
    {
        SmartWeb smartWeb = new SmartWeb(this, "https://www.smule.com/p/" + performanceKey + "/json", new SmartWeb.WebResponse()
        {
            @Override
            public void onWebStart()
            {
                progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                progressInfo.showing();
            }

            @Override
            public void onWebFinish(String data)
            {
                progressInfo.diss();
                String error;
                if(data != null && !data.isEmpty())
                {
                    try
                    {
                        parsePerform(new JSONObject(data).getJSONObject("performance"));
                        return;
                    }
                    catch(JSONException e)
                    {
                        error = "parsePerform " + e.getMessage();
                    }
                }
                else
                    error = "getDataServer get data failed";
                setError(res.getString(R.string.general_error, error));
                reload(res.getString(R.string.general_error, error));
            }
        });
        smartWeb.execute();
    }

    /**
     * Reads the fields PerformList reads from a list entry, plus arr_key, the key of the song.
     */
    private void parsePerform(JSONObject performData) throws JSONException
    {
        title = performData.optString("title");
        artist = performData.optString("artist");
        message = performData.optString("message");
        JSONObject stats = performData.getJSONObject("stats");
        int totalLoves = stats.optInt("total_loves");
        int totalListens = stats.optInt("total_listens");
        coverUrl = performData.getString("cover_url");
        String performed_by = performData.getString("performed_by");
        int childCount = StringUtils.containsIgnoreCase(performed_by, "collab") ? globalUtils.getCollab(performed_by) : 0;
        isVideo = StringUtils.equals(performData.getString("type"), "video");
        JSONObject owner = performData.getJSONObject("owner");
        accountId = owner.getString("account_id");
        handle = owner.getString("handle");
        arrKey = performData.getString("arr_key");

        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime datetime = new DateTime(performData.getString("created_at"), timeZone);
        String dateoutput = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone).print(datetime);
        createdAt = datetime.getMillis() / 1000L;

        videoUrl = isVideo ? decode(performData.optString("video_media_mp4_url")) : null;
        audioUrl = decode(performData.optString("media_url"));

        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("title", title);
        json.put("artist", artist);
        json.put("message", message);
        json.put("coverUrl", coverUrl);
        json.put("totalLoves", totalLoves);
        json.put("totalListens", totalListens);
        json.put("createdAt", dateoutput);
        json.put("childCount", childCount);
        json.put("video", isVideo);
        jsondata = json.toString();

        if(!coverUrl.isEmpty())
        {
            new SmartBitmap(this, coverUrl, new SmartBitmap.onBitmapResponse()
            {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String error)
                {
                    if(bitmap != null)
                    {
                        thumbPicture.setImageBitmap(bitmap);
                        appbarLayout.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                            }
                        });
                        appbarLayout.setExpanded(true, true);
                    }
                }
            }).execute();
        }

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(true);
        collapsingToolbarLayout.setTitle(title);

        findViewById(R.id.cardview).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.performinfo)).setText(res.getString(R.string.joinlist_infoperform, title,
                artist.isEmpty() ? res.getString(R.string.unknow) : artist, String.valueOf(totalLoves), String.valueOf(totalListens),
                dateoutput, isVideo ? "Video Audio" : "Audio", String.valueOf(childCount)));
        if(!message.isEmpty())
        {
            TextView messege = (TextView) findViewById(R.id.messege);
            messege.setVisibility(View.VISIBLE);
            messege.setText(message);
        }
        ((Button) findViewById(R.id.viewuser)).setText(res.getString(R.string.viewperform_owner, handle));
        findViewById(R.id.viewjoin).setVisibility(childCount > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.play).setVisibility(videoUrl != null || audioUrl != null ? View.VISIBLE : View.GONE);
        downloadVideo.setVisibility(videoUrl != null ? View.VISIBLE : View.GONE);
        downloadAudio.setVisibility(audioUrl != null ? View.VISIBLE : View.GONE);
        setControls();

        HistoryDB historyDB = new HistoryDB(this);
        if(historyDB.isExists(performanceKey))
            historyDB.udateDate(performanceKey);
        else
            historyDB.add(performanceKey, title, artist, coverUrl, message, dateoutput, isVideo ? 1 : 0);
        while(historyDB.count() > 100)
            historyDB.deleteOld();
    }

    /**
     * A media URL through SmuleDecrypt, kept only when it is an http(s) URL.
     */
    @Nullable
    private String decode(String media)
    {
        String url = media.isEmpty() ? null : new SmuleDecrypt().getUrl(media);
        return url != null && StringUtils.startsWithIgnoreCase(url, "http") ? url : null;
    }

    /**
     * Favorite and download labels from the databases.
     */
    private void setControls()
    {
        favorite.setText(favoriteDB.isExists(performanceKey) ? R.string.viewperform_favorite_remove : R.string.viewperform_favorite_add);
        downloadVideo.setText(downloadDB.check(performanceKey) ? R.string.viewperform_progress_video : R.string.viewperform_download_video);
        downloadAudio.setText(downloadDB.check(performanceKey + "audio") ? R.string.viewperform_progress_audio : R.string.viewperform_download_audio);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        Intent intent = null;
        if(id == R.id.viewuser)
        {
            intent = new Intent(context, PerformList.class);
            intent.putExtra("accountId", accountId);
        }
        else if(id == R.id.viewjoin)
        {
            intent = new Intent(context, JoinList.class);
            intent.putExtra("performanceKey", performanceKey);
            intent.putExtra("title", title);
            intent.putExtra("jsondata", jsondata);
        }
        else if(id == R.id.viewsong)
        {
            intent = new Intent(context, SongList.class);
            intent.putExtra("key", arrKey);
            intent.putExtra("coverUrl", coverUrl);
            intent.putExtra("name", title);
        }
        else if(id == R.id.play)
        {
            // A finished download of the same file plays instead of the remote URL.
            String local = checkLocalFile(videoUrl != null ? performanceKey : performanceKey + "audio");
            if(videoUrl != null)
            {
                intent = new Intent(context, MoviePlayer.class);
                intent.putExtra("videoUrl", local != null ? local : videoUrl);
                intent.putExtra("videoTitle", title);
                intent.putExtra("videoThumb", coverUrl);
            }
            else
            {
                intent = new Intent(context, MusicPlayer.class);
                intent.putExtra("audioUrl", local != null ? local : audioUrl);
                intent.putExtra("audioTitle", title);
                intent.putExtra("audioThumb", coverUrl);
            }
        }
        else if(id == R.id.favorite)
        {
            if(favoriteDB.isExists(performanceKey))
                favoriteDB.delete(performanceKey);
            else if(!favoriteDB.add(performanceKey, title, artist, coverUrl, message, createdAt, isVideo ? 1 : 0))
                Toast.makeText(context, res.getString(R.string.general_error, favoriteDB.getError()), Toast.LENGTH_LONG).show();
            setControls();
        }
        else if(id == R.id.downloadVideo)
            download(performanceKey, videoUrl, "video");
        else if(id == R.id.downloadAudio)
            download(performanceKey + "audio", audioUrl, "audio");

        if(intent != null)
        {
            startActivity(intent);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        }
    }

    /**
     * Adds the row and starts it in DownloadService; a fileid already stored only shows its progress.
     */
    private void download(String fileid, String url, String filetype)
    {
        if(!downloadDB.check(fileid))
        {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String filename = (title + "_" + fileid).replaceAll("[\\\\/:*?\"<>|\\s]+", "_") + (ext.isEmpty() ? "" : "." + ext);
            if(!downloadDB.add(fileid, url, filename, "0", new SmartPreferences(this).getSavePath(), filetype, title, coverUrl, artist + " - " + handle))
            {
                Toast.makeText(context, res.getString(R.string.general_error, downloadDB.getError()), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_START);
            intent.putExtra("fileid", fileid);
            startService(intent);
            setControls();
        }
        new DownloadProgress(this, fileid).show();
    }

    /**
     * Called by MainActivity on DOWNLOAD_STOP_RESULT: removes the partial file and the row of a
     * download of this performance, so its control starts afresh.
     */
    public void downloadStop(String fileid, String info)
    {
        if(performanceKey == null || !StringUtils.equals(fileid, performanceKey) && !StringUtils.equals(fileid, performanceKey + "audio"))
            return;
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        if(data.size() != 0)
        {
            // The partial file is where DownloadListAdapter.deleteFile looks for it.
            String dir = new SmartPreferences(this).getCopyFile() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() : data.get("path");
            new File(dir + "/" + data.get("filename")).delete();
            downloadDB.removeDownload(fileid);
        }
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        setControls();
    }

    /**
     * The local path of a FINISHED download with a non-empty file, else null (as in PerformList).
     */
    @Nullable
    private String checkLocalFile(String filename)
    {
        if(downloadDB.check(filename))
        {
            HashMap<String, String> data = downloadDB.getFilePathSize(filename);
            File file = new File(data.get("path") + "/" + data.get("filename"));
            if(StringUtils.equals(data.get("state"), "FINISHED") && file.exists() && file.length() != 0)
                return file.getPath();
        }
        return null;
    }

    private void setError(String msg)
    {
        progressInfo.diss();
        info.setVisibility(View.VISIBLE);
        appbarLayout.setExpanded(false, false);
        textinfo.setText(msg);
    }

    /**
     * Reload restarts this activity with its own intent; Close leaves the error panel.
     */
    private void reload(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                finish();
                startActivity(getIntent());
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        if(!isFinishing())
            builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.viewPerform = this;
    }

    @Override
    public void onDestroy()
    {
        if(MainActivity.viewPerform == this)
            MainActivity.viewPerform = null;
        super.onDestroy();
    }
}
