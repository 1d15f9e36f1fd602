/*
 * Shows one Smule user's profile and their performances, for the accountId passed in the launching
 * intent. onCreate binds the views and, when online with a non-empty accountId, calls getProfile:
 * SmuleRedirect resolves the profile page, SmartWeb fetches its markup, and a regex pulls out the
 * embedded "user" JSON for parseProfileData. parseProfileData fills the header, follow counts and
 * saved-user button, then calls getDataServer for the first page of performances. getDataServer,
 * parseDataSmule and parsePerformList turn each page into adapter rows plus separate video and
 * audio playlists, and store the paging state that a scroll to the bottom uses to fetch the next
 * page. The floating button opens a dialog whose menuPlay builds a playlist for MoviePlayer or
 * MusicPlayer, and first-page failures show a dialog that can restart the activity.
 */
package com.downloader.smule.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.adapter.PerformListAdapter;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartBitmap;
import com.downloader.smule.utils.SmartWeb;
import com.downloader.smule.utils.SmuleDecrypt;
import com.downloader.smule.utils.SmuleRedirect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformList extends Menu
{
    private String TAG = getClass().getSimpleName();
    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;
    private String accountId;
    private String handleName;
    /**
     * Becomes true only after a page reports a positive next_offset; the scroll listener fetches
     * another page only while this is true.
     */
    private boolean loadmore = false;
    /**
     * Starts at 0 and then holds the last next_offset received. Several error paths treat offset
     * == 0 as "still on the first page": they show the reload dialog there and stay silent on
     * later pages.
     */
    private int offset = 0;
    /**
     * Set when a request starts and cleared when its response arrives. This stops repeated
     * bottom-of-scroll events from starting a second request for the same page.
     */
    private boolean onLoading = false;
    private Dialog menuDialog;
    private ProgressInfo progressInfo;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumbPicture;
    private LinearLayout info;
    private TextView textinfo;
    private FloatingActionButton menuOption;
    private PerformListAdapter adapter;
    /**
     * videoitems and audioitems grow with every parsed page and keep load order. copyvideo and
     * copyaudio are refilled from them in menuPlay and are the only lists that get shuffled.
     */
    private ArrayList<HashMap<String, String>> videoitems;
    private ArrayList<HashMap<String, String>> copyvideo;
    private ArrayList<HashMap<String, String>> audioitems;
    private ArrayList<HashMap<String, String>> copyaudio;
    private LinearLayout msgInfo;
    private TextView textmsgInfo;
    private CardView cardview;
    private TextView userBlurb;
    private TextView userFollow;
    private TextView userFollowing;
    private UsersDB usersDB;
    private Button addusersbutton;
    private DownloadDB downloadDB;
    private Facebook facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performlist);

        // Kept as a field so the anonymous listeners and callbacks below can build Intents, Toasts
        // and dialogs.
        context = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);
        downloadDB = new DownloadDB(this);
        usersDB = new UsersDB(this);
        facebook = new Facebook(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(toolbar != null)
            toolbar.setTitle(res.getString(R.string.performlist_title));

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
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        cardview = (CardView) findViewById(R.id.cardview);
        userBlurb = (TextView) findViewById(R.id.userBlurb);
        userFollow = (TextView) findViewById(R.id.userFollow);
        userFollowing = (TextView) findViewById(R.id.userFollowing);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        addusersbutton = (Button) findViewById(R.id.addusersbutton);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Nested scrolling is turned off on the list, so paging is detected by the
        // NestedScrollView listener further down rather than by the RecyclerView.
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        menuOption = (FloatingActionButton) findViewById(R.id.menuOption);

        // The adapter owns this list from here on; rows are added later only through
        // adapter.insertItem in parsePerformList.
        ArrayList<HashMap<String, String>> performlistitems = new ArrayList<>();
        videoitems = new ArrayList<>();
        copyvideo = new ArrayList<>();
        audioitems = new ArrayList<>();
        copyaudio = new ArrayList<>();

        msgInfo = (LinearLayout) findViewById(R.id.msgInfo);
        textmsgInfo = (TextView) findViewById(R.id.textmsgInfo);

        // One dialog is created and reused for the whole activity. menuPlay re-binds its
        // checkboxes and click listeners every time the button is tapped.
        menuDialog = new Dialog(this);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_play);
        menuOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // menuPlay runs before show so the dialog reflects the video and audio lists as
                // they are at this moment, including pages loaded since the last tap.
                menuPlay();

                if(!menuDialog.isShowing() && !isFinishing())
                    menuDialog.show();
            }
        });

        Drawable default_icon = new ImageVector().getDrawable(context, res, R.drawable.default_icon);
        adapter = new PerformListAdapter(this, performlistitems, res, facebook, default_icon);
        recyclerView.setAdapter(adapter);

        // When offline, only the no-internet panel is shown. accountId is never read, so no
        // profile or list request is made.
        if(!globalUtils.isOnline())
            noinet.setVisibility(View.VISIBLE);
        else
        {
            // The static reference is null until MainActivity has set it, so ads and analytics are
            // skipped in that case.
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
                accountId = intent.getStringExtra("accountId");

                // A missing or empty accountId goes straight to the error panel, and no scroll
                // listener is attached.
                if(accountId != null && !accountId.isEmpty())
                {
                    getProfile();

                    if(nestedScroll != null)
                    {
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
                        {
                            @Override
                            public void onScrollChange(NestedScrollView scrollView, int x, int y, int oldx, int oldy)
                            {
                                // diff is the bottom edge of the last child minus the bottom of
                                // the visible area. For example, child bottom 2400, view height
                                // 800 and scrollY 1600 give 0, which means the end is reached.
                                // Only an exact 0 triggers a fetch.
                                View view = scrollView.getChildAt(scrollView.getChildCount()-1);
                                int diff = (view.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));

                                if(diff == 0)
                                {
                                    // Both flags must allow the fetch: loadmore says another page
                                    // exists, and !onLoading says no request is already in flight.
                                    if(loadmore && !onLoading)
                                        getDataServer();
                                }
                            }
                        });
                    }
                }
                else
                    setError(res.getString(R.string.general_error, TAG+" accountId null"));
            }
            else
                setError(res.getString(R.string.general_error, TAG+" Intent null"));
        }
    }

    private void getProfile()
    {
        // The profile URL is built from accountId alone. SmuleRedirect resolves it to directUrl,
        // and SmartWeb then downloads that page's markup.
        String profileUrl = "https://www.smule.com/profile/"+accountId;

        SmuleRedirect smuleRedirect = new SmuleRedirect(this, profileUrl, new SmuleRedirect.DirectResponse()
        {
            @Override
            public void onDirectStart()
            {
                // The progress indicator is shown here and again in onWebStart. It is dismissed
                // later by setError, setInfoError, reload, or getDataServer's response.
                if(progressInfo != null)
                {
                    progressInfo.setMsg(res.getString(R.string.performlist_getprofile));
                    progressInfo.showing();
                }
            }

            @Override
            public void onDirectFinish(String directUrl, int httpCode)
            {
                if(directUrl != null && !directUrl.isEmpty())
                {
                    SmartWeb smartWeb = new SmartWeb(context, directUrl, new SmartWeb.WebResponse()
                    {
                        @Override
                        public void onWebStart()
                        {
                            if(progressInfo != null)
                            {
                                progressInfo.setMsg(res.getString(R.string.performlist_getprofile));
                                progressInfo.showing();
                            }
                        }

                        @Override
                        public void onWebFinish(String markup)
                        {
                            if(markup != null && !markup.isEmpty())
                            {
                                // The non-greedy group takes the text between "user": and the
                                // first ,"followingConfig" that follows it. For example, markup
                                // containing "user":{"handle":"a"},"followingConfig" gives the
                                // group {"handle":"a"}, which is then parsed as a JSONObject.
                                Pattern pattern = Pattern.compile("\"user\":(.*?),\"followingConfig\"");
                                Matcher matcher = pattern.matcher(markup);

                                if(matcher.find())
                                {
                                    String data = matcher.group(1);

                                    try
                                    {
                                        JSONObject jsonData = new JSONObject(data);
                                        parseProfileData(jsonData);
                                    }
                                    catch(JSONException e)
                                    {
                                        // Each failure calls both methods: the error panel is
                                        // filled in, and the reload dialog is shown over it. If
                                        // the user picks Close, the panel stays visible.
                                        setError(res.getString(R.string.general_error, TAG+" getProfile parse user data failed "+accountId));
                                        reload(res.getString(R.string.general_error, TAG+" getProfile parse user data failed "+accountId));
                                    }
                                }
                                else
                                {
                                    setError(res.getString(R.string.general_error, TAG+" getProfile user data not found "+accountId));
                                    reload(res.getString(R.string.general_error, TAG+" getProfile user data not found "+accountId));
                                }
                            }
                            else
                            {
                                setError(res.getString(R.string.general_error, TAG+" getProfile data null "+accountId));
                                reload(res.getString(R.string.general_error, TAG+" getProfile data null "+accountId));
                            }
                        }
                    });

                    smartWeb.execute();
                }
                else
                {
                    // The HTTP status code from the redirect step is included in the message so a
                    // failed resolve can be told apart from an empty page.
                    setError(res.getString(R.string.general_error, TAG+" getProfile directUrl null or empty, httpCode "+httpCode));
                    reload(res.getString(R.string.general_error, TAG+" getProfile directUrl null or empty, httpCode "+httpCode));
                }
            }
        });

        smuleRedirect.execute();
    }

    private void parseProfileData(JSONObject jsonData)
    {
        try
        {
            // Nothing happens unless the object has account_id. In that case no header is filled
            // in and getDataServer is never called.
            if(jsonData.has("account_id"))
            {
                // getString throws when pic_url is absent. The catch at the end of this method
                // then skips everything after it, including the first page request.
                String picUrl = jsonData.getString("pic_url");

                if(picUrl != null && !picUrl.isEmpty())
                {
                    // The picture loads asynchronously, so the handle, counts and list below are
                    // filled in before the image arrives. A null bitmap leaves the default image
                    // and the app bar unchanged.
                    SmartBitmap smartBitmap = new SmartBitmap(this, picUrl, new SmartBitmap.onBitmapResponse()
                    {
                        @Override
                        public void onBitmapComplete(Bitmap bitmap, String error)
                        {
                            if(bitmap != null)
                            {
                                thumbPicture.setImageBitmap(bitmap);

                                // The offset adjustment is posted so it runs after the new image
                                // has gone through layout, not while the bitmap is still being
                                // set.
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

                handleName = jsonData.getString("handle");
                collapsingToolbarLayout.setTitleEnabled(true);
                collapsingToolbarLayout.setTitle(handleName);

                // The counts are read as strings and passed unchanged into the formatted labels.
                String following = jsonData.getString("followees");
                String followers = jsonData.getString("followers");

                cardview.setVisibility(View.VISIBLE);
                userFollow.setText(res.getString(R.string.performlist_follower, followers));
                userFollow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Follow receives the same accountId and handle from both buttons; only
                        // followType differs, "follower" here and "following" below.
                        Intent intent = new Intent(context, Follow.class);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("handle", handleName);
                        intent.putExtra("followType", "follower");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });

                userFollowing.setText(res.getString(R.string.performlist_following, following));
                userFollowing.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(context, Follow.class);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("handle", handleName);
                        intent.putExtra("followType", "following");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                });

                // A user already in UsersDB gets its stored picture and handle refreshed, and only
                // when pic_url is non-empty. An unknown user gets the add button instead.
                if(usersDB.isExists(accountId))
                {
                    if(picUrl != null && !picUrl.isEmpty())
                        usersDB.updateData(accountId, picUrl, handleName);
                }
                else
                {
                    addusersbutton.setVisibility(View.VISIBLE);
                    addusersbutton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The add call stores the picUrl and handleName captured when the
                            // profile was parsed. On success the button hides, so the same user
                            // cannot be added twice from this screen.
                            boolean success = usersDB.add(accountId, picUrl, handleName);

                            if(success)
                            {
                                addusersbutton.setVisibility(View.GONE);
                                Toast.makeText(context, res.getString(R.string.saveuser_success, handleName), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                String error = usersDB.getError();
                                // usersDB.getError can return null, so a fixed text stands in and
                                // the toast always has something to show.
                                if(error == null) error = "Unknow Error";
                                Toast.makeText(context, res.getString(R.string.saveuser_failed, handleName, error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // A JSON null blurb is reported by isNull, so getString is reached only for a real
                // value. An empty blurb also leaves the view hidden.
                if(jsonData.has("blurb"))
                {
                    if(!jsonData.isNull("blurb"))
                    {
                        String blurb = jsonData.getString("blurb");

                        if(blurb != null && !blurb.isEmpty())
                        {
                            userBlurb.setVisibility(View.VISIBLE);
                            userBlurb.setText(blurb);
                        }
                    }
                }

                // The first page is requested only here, after handleName is set, because the
                // performances URL is built from the handle, not from accountId.
                getDataServer();
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void getDataServer()
    {
        // Set before the request so the scroll listener cannot start a second fetch while this one
        // runs.
        onLoading = true;
        // The same offset value fills both the offset and size parameters. For example, the first
        // call sends offset=0&size=0, and after next_offset 20 the next call sends
        // offset=20&size=20.
        String performUrl = "https://www.smule.com/"+handleName+"/performances/json?offset="+offset+"&size="+offset;

        SmartWeb smartWeb = new SmartWeb(this, performUrl, new SmartWeb.WebResponse()
        {
            @Override
            public void onWebStart()
            {
                if(progressInfo != null)
                {
                    progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                    progressInfo.showing();
                }
            }

            @Override
            public void onWebFinish(String data)
            {
                // Cleared before parsing so a later scroll can try again even if this response
                // fails to parse.
                onLoading = false;

                if(progressInfo != null)
                    progressInfo.diss();

                if(data != null && !data.isEmpty())
                {
                    try
                    {
                        JSONObject jsonData = new JSONObject(data);
                        parseDataSmule(jsonData);
                    }
                    catch(JSONException e)
                    {
                        // Only a first-page failure offers reload. A later page that fails leaves
                        // offset and loadmore unchanged, so the next scroll to the bottom requests
                        // the same page again.
                        if(offset == 0)
                        {
                            reload(res.getString(R.string.general_error, "getDataServer parse data failed"));
                        }
                    }
                }
                else
                {
                    if(offset == 0)
                    {
                        reload(res.getString(R.string.general_error, "getDataServer get data failed"));
                    }
                }
            }
        });

        smartWeb.execute();
    }

    private void parseDataSmule(JSONObject jsonData)
    {
        try
        {
            if(jsonData.has("list") && !jsonData.isNull("list"))
            {
                JSONArray performanceIcons = jsonData.getJSONArray("list");

                // The play button appears once any page has entries, even if every entry is later
                // filtered out by app type.
                if(performanceIcons.length() != 0)
                {
                    menuOption.setVisibility(View.VISIBLE);

                    // A missing next_offset, or a value of 0 or less, ends paging. For example,
                    // next_offset 20 sets offset 20 and keeps paging on, while -1 sets loadmore
                    // false and leaves offset where it was.
                    if(jsonData.has("next_offset"))
                    {
                        int next = jsonData.getInt("next_offset");

                        if(next > 0)
                        {
                            loadmore = true;
                            offset = next;
                        }
                        else
                            loadmore = false;
                    }
                    else
                        loadmore = false;

                    // Paging state is updated before the rows are parsed, so inside
                    // parsePerformList offset already holds the next page's value.
                    parsePerformList(performanceIcons);
                }
                else
                {
                    // An empty list on the first page shows the "no performances" message. An
                    // empty later page just stops paging.
                    if(offset == 0)
                        setInfoError(res.getString(R.string.performlist_perform_zero));
                    else
                        loadmore = false;
                }
            }
            else
            {
                if(offset == 0)
                    reload(res.getString(R.string.general_error, "parseDataSmule parse data list failed"));
            }
        }
        catch(JSONException e)
        {
            if(offset == 0)
                reload(res.getString(R.string.general_error, "parseDataSmule "+e.getMessage()));
        }
    }

    private void parsePerformList(JSONArray performanceIcons)
    {
        try
        {
            // Entries are handled in array order. A JSONException on any entry ends the loop, but
            // the rows and playlist items added before it stay in place.
            for(int i = 0; i < performanceIcons.length(); i++)
            {
                JSONObject performData = performanceIcons.getJSONObject(i);
                String app = performData.getString("app_uid");

                // Only entries whose app_uid is exactly "sing" or "sing_google" become rows; all
                // others are skipped without a message.
                if(StringUtils.equals(app, "sing") || StringUtils.equals(app, "sing_google"))
                {
                    HashMap<String, String> performlistmap = new HashMap<>();
                    HashMap<String, String> videomap = new HashMap<>();
                    HashMap<String, String> audiomap = new HashMap<>();

                    String performanceKey = performData.getString("key");
                    String title = "";

                    // title, artist and message are optional and default to "". key, stats,
                    // cover_url, created_at, performed_by and type are required, so their getters
                    // throw when the field is absent.
                    if(performData.has("title"))
                        title = performData.getString("title");

                    String artist = "";

                    if(performData.has("artist"))
                        artist = performData.getString("artist");

                    String message = "";

                    if(performData.has("message"))
                        message = performData.getString("message");

                    int totalLoves = 0;
                    int totalListens = 0;

                    // Counts stay 0 when total_loves or total_listens is absent or JSON null.
                    JSONObject stats = performData.getJSONObject("stats");

                    if(stats.has("total_loves"))
                        if(!stats.isNull("total_loves"))
                            totalLoves = stats.getInt("total_loves");

                    if(stats.has("total_listens"))
                        if(!stats.isNull("total_listens"))
                            totalListens = stats.getInt("total_listens");

                    String coverUrl = performData.getString("cover_url");

                    if(coverUrl == null || coverUrl.isEmpty())
                        coverUrl = "";

                    String createdAt = performData.getString("created_at");
                    String performed_by = performData.getString("performed_by");
                    int childCount = 0;

                    // Any performed_by containing "collab", which includes "collabs", gets its
                    // count from globalUtils.getCollab. Otherwise childCount stays 0.
                    if(StringUtils.containsIgnoreCase(performed_by, "collabs"))
                        childCount = globalUtils.getCollab(performed_by);
                    else if(StringUtils.containsIgnoreCase(performed_by, "collab"))
                        childCount = globalUtils.getCollab(performed_by);

                    String getType = performData.getString("type");
                    boolean isVideo = StringUtils.equals(getType, "video");
                    DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                    // HH is the 24-hour field. The created_at string is parsed as ISO text and
                    // printed in the device's default zone.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                    DateTime datetime = new DateTime(createdAt, timeZone);
                    String dateoutput = formatter.print(datetime);
                    String videoRenderedMp4Url = null;

                    if(performData.has("video_media_mp4_url"))
                    {
                        String video_media_mp4_url = performData.getString("video_media_mp4_url");
                        // A value is kept only when SmuleDecrypt returns a non-empty string
                        // starting with "http" in any case. Otherwise videoRenderedMp4Url stays
                        // null and the item goes into no video playlist.
                        String url = new SmuleDecrypt().getUrl(video_media_mp4_url);

                        if(url != null && !url.isEmpty() && StringUtils.startsWithIgnoreCase(url, "http"))
                        {
                            videoRenderedMp4Url = url;

                            // A finished local download replaces the remote URL. Video downloads
                            // are looked up by the bare performance key, while audio below uses
                            // the key plus "audio", so key "abc" is checked as "abc" and
                            // "abcaudio".
                            String defaultpath = checkLocalFile(performanceKey);

                            if(defaultpath != null)
                                videoRenderedMp4Url = defaultpath;
                        }
                    }

                    String shortTermRenderedUrl = null;

                    if(performData.has("media_url"))
                    {
                        String media_url = performData.getString("media_url");
                        String url = new SmuleDecrypt().getUrl(media_url);

                        if(url != null && !url.isEmpty() && StringUtils.startsWithIgnoreCase(url, "http"))
                        {
                            shortTermRenderedUrl = url;

                            String defaultpath = checkLocalFile(performanceKey+"audio");

                            if(defaultpath != null)
                                shortTermRenderedUrl = defaultpath;
                        }
                    }

                    // These details are bundled as one JSON string in the row map under
                    // "jsondata". Here createdAt is the formatted local time, not the raw server
                    // value.
                    JSONObject jsondata = new JSONObject();
                    jsondata.put("accountId", accountId);
                    jsondata.put("title", title);
                    jsondata.put("artist", artist);
                    jsondata.put("message", message);
                    jsondata.put("coverUrl", coverUrl);
                    jsondata.put("totalLoves", totalLoves);
                    jsondata.put("totalListens", totalListens);
                    jsondata.put("createdAt", dateoutput);
                    jsondata.put("childCount", childCount);
                    jsondata.put("video", isVideo);

                    // Every map value is a String, so childCount and isVideo are stored as text,
                    // for example "2" and "true".
                    performlistmap.put("dataType", "content");
                    performlistmap.put("performanceKey", performanceKey);
                    performlistmap.put("title", title);
                    performlistmap.put("artist", artist);
                    performlistmap.put("coverUrl", coverUrl);
                    performlistmap.put("createdAt", dateoutput);
                    performlistmap.put("childCount", String.valueOf(childCount));
                    performlistmap.put("isVideo", String.valueOf(isVideo));
                    performlistmap.put("jsondata", jsondata.toString());

                    //======= add item to Adapter =======
                    adapter.insertItem(performlistmap, performanceKey);
                    //===================================

                    if(isVideo && videoRenderedMp4Url != null && !videoRenderedMp4Url.isEmpty())
                    {
                        // A video playlist item needs both type "video" and a usable URL. Audio
                        // items below need only a media URL, so video performances can appear in
                        // the audio list too.
                        videomap.put("performanceKey", performanceKey);
                        videomap.put("title", title);
                        videomap.put("videoRenderedMp4Url", videoRenderedMp4Url);
                        videomap.put("coverUrl", coverUrl);
                        videoitems.add(videomap);
                    }

                    if(shortTermRenderedUrl != null && !shortTermRenderedUrl.isEmpty())
                    {
                        audiomap.put("performanceKey", performanceKey);
                        audiomap.put("title", title);
                        audiomap.put("shortTermRenderedUrl", shortTermRenderedUrl);
                        audiomap.put("coverUrl", coverUrl);
                        audioitems.add(audiomap);
                    }
                }
            }
        }
        catch(JSONException e)
        {
            if(offset == 0)
                reload(res.getString(R.string.general_error, "parsePerformList "+e.getMessage()));
        }
    }

    /**
     * Returns the full local path only when a download record exists, its filename, path and state
     * are all non-empty, state is "FINISHED", and the file exists with a length above zero. Every
     * other case returns null, and the caller then keeps the remote URL.
     */
    @Nullable
    private String checkLocalFile(String filename)
    {
        if(downloadDB.check(filename))
        {
            HashMap<String, String> data = downloadDB.getFilePathSize(filename);

            String name = data.get("filename");
            String path = data.get("path");
            String state = data.get("state");

            if(name != null && !name.isEmpty())
            {
                if(path != null && !path.isEmpty())
                {
                    if(state != null && !state.isEmpty())
                    {
                        if(StringUtils.equals(state, "FINISHED"))
                        {
                            // The path is the stored directory and filename joined with "/". For
                            // example, path "dir" and name "a.mp4" give "dir/a.mp4", which is also
                            // the returned value.
                            File cektFile = new File(path+"/"+name);

                            if(cektFile.exists())
                            {
                                if(cektFile.length() != 0)
                                    return path+"/"+name;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs on every tap of the floating button, so the checkbox states, copies and click listeners
     * always reflect the lists loaded so far.
     */
    private void menuPlay()
    {
        RelativeLayout contentVideo = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);
        final LinearLayout layout_checkbox_video = (LinearLayout) menuDialog.findViewById(R.id.layout_checkbox_video);
        final CheckBox checkbox_video = (CheckBox) menuDialog.findViewById(R.id.checkbox_video);
        RelativeLayout contentAudio = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);
        final LinearLayout layout_checkbox_audio = (LinearLayout) menuDialog.findViewById(R.id.layout_checkbox_audio);
        final CheckBox checkbox_audio = (CheckBox) menuDialog.findViewById(R.id.checkbox_audio);

        // With exactly one video, shuffling is pointless, so the checkbox is dimmed and made
        // unclickable, and tapping its row explains why. Zero or several videos leave it enabled.
        if(videoitems.size() == 1)
        {
            checkbox_video.setClickable(false);
            checkbox_video.setAlpha(0.4F);
            layout_checkbox_video.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(context, res.getString(R.string.menu_play_single_content), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            checkbox_video.setClickable(true);
            checkbox_video.setAlpha(1F);
            layout_checkbox_video.setOnClickListener(null);
        }

        if(audioitems.size() == 1)
        {
            checkbox_audio.setClickable(false);
            checkbox_audio.setAlpha(0.4F);
            layout_checkbox_audio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(context, res.getString(R.string.menu_play_single_content), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            checkbox_audio.setClickable(true);
            checkbox_audio.setAlpha(1F);
            layout_checkbox_audio.setOnClickListener(null);
        }

        // The copies are refreshed only when there is more than one item. They are shuffled and
        // cleared on play, which keeps videoitems and audioitems in load order.
        if(videoitems.size() > 1)
        {
            if(copyvideo.size() != 0)
                copyvideo.clear();

            for(int i = 0; i < videoitems.size(); i++)
            {
                copyvideo.add(videoitems.get(i));
            }
        }

        if(audioitems.size() > 1)
        {
            if(copyaudio.size() != 0)
                copyaudio.clear();

            for(int i = 0; i < audioitems.size(); i++)
            {
                copyaudio.add(audioitems.get(i));
            }
        }

        // Setting the listener again each time replaces the previous one, so only one handler is
        // ever attached.
        contentVideo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty list shows a toast and the dialog stays open; otherwise the dialog is
                // dismissed before the playlist is built.
                if(videoitems.size() > 0)
                {
                    try
                    {
                        menuDialog.dismiss();

                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();

                        if(checkbox_video.isChecked())
                        {
                            // The shuffle reorders only the copy. It is emptied after use and
                            // refilled from videoitems the next time menuPlay runs.
                            Collections.shuffle(copyvideo);

                            for(int i = 0; i < copyvideo.size(); i++)
                            {
                                HashMap<String, String> videos = copyvideo.get(i);
                                JSONObject data = new JSONObject();
                                // Each playlist entry maps the stored fields to the player's keys:
                                // videoRenderedMp4Url becomes videoUrl, coverUrl becomes
                                // videoThumb, and title becomes videoTitle.
                                data.put("videoUrl", videos.get("videoRenderedMp4Url"));
                                data.put("videoThumb", videos.get("coverUrl"));
                                data.put("videoTitle", videos.get("title"));
                                jsonArray.put(data);
                            }

                            copyvideo.clear();
                            jsonObject.put("list", jsonArray);
                        }
                        else
                        {
                            System.out.println(videoitems);
                            for(int i = 0; i < videoitems.size(); i++)
                            {
                                HashMap<String, String> videos = videoitems.get(i);
                                JSONObject data = new JSONObject();
                                data.put("videoUrl", videos.get("videoRenderedMp4Url"));
                                data.put("videoThumb", videos.get("coverUrl"));
                                data.put("videoTitle", videos.get("title"));
                                jsonArray.put(data);
                            }

                            jsonObject.put("list", jsonArray);
                        }

                        // The player receives the playlist as a JSON string of the form
                        // {"list":[...]} and always starts at position 0.
                        Intent intent = new Intent(context, MoviePlayer.class);
                        intent.putExtra("playlist", jsonObject.toString());
                        intent.putExtra("position", 0);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                    catch(JSONException e)
                    {
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(context, res.getString(R.string.menu_play_content_empty), Toast.LENGTH_LONG).show();
            }
        });

        // Works the same way as the video handler, using audioitems and copyaudio and the
        // audioUrl, audioThumb and audioTitle keys, and opens MusicPlayer instead.
        contentAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(audioitems.size() > 0)
                {
                    try
                    {
                        menuDialog.dismiss();

                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();

                        if(checkbox_audio.isChecked())
                        {
                            Collections.shuffle(copyaudio);

                            for(int i = 0; i < copyaudio.size(); i++)
                            {
                                HashMap<String, String> audios = copyaudio.get(i);
                                JSONObject data = new JSONObject();
                                data.put("audioUrl", audios.get("shortTermRenderedUrl"));
                                data.put("audioThumb", audios.get("coverUrl"));
                                data.put("audioTitle", audios.get("title"));
                                jsonArray.put(data);
                            }

                            copyaudio.clear();
                            jsonObject.put("list", jsonArray);
                        }
                        else
                        {
                            System.out.println(audioitems);
                            for(int i = 0; i < audioitems.size(); i++)
                            {
                                HashMap<String, String> audios = audioitems.get(i);
                                JSONObject data = new JSONObject();
                                data.put("audioUrl", audios.get("shortTermRenderedUrl"));
                                data.put("audioThumb", audios.get("coverUrl"));
                                data.put("audioTitle", audios.get("title"));
                                jsonArray.put(data);
                            }

                            jsonObject.put("list", jsonArray);
                        }

                        Intent intent = new Intent(context, MusicPlayer.class);
                        intent.putExtra("playlist", jsonObject.toString());
                        intent.putExtra("position", 0);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                    catch(JSONException e)
                    {
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(context, res.getString(R.string.menu_play_content_empty), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for fatal load errors. It hides the progress indicator, shows the info panel and
     * collapses the app bar without animation so the message is visible.
     */
    private void setError(String msg)
    {
        if(progressInfo != null)
            progressInfo.diss();

        info.setVisibility(View.VISIBLE);
        appbarLayout.setExpanded(false, false);
        textinfo.setText(msg);
    }

    /**
     * Used for non-fatal messages such as an empty performance list. It hides the progress
     * indicator and shows msgInfo, leaving the app bar as it is.
     */
    private void setInfoError(String msg)
    {
        if(progressInfo != null)
            progressInfo.diss();

        msgInfo.setVisibility(View.VISIBLE);
        textmsgInfo.setText(msg);
    }

    /**
     * Reload finishes this activity and starts it again with the same intent, with accountId put
     * back in, so the whole profile and paging sequence restarts from offset 0. Close only
     * dismisses the dialog and keeps the current screen.
     */
    private void reload(String msg)
    {
        if(progressInfo != null)
            progressInfo.diss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                finish();
                Intent intent = getIntent();
                intent.putExtra("accountId", accountId);
                startActivity(intent);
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

        AlertDialog alert = builder.create();

        // Showing a dialog while the activity is finishing would fail, so the dialog is skipped in
        // that case.
        if(!isFinishing())
            alert.show();
    }

    /**
     * The toolbar's up arrow closes this screen directly, without navigating to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back always finishes this activity without calling super.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * The Facebook helper is released before the superclass tears down the activity.
     */
    @Override
    public void onDestroy()
    {
    	if(facebook != null)
    		facebook.destroy();

    	super.onDestroy();
    }
}
