/*
 * Serves as the launcher screen. It sets up the toolbar, local databases, ads and a download
 * broadcast receiver, then routes the user based on connectivity and the launch intent's extras.
 * When online and no forced update is pending, it asks for storage permission, wires the add
 * button, and then either forwards incoming link data to AddUrl, opens UserList when saved users
 * exist, or checks for an app update. The add button fetches the user's public profile page, pulls
 * the embedded user JSON out with a regex, stores the account once and opens UserList. Auth
 * failures loop through a reload dialog that restarts the activity on success.
 */
package com.downloader.smule.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.adapter.DownloadListAdapter;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.db.FavoriteDB;
import com.downloader.smule.db.HistoryDB;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.dm.DownloadService;
import com.downloader.smule.fragment.UpdateApp;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.ProgressInfo;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartConnection;
import com.downloader.smule.utils.SmartWeb;
import com.facebook.ads.AdSize;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Menu {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * both places must use the same value for the result to be handled.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private Context context;
    /**
     * Set only on API 23 and above, where it reflects the current write-storage grant; below that
     * it stays false, but the request is guarded by the same SDK check.
     */
    private boolean getPermission = false;
    private EditText editTextUser;
    private Button buttonAdd;
    private String username;
    private Resources res;
    private ProgressInfo progressInfo;
    private GlobalUtils globalUtils;
    private LinearLayout info;
    private TextView textinfo;
    private UsersDB userDB;
    /**
     * Read from the launch intent; checkUpdate sets this extra to true when it relaunches the
     * activity for a mandatory update.
     */
    private boolean forceUpdate;
    /**
     * When the launch intent sets this to true, both the jump to UserList and the update check are
     * skipped, leaving the add form on screen.
     */
    private boolean ignoreUser = false;
    private Uri intentData;
    private Facebook facebook;
    /**
     * The static fields below are shared across all instances of this activity; the receiver
     * pushes download events to each one only when it is non-null, so null means nobody is
     * listening.
     */
    public static GoogleLibs googleLibs;
    public static DownloadProgress downloadProgress = null;
    public static ViewPerform viewPerform = null;
    public static DownloadListAdapter downloadListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;

        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.main_title));
        setSupportActionBar(toolbar);

        // Registered here and unregistered in onDestroy, so each created instance holds exactly
        // one registration.
        initBroadcastReceiver();

        // These instances are not kept; any effect comes from their constructors running with this
        // context.
        new DownloadDB(this);
        new FavoriteDB(this);
        new HistoryDB(this);
        new UsersDB(this);

        // This is the instance kept for count, isExists and add in the routing and lookup code.
        userDB = new UsersDB(this);

        globalUtils = new GlobalUtils(this);

        facebook = new Facebook(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.download_white_24dp));
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);

        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        editTextUser = (EditText) findViewById(R.id.editTextUser);
        LinearLayout fblayout = (LinearLayout) findViewById(R.id.fblayout);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);

        progressInfo = new ProgressInfo(this);

        // Offline: a notice is shown and the menu disabled, and ads, auth and all routing are
        // skipped, so the screen stays idle until relaunched.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            setDisableMenu(true);
        } else {
            facebook.setBanner(fblayout, AdSize.BANNER_HEIGHT_50);
            googleLibs = new GoogleLibs(this);
            googleLibs.admob(adView);
            googleLibs.LoadAds();
            googleLibs.analistycs();
            googleLibs.displayInterstitial();

            // If authentication reports an error, the reload dialog offers a retry or exit.
            SmartAuth smartAuth = new SmartAuth(context, false);
            smartAuth.setAuthResponse(new SmartAuth.AuthResponse() {
                @Override
                public void onAuthResponse(boolean error, String errorInfo) {
                    if (error) reloadServer();
                }
            });

            Intent intent = getIntent();
            // Starts empty, but getStringExtra returns null when the extra is absent, so updateMsg
            // may be null here.
            String updateMsg = "";
            if (intent != null) {
                forceUpdate = intent.getBooleanExtra("forceUpdate", false);
                updateMsg = intent.getStringExtra("updateMsg");
                ignoreUser = intent.getBooleanExtra("ignoreUser", false);
                intentData = intent.getData();
            }

            // A forced update hides the form, shows the error panel and disables the menu, and no
            // later branch runs, so the update dialog is the only way forward.
            if (forceUpdate) {
                nestedScroll.setVisibility(View.GONE);
                setError(res.getString(R.string.mainactivity_needupdate));
                setDisableMenu(true);
                UpdateApp updateApp = new UpdateApp();
                // The isFinishing check keeps the dialog from being shown on an activity that is
                // already closing.
                if (updateApp != null && !updateApp.isAdded() && !isFinishing()) {
                    updateApp.setData(updateMsg, getPackageName());
                    updateApp.show(getFragmentManager(), "Update Info");
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermission = ContextCompat.checkSelfPermission(this, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
                // The permission prompt is asynchronous, and routing below continues without
                // waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getPermission) {
                    requestPermition();
                }

                // The button is wired before any redirect so the form works when the user comes
                // back to this screen.
                addUsersPage();

                // Priority is link data, then saved users, then the update check. For example, a
                // launch carrying link data with two saved users opens only AddUrl.
                if (intentData != null) {
                    Intent intentUri = new Intent(this, AddUrl.class);
                    intentUri.putExtra("uriData", intentData.toString());
                    startActivity(intentUri);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else if (!ignoreUser) {
                    // The update check runs only when no user is saved; with one or more saved
                    // users UserList opens instead.
                    if (userDB.count() == 0) {
                        checkUpdate();
                    } else {
                        Intent userList = new Intent(this, UserList.class);
                        startActivity(userList);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                }
            }
        }
    }

    private void addUsersPage() {
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalUtils.HideKeyboard(view);
                username = editTextUser.getText().toString();
                // matches() needs the whole input to consist of letters, digits, '-', '.' or '_',
                // so "john doe" fails on the space and an empty field fails because at least one
                // character is required.
                if (!username.matches("^[-a-zA-Z0-9._]+")) {
                    toastInfo(res.getString(R.string.main_invalid_chars));
                } else {
                    getDataServer();
                }
            }
        });
    }

    private void getDataServer() {
        // The validated name is appended as a path segment of the profile URL; the check above
        // keeps spaces and slashes out of it.
        String userUrl = "https://www.smule.com/" + username;
        SmartWeb smartWeb = new SmartWeb(this, userUrl, new SmartWeb.WebResponse() {
            @Override
            public void onWebStart() {
                // Progress is shown when the fetch starts and dismissed first thing in
                // onWebFinish.
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafromsmule));
                    progressInfo.showing();
                }
            }

            @Override
            public void onWebFinish(String webContent) {
                if (progressInfo != null) {
                    progressInfo.diss();
                }
                if (webContent != null && !webContent.isEmpty()) {
                    // The non-greedy group captures the text between the first "user": and the
                    // next ,"followingConfig". For example,
                    // "user":{"account_id":5,"pic_url":"p","handle":"h"},"followingConfig" yields
                    // the object in braces. Dot does not match line breaks here, so an object
                    // spread over several lines is not found.
                    String regex = "\"user\":(.*?),\"followingConfig\"";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(webContent);
                    if (matcher.find()) {
                        String dataUser = matcher.group(1);
                        try {
                            JSONObject jsonObject = new JSONObject(dataUser);
                            // All three keys must be present and non-null; otherwise the user is
                            // reported as incomplete and nothing is stored.
                            if (jsonObject.has("account_id") && !jsonObject.isNull("account_id") &&
                                    jsonObject.has("pic_url") && !jsonObject.isNull("pic_url") &&
                                    jsonObject.has("handle") && !jsonObject.isNull("handle")) {

                                // getString also converts a numeric id to text, so 5 is stored as
                                // "5".
                                String accountID = jsonObject.getString("account_id");
                                String avatarURL = jsonObject.getString("pic_url");
                                String handle = jsonObject.getString("handle");

                                // Accounts are deduplicated by id, but an already-saved account
                                // still opens UserList.
                                if (!userDB.isExists(accountID)) {
                                    userDB.add(accountID, avatarURL, handle);
                                }

                                Intent intent = new Intent(context, UserList.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            } else {
                                toastInfo(res.getString(R.string.general_error, "user data not complete"));
                            }
                        } catch (JSONException e) {
                            toastInfo(res.getString(R.string.general_error, e.getMessage()));
                        }
                    } else {
                        // The page arrived but held no embedded user block, which is treated the
                        // same as an unknown name.
                        toastInfo(res.getString(R.string.main_username_notfound, username));
                    }
                } else {
                    // Null or empty content, such as a failed fetch, is also reported as name not
                    // found.
                    toastInfo(res.getString(R.string.main_username_notfound, username));
                }
            }
        });
        smartWeb.execute();
    }

    /**
     * Dismisses any open progress dialog before showing the message, so error paths do not leave
     * it spinning.
     */
    private void toastInfo(String info) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * Seven service actions are registered, but the receiver below acts on only three of them.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadService.DOWNLOAD_PAUSE);
        intentFilter.addAction(DownloadService.DOWNLOAD_RESUME);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadService.DOWNLOAD_START);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISH);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are dropped before any extra is read.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            String fileid = intent.getStringExtra("fileid");

            // Every handled action needs a fileid; broadcasts without one are ignored entirely.
            if (fileid != null) {
                if (StringUtils.equals(action, DownloadService.DOWNLOAD_UPDATE)) {
                    if (downloadProgress != null) {
                        downloadProgress.setProgressUpdate(fileid);
                    }
                    if (downloadListAdapter != null) {
                        downloadListAdapter.updateProgress(fileid);
                    }
                }
                if (StringUtils.equals(action, DownloadService.DOWNLOAD_STOP_RESULT)) {
                    String info = intent.getStringExtra("info");
                    if (viewPerform != null) {
                        viewPerform.downloadStop(fileid, info);
                    }
                    if (downloadListAdapter != null) {
                        downloadListAdapter.reportRemove(fileid, info);
                    }
                }
                // A finish broadcast is sent back to DownloadService as a service start that
                // carries the same action and fileid.
                if (StringUtils.equals(action, DownloadService.DOWNLOAD_FINISH)) {
                    Intent i = new Intent(context, DownloadService.class);
                    i.setAction(DownloadService.DOWNLOAD_FINISH);
                    i.putExtra("fileid", fileid);
                    startService(i);
                }
            }
        }
    };

    /**
     * Sends {"action":"checkUpdate"} and compares the reply's versionCode with the installed one.
     * For example, with 10 installed: a reply of 12 with forceupdate true finishes and relaunches
     * into the forced-update branch of onCreate; 12 with false shows only the dialog; 10 does
     * nothing.
     */
    private void checkUpdate() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int verCode = pInfo.versionCode;
            final JSONObject json = new JSONObject();
            json.put("action", "checkUpdate");

            SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {

                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    // A reply missing msg, versionCode or forceupdate throws here and is
                    // swallowed, so an incomplete reply changes nothing.
                    try {
                        if (smartContent != null) {
                            String msg = smartContent.getString("msg");
                            int versionCode = smartContent.getInt("versionCode");
                            boolean forceupdate = smartContent.getBoolean("forceupdate");
                            if (versionCode > verCode) {
                                if (forceupdate) {
                                    finish();
                                    // The original launch intent is reused, so its existing extras
                                    // travel with the added forceUpdate and updateMsg.
                                    Intent intent = getIntent();
                                    intent.putExtra("forceUpdate", true);
                                    intent.putExtra("updateMsg", msg);
                                    startActivity(intent);
                                } else {
                                    UpdateApp updateApp = new UpdateApp();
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
        } catch (PackageManager.NameNotFoundException | JSONException e) {

        }
    }

    /**
     * Reload retries authentication through getTokenServer, which reopens this dialog on another
     * failure, so the user can retry until success or exit.
     */
    private void reloadServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.errorserver));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getTokenServer();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApps();
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is created regardless, but shown only while the activity is not finishing.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Uses its own progress dialog, separate from the field. On success it finishes and restarts
     * the activity from its launch intent with errorServer set to false, so onCreate runs the full
     * flow again.
     */
    private void getTokenServer() {
        final ProgressInfo progressInfo = new ProgressInfo(this);
        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
        progressInfo.showing();
        SmartAuth smartAuth = new SmartAuth(this, false);
        smartAuth.setAuthResponse(new SmartAuth.AuthResponse() {
            @Override
            public void onAuthResponse(boolean error, String errorInfo) {
                if (progressInfo != null) {
                    progressInfo.diss();
                }
                if (error) {
                    reloadServer();
                } else {
                    finish();
                    Intent intent = getIntent();
                    intent.putExtra("errorServer", false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Write and read storage are requested together under one request code, so one result carries
     * both entries.
     */
    private void requestPermition() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // An empty result, as when the request is cancelled, does nothing. Each denied
                // entry shows a toast, and re-requests while the system still prompts, so the
                // prompt repeats until granted or until further prompts are turned off.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // The rationale check always uses the first requested permission,
                            // write storage. With both entries denied, the loop shows two toasts
                            // and can request twice.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                                requestPermition();
                            Toast.makeText(this, res.getString(R.string.permittionerror), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dismisses progress and shows the message in the info panel; nothing here hides the panel
     * again.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    @Override
    protected void onDestroy() {
        // The ad banner is released before super.onDestroy, and the receiver registered in
        // onCreate is removed after it.
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to a previous screen; it dismisses any progress dialog and then
        // calls exitApps.
        if (progressInfo != null) {
            progressInfo.diss();
        }
        exitApps();
    }
}
