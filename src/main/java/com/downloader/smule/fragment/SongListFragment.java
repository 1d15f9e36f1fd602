/*
 * Shows a paged list of performances for the key and type passed in the fragment arguments.
 * Loading runs in two steps: getDataServer posts a JSON request with the stored session token and
 * the current offset, and on success passes the returned apiurl, data and ua to getDataSmule. Its
 * result goes through parseDataSmule and parsePerformList, which insert one map row per
 * performance into the shared adapter. The fields loadmore, offset and onLoading are shared by
 * these callbacks and the scroll listener, which asks for the next page only at the bottom of the
 * scroll view. Error text is shown only while offset is still 0.
 */
package com.downloader.smule.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.activity.SongList;
import com.downloader.smule.adapter.SongListAdapter;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartConnection;
import com.downloader.smule.utils.SmartJson;
import com.downloader.smule.utils.SmartPreferences;
import com.downloader.smule.utils.SmartSmule;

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

public class SongListFragment extends Fragment {

    /**
     * Message panel that setError makes visible, together with the text view inside it.
     */
    private LinearLayout info;
    private TextView textinfo;

    /**
     * Set once from the fragment arguments and sent unchanged with every page request.
     */
    private String key;
    private String type;
    /**
     * OAuth token read from SmartPreferences; no request is made when it is null or empty.
     */
    private String sessionToken;

    private Resources res;
    private String TAG = getClass().getSimpleName();
    private ProgressInfo progressInfo;
    private SongListAdapter adapter;

    /**
     * True only after a non-empty page that reported a positive "next" value.
     */
    private boolean loadmore = false;
    /**
     * Paging cursor sent to the server; starts at 0 and takes the last positive "next" value, so 0
     * means the first page.
     */
    private int offset = 0;
    /**
     * Set while a request is running and cleared in each finish callback, so scrolling cannot
     * start a second request at the same time.
     */
    private boolean onLoading = false;

