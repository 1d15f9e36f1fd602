/*
 * Lists the user accounts that match a search text passed in the launching intent under "query",
 * loading them page by page from a web search endpoint into a RecyclerView. onCreate builds the
 * views and adapter and, when online with a non-empty query, requests the first page and sets a
 * scroll listener that asks for the next page at the bottom. getDataServer runs an asynchronous
 * SmartWeb request whose callback hands the JSON to parseDataSmule, which updates the shared
 * paging fields offset and loadmore and passes the array to parseQuery to add rows.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.adapter.SearchUsersAdapter;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartWeb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsers extends Menu {
    private SearchUsersAdapter adapter;
    private ProgressInfo progressInfo;
    private TextView textinfo;
    private LinearLayout info;
    private Facebook facebook;
    private CardView infoadd;
    private Resources res;

    /**
     * Search text from the intent extra; it is reused for every page request and put back into the
     * intent when the screen is reloaded.
     */
    private String query = null;
    /**
     * True only after a response carried a positive next_offset, which tells the scroll listener
     * that another page exists.
     */
    private boolean loadmore = false;
    /**
     * Offset sent with the next request. It starts at 0 and stays 0 until a page with a positive
     * next_offset arrives, so the error paths read offset == 0 as "nothing shown yet".
     */
    private int offset = 0;
    /**
     * Set while a request is in flight so that bottom-of-scroll events do not start overlapping
     * requests.
     */
    private boolean onLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_users);
        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(res.getString(R.string.searchusers_title));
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
        LinearLayout noinet = findViewById(R.id.noinet);
        info = findViewById(R.id.info);
        textinfo = findViewById(R.id.textinfo);
        LinearLayout adView = findViewById(R.id.adView);
        NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        infoadd = findViewById(R.id.infoadd);
        ArrayList<HashMap<String, String>> useritem = new ArrayList<>();
        Drawable default_icon = new ImageVector().getDrawable(this, res, R.drawable.default_icon);
        adapter = new SearchUsersAdapter(this, useritem, facebook, usersDB, res, default_icon);
        recyclerView.setAdapter(adapter);
        // When offline, only the no-connection panel is shown; no request or scroll listener is
        // set up, so the list stays empty.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            // Ads and analytics use the shared instance held by MainActivity and are skipped when
            // it has not been created.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            Intent intent = getIntent();
            if (intent != null) {
                query = intent.getStringExtra("query");
                if (query != null && !query.isEmpty()) {
                    if (toolbar != null) {
                        toolbar.setTitle(res.getString(R.string.searchsong_title_update, query));
                    }
                    getDataServer();
                    if (nestedScroll != null) {
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // The last child is the scrolled content, and diff is how far its
                                // bottom lies below the visible bottom edge. Example: a content
                                // bottom of 2400, a view height of 800 and a scrollY of 1600 give
                                // a diff of 0, so the next page is requested; a scroll that stops
                                // short of that gives a positive diff and does nothing.
                                View view = v.getChildAt(v.getChildCount() - 1);
                                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                                if (diff == 0) {
                                    // Both checks are needed: loadmore stops requests after the
                                    // last page, and onLoading stops a second request while one is
                                    // still pending.
                                    if (loadmore && !onLoading) {
                                        getDataServer();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // An intent without a usable query shows only the inline error, with no reload
                    // dialog.
                    setError(res.getString(R.string.general_error, "query null or empty"));
                }
            } else {
                setError(res.getString(R.string.general_error, "intent null or empty"));
            }
        }
    }

    private void getDataServer() {
        // Cleared in onWebFinish whatever the outcome of the request.
        onLoading = true;
        try {
            // Form encoding turns spaces into '+' and escapes reserved characters, so "my name" is
            // sent as "my+name".
            String userEncode = URLEncoder.encode(query, "UTF-8");
            String usersSearch = "https://www.smule.com/search/by_type?q=" + userEncode + "&type=user&offset=" + offset
                    + "&size=" + offset + "&type=user";
            SmartWeb smartWeb = new SmartWeb(this, usersSearch, new SmartWeb.WebResponse() {
                @Override
                public void onWebStart() {
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                        progressInfo.showing();
                    }
                }

                @Override
                public void onWebFinish(String smuleContent) {
                    // Cleared before parsing, so a failed or empty response still lets the next
                    // scroll to the bottom try again.
                    onLoading = false;
                    if (progressInfo != null) {
                        progressInfo.diss();
                    }
                    if (smuleContent != null && !smuleContent.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(smuleContent);
                            parseDataSmule(jsonObject);
                        } catch (JSONException e) {
                            // Errors reach the user only for the first page. On later pages the
                            // rows already shown remain and offset and loadmore are unchanged, so
                            // scrolling to the bottom again repeats the same request.
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "getDataSmule parse data failed"));
                                reload(res.getString(R.string.general_error, "getDataSmule parse data failed"));
                            }
                        }
                    } else {
                        if (offset == 0) {
                            setError(res.getString(R.string.general_error, "getDataSmule smuleContent null"));
                            reload(res.getString(R.string.general_error, "getDataSmule smuleContent null"));
                        }
                    }
                }
            });
            smartWeb.execute();
        } catch (UnsupportedEncodingException ignore) {
            if (offset == 0) {
                setError(res.getString(R.string.general_error, "Query error, please try another keyword"));
                reload(res.getString(R.string.general_error, "Query error, please try another keyword"));
            }
        }
    }

    /**
     * Reads the paging cursor before the rows. A positive next_offset, for example 20, sets offset
     * to 20 and enables loadmore, while a missing, zero or negative value ends paging. An empty
     * array shows the not-found message on the first page and ends paging on later pages. A
     * missing or null "list" changes nothing and shows nothing. A next_offset that cannot be read
     * as an int throws JSONException, which is handled below.
     */
    private void parseDataSmule(JSONObject jsonData) {
        try {
            if (jsonData.has("list")) {
                if (!jsonData.isNull("list")) {
                    JSONArray list = jsonData.getJSONArray("list");
                    if (list.length() != 0) {
                        if (jsonData.has("next_offset")) {
                            int next = jsonData.getInt("next_offset");
                            if (next > 0) {
                                loadmore = true;
                                offset = next;
                            } else {
                                loadmore = false;
                            }
                        } else {
                            loadmore = false;
                        }
                        parseQuery(list);
                    } else {
                        if (offset == 0) {
                            setError(res.getString(R.string.searchsong_not_found, query));
                        } else {
                            loadmore = false;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (offset == 0) {
                setError(res.getString(R.string.general_error, "list not found"));
                reload(res.getString(R.string.general_error, "list not found"));
            }
        }
    }

    private void parseQuery(JSONArray list) {
        try {
            // The info card is made visible as soon as any page has rows to add.
            infoadd.setVisibility(View.VISIBLE);
            // Rows are inserted one at a time. If an entry lacks account_id, pic_url or handle,
            // the rows before it stay in the list and the rest of the page is skipped; this error
            // is shown even on later pages, and without a reload dialog.
            for (int i = 0; i < list.length(); i++) {
                HashMap<String, String> usermap = new HashMap<>();
                JSONObject userData = list.getJSONObject(i);
                String accountId = userData.getString("account_id");
                String picUrl = userData.getString("pic_url");
                String handle = userData.getString("handle");
                usermap.put("dataType", "content");
                usermap.put("accountId", accountId);
                usermap.put("picUrl", picUrl);
                usermap.put("handle", handle);
                adapter.insertItem(usermap, accountId);
            }
        } catch (JSONException e) {
            setError(res.getString(R.string.general_error, "parseQuery " + e.getMessage()));
        }
    }

    /**
     * Shows the message in the inline info panel; the list and its rows stay as they are.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    /**
     * Used together with setError for first-page failures. Reload finishes this instance and
     * starts a new one from the same intent, so the new screen starts again at offset 0 with the
     * same query; Close only dismisses the dialog and leaves the inline error in place.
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
                Intent intent = getIntent();
                intent.putExtra("query", query);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // A dialog shown on a finishing activity would fail because its window is going away, so
        // showing it is skipped in that case.
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Dismissed before finishing so that the progress dialog does not outlive the
                // screen.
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
        // The Facebook helper is released before the superclass teardown runs.
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back hides any progress dialog and then closes the screen directly, in place of the
        // default back handling.
        if (progressInfo != null) {
            progressInfo.diss();
        }
        finish();
    }

}
