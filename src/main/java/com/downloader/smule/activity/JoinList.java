/*
 * Shows one performance's details and a paged list of the performances that joined it. onCreate
 * builds the views and an empty JoinListAdapter, reads performanceKey and jsondata from the
 * launching intent, fills the header card through parseJsonData, then calls getDataServer for the
 * first page. Each response goes through parseDataSmule, which updates loadmore and offset, and
 * then parsePerformList, which turns accepted entries into string maps handed to the adapter.
 * Scrolling the NestedScrollView exactly to its bottom requests the next page while loadmore is
 * true and onLoading is false. Failures at offset 0 show an inline message and a reload dialog,
 * while failures on later pages leave the screen as it is.
 */
package com.downloader.smule.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.JoinListAdapter;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartBitmap;
import com.downloader.smule.utils.SmartWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinList extends Menu
{
    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;
    private ProgressInfo progressInfo;
    private Facebook facebook;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumbPicture;
    private LinearLayout info;
    private TextView textinfo;
    private CardView cardview;
    private TextView messege;
    private Button viewuser;
    private Button viewperform;
    private TextView performinfo;
    private JoinListAdapter adapter;
    /**
     * Set once from the intent; used in the list request, in the empty-list message, for the
     * ViewPerform button and when reload restarts the activity.
     */
    private String performanceKey;
    /**
     * Set only by parseDataSmule: true after a response with a positive next_offset, false once
     * the server signals no further page; the scroll listener pages only while it is true.
     */
    private boolean loadmore = false;
    /**
     * Offset sent with the next request; 0 means the first page, and every error path checks it to
     * decide whether to show an error at all.
     */
    private int offset = 0;
    /**
     * Blocks duplicate requests from repeated scroll events: getDataServer sets it and onWebFinish
     * clears it on every outcome.
     */
    private boolean onLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joinlist);

        // Kept so the anonymous click listeners can build intents with this activity as their
        // context.
        context = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            toolbar.setTitle(res.getString(R.string.joinlist_title));
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        progressInfo = new ProgressInfo(this);
        facebook = new Facebook(this);

        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout)findViewById(R.id.appbarLayout);
        collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsingToolbarLayout);
        thumbPicture = (ImageView)findViewById(R.id.thumbPicture);
        LinearLayout noinet = (LinearLayout)findViewById(R.id.noinet);
        info = (LinearLayout)findViewById(R.id.info);
        textinfo = (TextView)findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView);
        cardview = (CardView)findViewById(R.id.cardview);
        messege = (TextView)findViewById(R.id.messege);
        viewuser = (Button)findViewById(R.id.viewuser);
        viewperform = (Button)findViewById(R.id.viewperform);
        performinfo = (TextView)findViewById(R.id.performinfo);
        NestedScrollView nestedScroll = (NestedScrollView)findViewById(R.id.nestedScroll);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Nested scrolling is turned off so the outer NestedScrollView does all scrolling; paging
        // relies on that view's scroll listener, not on the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        // The list starts empty; rows arrive only through adapter.insertItem in parsePerformList.
        ArrayList<HashMap<String,String>> joinlistitems = new ArrayList<>();
        Drawable default_icon = new ImageVector().getDrawable(context, res, R.drawable.default_icon);
        adapter = new JoinListAdapter(this, joinlistitems, facebook, res, default_icon);
        recyclerView.setAdapter(adapter);

        // When offline, only the no-internet panel is shown and onCreate returns before ads,
        // intent extras, data loading or the scroll listener are set up.
        if(!globalUtils.isOnline())
        {
            noinet.setVisibility(View.VISIBLE);
            return;
        }

        // Ads and analytics come from a static field of MainActivity and are skipped entirely when
        // it is null.
        GoogleLibs googleLibs = MainActivity.googleLibs;

        if(googleLibs != null)
        {
            googleLibs.admob(adView);
            googleLibs.LoadAds();
            googleLibs.analistycs();
            googleLibs.displayInterstitial();
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            performanceKey = intent.getStringExtra("performanceKey");
            String jsondata = intent.getStringExtra("jsondata");
            // Both extras are required; if either is null or empty, nothing is loaded and the info
            // panel shows which value was missing.
            if(performanceKey != null && !performanceKey.isEmpty() && jsondata != null && !jsondata.isEmpty())
            {
                String title = intent.getStringExtra("title");
                if(title != null && !title.isEmpty() && toolbar != null)
                {
                    // A title extra replaces the default toolbar title from resources.
                    toolbar.setTitle(title);
                }
                // The header is filled from the passed JSON before the network request, so it can
                // appear even when the list request later fails.
                parseJsonData(jsondata);
                getDataServer();

                if(nestedScroll != null)
                {
                    nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
                    {
                        @Override
                        public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                        {
                            View child = view.getChildAt(view.getChildCount() - 1);
                            // Distance between the bottom of the last child and the bottom of the
                            // visible area. Example: child bottom 2400, view height 1800, scrollY
                            // 600 gives 0 and may load; scrollY 599 gives 1 and does nothing.
                            int diff = (child.getBottom() - (view.getHeight() + view.getScrollY()));

                            if(diff == 0)
                            {
                                // loadmore is false until the first page arrives with a positive
                                // next_offset, so scrolling before then never requests anything.
                                if(loadmore && !onLoading)
                                {
                                    getDataServer();
                                }
                            }
                        }
                    });
                }
            }
            else
            {
                setError(res.getString(R.string.general_error, "performanceKey null"));
            }
        }
        else
        {
            setError(res.getString(R.string.general_error, "intent null"));
        }
    }

    /**
     * Every field is read with getString, getInt or getBoolean, so one missing key throws; the
     * catch swallows it and everything after that read is skipped, including showing the card and
     * attaching the two button listeners.
     */
    private void parseJsonData(String jsondata)
    {
        try
        {
            JSONObject object = new JSONObject(jsondata);
            // Final so the viewuser click listener can pass the owner's account to PerformList.
            final String accountId = object.getString("accountId");
            String title = object.getString("title");
            String artist = object.getString("artist");
            // An empty artist is shown as the localized unknown label.
            if(artist.isEmpty())
            {
                artist = res.getString(R.string.unknow);
            }
            String contentmsg = object.getString("message");
            String coverUrl = object.getString("coverUrl");
            int totalLoves = object.getInt("totalLoves");
            int totalListens = object.getInt("totalListens");
            String createdAt = object.getString("createdAt");
            int childCount = object.getInt("childCount");
            boolean video = object.getBoolean("video");
            final String performtype;
            if(video)
            {
                performtype = "Video Audio";
            }
            else
            {
                performtype = "Audio";
            }

            if(coverUrl != null && !coverUrl.isEmpty())
            {
                // The cover loads asynchronously; on success the image is set, the app bar offset
                // is adjusted in a posted runnable so it runs after the next layout pass, and the
                // bar is expanded. A null bitmap leaves the header unchanged.
                SmartBitmap smartBitmap = new SmartBitmap(this, coverUrl, new SmartBitmap.onBitmapResponse()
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
                });
                smartBitmap.execute();
            }

            if(title != null && !title.isEmpty())
            {
                collapsingToolbarLayout.setTitleEnabled(true);
                collapsingToolbarLayout.setTitle(title);
            }

            // The card is made visible only after all fields parsed, while the message line
            // appears only when the message is non-empty.
            cardview.setVisibility(View.VISIBLE);
            if(contentmsg != null && !contentmsg.isEmpty())
            {
                messege.setVisibility(View.VISIBLE);
                messege.setText(contentmsg);
            }
            // Seven values fill the info string; the integer counts are converted to text first.
            performinfo.setText(res.getString(R.string.joinlist_infoperform, title, artist, String.valueOf(totalLoves), String.valueOf(totalListens), createdAt, performtype, String.valueOf(childCount)));


            viewperform.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the performance viewer for this screen's performanceKey field, not for
                    // any row in the list.
                    Intent i = new Intent(context, ViewPerform.class);
                    i.putExtra("performanceKey", performanceKey);
                    startActivity(i);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

            viewuser.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(context, PerformList.class);
                    i.putExtra("accountId", accountId);
                    startActivity(i);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
        catch (JSONException ignored)
        {
        }
    }

    private void getDataServer()
    {
        onLoading = true;
        // The page requested depends on the current offset, which parseDataSmule advances from
        // next_offset.
        String joinUrl = "https://www.smule.com/p/" + performanceKey + "/list_duets?offset=" + offset + "&size=" + offset;
        SmartWeb smartWeb = new SmartWeb(this, joinUrl, new SmartWeb.WebResponse()
        {
            @Override
            public void onWebStart()
            {
                // The progress message is shown when the request starts and dismissed in
                // onWebFinish on every outcome.
                if(progressInfo != null)
                {
                    progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                    progressInfo.showing();
                }
            }

            @Override
            public void onWebFinish(String webContent)
            {
                // Cleared before any parsing, so a later scroll can start another request even
                // after a failure; since a failed later page leaves loadmore and offset unchanged,
                // the next scroll to the bottom asks for the same page again.
                onLoading = false;

                if(progressInfo != null)
                {
                    progressInfo.diss();
                }

                if(webContent != null && !webContent.isEmpty())
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(webContent);
                        parseDataSmule(jsonObject);
                    }
                    catch (JSONException e)
                    {
                        // Only a first-page failure is reported; on later pages the rows already
                        // shown stay and the failure is silent.
                        if(offset == 0)
                        {
                            setError(res.getString(R.string.general_error, "getDataServer Parse data failed"));
                            reload(res.getString(R.string.general_error, "getDataServer Parse data failed"));
                        }
                    }
                }
                else
                {
                    if(offset == 0)
                    {
                        setError(res.getString(R.string.general_error, "getDataServer webContent null or empty"));
                        reload(res.getString(R.string.general_error, "getDataServer webContent null or empty"));
                    }
                }
            }
        });
        smartWeb.execute();
    }

    /**
     * A response with no "list" key, or a null one, changes nothing: no rows, no error and no
     * change to loadmore.
     */
    private void parseDataSmule(JSONObject jsonData)
    {
        try
        {
            if(jsonData.has("list") && !jsonData.isNull("list"))
            {
                JSONArray performanceIcons = jsonData.getJSONArray("list");
                if(performanceIcons.length() != 0)
                {
                    // Example: next_offset 20 sets loadmore true and offset 20, so the next scroll
                    // to the bottom asks for offset 20; next_offset 0, a negative value or no key
                    // at all sets loadmore false and paging stops.
                    if(jsonData.has("next_offset"))
                    {
                        int next = jsonData.getInt("next_offset");
                        if(next > 0)
                        {
                            loadmore = true;
                            offset = next;
                        }
                        else
                        {
                            loadmore = false;
                        }
                    }
                    else
                    {
                        loadmore = false;
                    }
                    // Paging state is updated before the entries are parsed.
                    parsePerformList(performanceIcons);
                }
                else
                {
                    // An empty first page means the performance has no joins and is reported with
                    // its key; an empty later page just stops paging.
                    if(offset == 0)
                    {
                        setError(res.getString(R.string.joinlist_empty, performanceKey));
                        reload(res.getString(R.string.joinlist_empty, performanceKey));
                    }
                    else
                    {
                        loadmore = false;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            if(offset == 0)
            {
                setError(res.getString(R.string.general_error, "parseDataSmule Parse data failed"));
                reload(res.getString(R.string.general_error, "parseDataSmule Parse data failed"));
            }
        }
    }

    private void parsePerformList(JSONArray performanceIcons)
    {
        try
        {
            // A JSONException on any entry ends the loop; rows already inserted stay in the
            // adapter.
            for(int i = 0; i < performanceIcons.length(); i++)
            {
                JSONObject performData = performanceIcons.getJSONObject(i);
                String app = performData.getString("app_uid");
                // Only entries whose app_uid is "sing" or "sing_google" become rows; others are
                // skipped without error. StringUtils.equals also accepts null without throwing.
                if(StringUtils.equals(app, "sing") || StringUtils.equals(app, "sing_google"))
                {
                    HashMap<String, String> performlistmap = new HashMap<>();
                    String performanceKey = performData.getString("key");
                    JSONObject accountIcon = performData.getJSONObject("owner");
                    String accountId = accountIcon.getString("account_id");
                    String picUrl = accountIcon.getString("pic_url");
                    String handle = accountIcon.getString("handle");
                    // Title and artist are optional and default to empty text; the other fields
                    // read here are required, and a missing one ends the loop through the catch.
                    String title = "";
                    String artist = "";

                    if(performData.has("title"))
                    {
                        title = performData.getString("title");
                    }
                    if(performData.has("artist"))
                    {
                        artist = performData.getString("artist");
                    }

                    String coverUrl = performData.getString("cover_url");
                    if(coverUrl == null || coverUrl.isEmpty())
                    {
                        coverUrl = "";
                    }

                    String createdAt = performData.getString("created_at");
                    String getType = performData.getString("type");
                    // True only when type is exactly "video"; any other value, including a
                    // different case, counts as audio.
                    boolean isVideo = StringUtils.equals(getType, "video");

                    // createdAt is parsed as ISO text in the device's default zone and printed in
                    // that zone as "dd-MM-yyyy HH:mm:ss".
                    DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                    DateTime datetime = new DateTime(createdAt, timeZone);
                    String dateoutput = formatter.print(datetime);

                    // other_performers is required; a non-empty array is stored as its JSON text,
                    // an empty one as an empty string.
                    JSONArray recentTracks = performData.getJSONArray("other_performers");
                    String trackrecent = "";
                    if(recentTracks.length() > 0)
                    {
                        trackrecent = recentTracks.toString();
                    }

                    // Every value in the row map is a string, so isVideo is stored as "true" or
                    // "false" and dataType is always "content".
                    performlistmap.put("dataType", "content");
                    performlistmap.put("performanceKey", performanceKey);
                    performlistmap.put("owneraccountId", accountId);
                    performlistmap.put("ownerpicUrl", picUrl);
                    performlistmap.put("ownerhandle", handle);
                    performlistmap.put("title", title);
                    performlistmap.put("artist", artist);
                    performlistmap.put("coverUrl", coverUrl);
                    performlistmap.put("createdAt", dateoutput);
                    performlistmap.put("isVideo", String.valueOf(isVideo));
                    performlistmap.put("recentTracks", trackrecent);

                    // The row's own performance key is passed next to the map; this local
                    // performanceKey hides the field of the same name inside the loop.
                    adapter.insertItem(performlistmap, performanceKey);
                }
            }
        }
        catch (JSONException e)
        {
            new SmartAuth(this, true);
            // As in the other handlers, only a failure while offset is still 0 is shown to the
            // user.
            if(offset == 0)
            {
                setError(res.getString(R.string.general_error, "parsePerformList " + e.getMessage()));
                reload(res.getString(R.string.general_error, "parsePerformList " + e.getMessage()));
            }
        }
    }

    /**
     * Dismisses any progress dialog, then shows the info panel with the message; rows already in
     * the list stay visible.
     */
    private void setError(String msg)
    {
        if(progressInfo != null)
        {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    /**
     * Offers Reload or Close; Reload finishes this activity and starts its original intent again,
     * so onCreate runs afresh with offset 0 and an empty list.
     */
    private void reload(String msg)
    {
        if(progressInfo != null)
        {
            progressInfo.diss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                finish();
                Intent i = getIntent();
                // The same performanceKey is put back, and the other extras of the original intent
                // go along with it.
                i.putExtra("performanceKey", performanceKey);
                startActivity(i);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Close only dismisses the dialog, so the error text set by setError stays on
                // screen.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is not shown once the activity is finishing, for example after the user has
        // already left the screen.
        if(!isFinishing())
        {
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow dismisses any progress dialog before finishing; other menu items go to
            // the Menu superclass.
            case android.R.id.home:
                if(progressInfo != null)
                {
                    progressInfo.diss();
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back dismisses any progress dialog first and then finishes directly instead of calling
        // the superclass.
        if(progressInfo != null)
        {
            progressInfo.diss();
        }
        finish();
    }

    @Override
    public void onDestroy()
    {
        if(facebook != null)
        {
            // The Facebook helper is released before the superclass teardown.
            facebook.destroy();
        }
        super.onDestroy();
    }
}