    public SongListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);

        res = getResources();
        progressInfo = new ProgressInfo(getActivity());
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);
        NestedScrollView nestedScroll = (NestedScrollView) view.findViewById(R.id.nestedScrollView);

        RecyclerView songlistRecycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        songlistRecycler.setLayoutManager(linear);
        // Hands scrolling to the enclosing NestedScrollView, whose scroll listener below drives
        // paging.
        songlistRecycler.setNestedScrollingEnabled(false);

        Facebook facebook = SongList.facebook;
        // Starts empty; rows are added later through adapter.insertItem.
        ArrayList<HashMap<String, String>> songitem = new ArrayList<HashMap<String, String>>();

        Drawable defaulticon = new ImageVector().getDrawable(
                getActivity(),
                res,
                R.drawable.default_icon
        );
        adapter = new SongListAdapter(getActivity(), songitem, facebook, res, defaulticon);


        songlistRecycler.setAdapter(adapter);

        // Loading needs non-empty "key" and "type" arguments, with type equal to "all" or "video";
        // otherwise only an error is shown.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            key = bundle.getString("key", null);
            type = bundle.getString("type", null);

            if (key == null || key.isEmpty() || type == null || type.isEmpty()) {
                setError(res.getString(R.string.general_error, "key or type null"));

            } else if (!StringUtils.equals(type, "all") && !StringUtils.equals(type, "video")) {
                setError(res.getString(R.string.general_error, "invalid type song. " + type));

            } else {
                sessionToken = smartPreferences.get_oauth();
                if (sessionToken == null || sessionToken.isEmpty()) {
                    // With no token, SmartAuth is started and the error is shown, but no request
                    // is sent.
                    new SmartAuth(getActivity(), true);
                    setError(res.getString(R.string.general_error, TAG + " sessionToken null"));

                } else {
                    // Loads the first page with offset 0 before the paging listener is attached.
                    getDataServer();
                    if (nestedScroll != null) {
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView v, int scrollX,
                                                       int scrollY, int oldScrollX, int oldScrollY) {
                                View view = v.getChildAt(v.getChildCount() - 1);
                                // Distance from the visible bottom to the end of the content. For
                                // example, a child bottom of 2000, a height of 800 and scrollY
                                // 1200 give 0, so the next page loads. Only an exact 0 counts.
                                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                                if (diff == 0) { // load more when scroll to bottom
                                    if (loadmore && !onLoading) {
                                        // load more
                                        getDataServer();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else {
            setError(res.getString(R.string.general_error, "bundle null"));
        }


        return view;
    }


    /**
     * First step: asks the app server for the Smule request details for the current offset. Data
     * goes on to getDataSmule only when "error" is false and "apiurl", "ua" and "data" are all
     * present and non-null.
     */
    private void getDataServer() {

        // Set before the request so the scroll listener does not start another one while it runs.
        onLoading = true;
        try {
            JSONObject json = new JSONObject();
            json.put("action", "getSongList");
            json.put("sessionToken", sessionToken);
            json.put("arrKey", key);
            json.put("offset", offset);
            json.put("type", type);

            SmartConnection smartConnection = new SmartConnection(
                    getActivity(),
                    json.toString(),
                    new SmartConnection.SmartResponse() {
                        @Override
                        public void onConnectionStart() {
                            if (progressInfo != null) {
                                progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                                progressInfo.showing();
                            }
                        }

                        @Override
                        public void onConnectionFinish(JSONObject smartContent) {
                            // Cleared here and set again by getDataSmule when the second step
                            // starts.
                            onLoading = false;
                            if (progressInfo != null) {
                                progressInfo.diss();
                            }
                            if (smartContent != null) {
                                try {
                                    // Throws if "error" is missing or not a boolean; the catch
                                    // below handles it.
                                    boolean error = smartContent.getBoolean("error");
                                    if (!error) {
                                        if (
                                                (smartContent.has("apiurl") && !smartContent.isNull("apiurl")) &&
                                                        (smartContent.has("ua") && !smartContent.isNull("ua")) &&
                                                        (smartContent.has("data") && !smartContent.isNull("data"))
                                                ) {
                                            String apiurl = smartContent.getString("apiurl");
                                            String ua = smartContent.getString("ua");
                                            String data = smartContent.getString("data");

                                            getDataSmule(apiurl, data, ua);

                                        } else {
                                            if (offset == 0) {
                                                setError(res.getString(R.string.general_error, "getDataServer data not complete " + smartContent.toString()));
                                            }
                                        }

                                    } else {
                                        if (offset == 0) {
                                            // A missing "msg" throws and is reported through the
                                            // catch below.
                                            String msg = smartContent.getString("msg");
                                            if (msg == null)
                                                msg = "#1 Unknow error, key " + key;

                                            setError(res.getString(R.string.general_error, msg));
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (offset == 0) {
                                        setError(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
                                    }
                                }
                            } else if (offset == 0) {
                                setError(res.getString(R.string.general_error, "getDataServer smartContent null"));
                            }
                        }
                    });
            smartConnection.execute();

        } catch (JSONException e) {
            // Reached when building the request JSON fails; nothing is sent.
            if (offset == 0) {
                setError(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
            }
        }
    }

    /**
     * Second step: sends the server-supplied data to apiurl with the given user agent through
     * SmartSmule, then parses a successful reply.
     */
    private void getDataSmule(String apiurl, String data, String ua) {
        onLoading = true;
        final SmartSmule smartSmule = new SmartSmule(
                getActivity(),
                apiurl,
                data,
                ua,
                new SmartSmule.SmuleResponse() {
                    @Override
                    public void onSmuleStart() {
                        if (progressInfo != null) {
                            progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                            progressInfo.showing();
                        }
                    }

                    @Override
                    public void onSmuleFinish(JSONObject smuleContent) {
                        onLoading = false;

                        if (progressInfo != null) {
                            progressInfo.diss();
                        }

                        if (smuleContent != null) {
                            SmartJson smartJson = new SmartJson(smuleContent);
                            if (!smartJson.jsonError()) {
                                parseDataSmule(smartJson.getData());
                            } else {
                                // SmartAuth is started on every Smule error, whatever the page;
                                // the message is shown only on the first page.
                                new SmartAuth(getActivity(), true);
                                if (offset == 0) {
                                    int jsonCode = smartJson.getCode();
                                    String jsonMsg = smartJson.getMsg();
                                    setError(res.getString(R.string.general_error, "getDataSmule Error Code " + jsonCode + "\nError Msg " + jsonMsg));
                                }
                            }

                        } else {
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "getDataSmule smuleContent null"));
                            }
                        }
                    }
                }
        );
        smartSmule.execute();
    }

    /**
     * Reads the page array and the paging cursor. When "performanceIcons" is absent, nothing
     * changes, including loadmore.
     */
    private void parseDataSmule(JSONObject jsonData) {

        try {

            if (jsonData.has("performanceIcons")) {
                JSONArray performanceIcons = jsonData.getJSONArray("performanceIcons");
                if (performanceIcons.length() != 0) {

                    if (jsonData.has("next")) {
                        // For example, next 20 sets loadmore and offset 20, so the next scroll
                        // request asks for offset 20. A value of 0 or less, or a missing "next",
                        // stops paging and leaves offset as it was. The offset changes before the
                        // rows are parsed, so parsePerformList sees the new value.
                        int next = jsonData.getInt("next"); // set offset
                        if (next > 0) {
                            loadmore = true;
                            offset = next;
                        } else {
                            loadmore = false;
                        }
                    } else {
                        loadmore = false; // no more
                    }

                    parsePerformList(performanceIcons);

                } else {
                    // empty result

                    if (offset == 0) {
                        // An empty first page shows the "no songs" message instead of an error.
                        setError(res.getString(R.string.songlist_zero));
                    } else {
                        // An empty later page only stops further loading.
                        loadmore = false; // no more result
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed paging data starts SmartAuth without showing any message.
            new SmartAuth(getActivity(), true);
        }

    }

    /**
     * Turns each performance into an adapter row. Only entries whose "app" is "sing" or
     * "sing_google" are kept. Missing "performanceKey", "accountIcon" fields, "coverUrl",
     * "createdAt", "childCount" or "video" throws and ends the loop, and rows already inserted
     * stay in the list.
     */
    private void parsePerformList(JSONArray performanceIcons) {
        try {
            for (int i = 0; i < performanceIcons.length(); i++) {
                JSONObject performData = performanceIcons.getJSONObject(i);
                String app = performData.getString("app");
                if (StringUtils.equals(app, "sing") || StringUtils.equals(app, "sing_google")) {

                    // MAP
                    HashMap<String, String> performlistmap = new HashMap<String, String>();

                    String performanceKey = performData.getString("performanceKey");
                    String jsdata = null;

                    // JSON DATA //
                    JSONObject jsondata = new JSONObject();

                    // START GET VALUE //
                    JSONObject accountIcon = performData.getJSONObject("accountIcon");
                    String accountId = accountIcon.getString("accountId");
                    String handle = accountIcon.getString("handle");
                    // Optional text fields default to "" when absent, and the counts default to 0
                    // when absent or JSON null.
                    String title = "";
                    if (performData.has("title"))
                        title = performData.getString("title");

                    String artist = "";
                    if (performData.has("artist"))
                        artist = performData.getString("artist");

                    String message = "";
                    if (performData.has("message"))
                        message = performData.getString("message");

                    int totalLoves = 0;
                    if (performData.has("totalLoves") && !performData.isNull("totalLoves"))
                        totalLoves = performData.getInt("totalLoves");

                    int totalListens = 0;
                    if (performData.has("totalListens") && !performData.isNull("totalListens"))
                        totalListens = performData.getInt("totalListens");

                    String coverUrl = performData.getString("coverUrl");
                    if (coverUrl == null || coverUrl.isEmpty())
                        coverUrl = "";
                    // Unboxed in the multiplication below, so a missing value throws before that
                    // point.
                    Long createdAt = performData.getLong("createdAt");
                    int childCount = performData.getInt("childCount");
                    boolean isVideo = performData.getBoolean("video");
                    // END GET VALUE //


                    // START PARSE DATE //
                    DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                    // Formats the date in the device's default time zone as day-month-year and
                    // 24-hour time.
                    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(dateTimeZone);
                    // createdAt is in seconds, so it is multiplied by 1000 to get the milliseconds
                    // DateTime expects.
                    DateTime dateTime = new DateTime(createdAt * 1000, dateTimeZone);

                    String dateoutput = dateTimeFormatter.print(dateTime);
                    // END PARSE DATE //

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
                    // Packs the full detail set, including accountId, message and the love and
                    // listen counts that have no own map key, into one JSON string kept under
                    // "jsondata".
                    jsdata = jsondata.toString();


                    // MAP TO ADAPTER //
                    performlistmap.put("dataType", "content");
                    performlistmap.put("performanceKey", performanceKey);
                    performlistmap.put("handle", handle);
                    performlistmap.put("title", title);
                    performlistmap.put("artist", artist);
                    performlistmap.put("coverUrl", coverUrl);
                    performlistmap.put("createdAt", dateoutput);
                    performlistmap.put("childCount", String.valueOf(childCount));
                    performlistmap.put("isVideo", String.valueOf(isVideo));
                    performlistmap.put("jsondata", jsdata);

                    // Passes performanceKey along with the row; how the adapter uses it is up to
                    // SongListAdapter.
                    adapter.insertItem(performlistmap, performanceKey);
                }
            }
        } catch (JSONException e) {
            new SmartAuth(getActivity(), true);
            // Because offset may already have been advanced by parseDataSmule, this message
            // appears only when the page had no positive "next" value.
            if (offset == 0) {
                setError(res.getString(R.string.general_error, "parsePerformList " + e.getMessage()));
            }
        }

    }

    /**
     * Hides the progress dialog and shows msg in the info panel; rows already in the list are left
     * in place.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }
}
