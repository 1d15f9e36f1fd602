/*
 * Settings screen that shows where downloads are saved and some app details, and lets the user
 * choose a new save folder. When online, onCreate reads the save path from SmartPreferences, fills
 * in the about texts and wires the change button. That button chooses between the in-app
 * DirectoryChooser and the system document picker by API level and by whether an external SD card
 * exists and is writable. Picker results arrive in onActivityResult, which turns the tree URI into
 * a path and stores it; chooser results arrive through onDirSelected and onDirCancel.
 */
package com.downloader.smule.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.fragment.DirectoryChooser;
import com.downloader.smule.fragment.StorageFramework;
import com.downloader.smule.utils.FileUtils;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.SmartPreferences;

import org.apache.commons.lang3.StringUtils;

public class Setting extends Menu implements DirectoryChooser.DirectoryResult {
    private Resources res;
    private Context context;
    private StorageFramework storageFramework;
    private TextView pathsave;
    /**
     * Current save folder. It is kept in step with the stored preference and the pathsave text
     * whenever it changes.
     */
    private String savePath;
    private SmartPreferences smartPreferences;
    /**
     * Created only in the online branch of onCreate, with this activity registered to receive its
     * result callbacks.
     */
    private DirectoryChooser directoryChooser;
    private FileUtils fileUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        fileUtils = new FileUtils(this);
        smartPreferences = new SmartPreferences(this);
        // Shown only from the change button, when the external SD card is not writable and the
        // tutorial preference is set.
        storageFramework = new StorageFramework();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(res.getString(R.string.setting_title));
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        LinearLayout noinet = findViewById(R.id.noinet);
        LinearLayout adView = findViewById(R.id.adView);
        NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);
        pathsave = findViewById(R.id.pathsave);
        pathsave.setTypeface(null, Typeface.ITALIC);
        Button buttonChange = findViewById(R.id.buttonChange);
        TextView aboutTitle = findViewById(R.id.aboutTitle);
        TextView packageName = findViewById(R.id.packageName);
        TextView appVersion = findViewById(R.id.appVersion);
        TextView appDesc = findViewById(R.id.appDesc);
        // When offline, the settings content is hidden entirely, so the path, the about texts and
        // the button are left unset.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            savePath = smartPreferences.getSavePath();
            pathsave.setText(savePath);
            directoryChooser = new DirectoryChooser();
            directoryChooser.onResult(this);
            // Fallback values shown if the package lookup fails: a version of "0" and an empty
            // package name.
            String version = "0";
            String pkgName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                pkgName = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            // Final copy so that the click listener can read the package name.
            final String pkgNm = pkgName;
            aboutTitle.setText(res.getString(R.string.setting_abouttitle, res.getString(R.string.app_name)));
            packageName.setText(res.getString(R.string.setting_packagename, pkgName));
            packageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The market scheme opens an installed store app. When no app handles it,
                        // ActivityNotFoundException leads to the web store page instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgNm));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgNm));
                        startActivity(intent);
                    }
                }
            });
            appVersion.setText(res.getString(R.string.setting_appversion, version));
            appDesc.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml with a flags argument exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appDesc.setText(Html.fromHtml(res.getString(R.string.setting_desc, res.getString(R.string.app_name)), Html.FROM_HTML_MODE_LEGACY));
            } else {
                appDesc.setText(Html.fromHtml(res.getString(R.string.setting_desc, res.getString(R.string.app_name))));
            }
            if (buttonChange != null) {
                buttonChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Below KitKat, with no external SD card, or with a writable one, the
                        // in-app DirectoryChooser is used. Only a card that is present but not
                        // writable leads to the system picker, and the StorageFramework tutorial
                        // dialog comes first when getSAFtutorial returns true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String extSdCard = fileUtils.getExtSdCard();
                            if (extSdCard != null) {
                                if (fileUtils.extSdCardWritable()) {
                                    // The isAdded check stops repeated taps from showing the same
                                    // fragment twice.
                                    if (!directoryChooser.isAdded()) {
                                        directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                    }
                                } else {
                                    if (smartPreferences.getSAFtutorial()) {
                                        if (storageFramework != null && !storageFramework.isAdded()) {
                                            storageFramework.show(getFragmentManager(), "Storage Framework");
                                            // The listener is set after show; the picker is
                                            // launched only when the tutorial dialog reports that
                                            // the user wants to continue.
                                            storageFramework.onContinues(new StorageFramework.ContinueListener() {
                                                @Override
                                                public void onContinues() {
                                                    Intent intent = null;
                                                    try {
                                                        // KitKat has no tree picker, so it opens a single
                                                        // openable document, while Lollipop and later open
                                                        // the tree picker. The result comes back in
                                                        // onActivityResult.
                                                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        }
                                                        if (intent != null) {
                                                            startActivityForResult(intent, 42);
                                                        }
                                                    } catch (Exception ignore) {
                                                        if (!directoryChooser.isAdded()) {
                                                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Same launch as in the tutorial callback, done directly
                                        // when the tutorial preference is off.
                                        Intent intent = null;
                                        try {
                                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            }
                                            if (intent != null) {
                                                startActivityForResult(intent, 42);
                                            }
                                        } catch (Exception ignore) {
                                            if (!directoryChooser.isAdded()) {
                                                directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (!directoryChooser.isAdded()) {
                                    directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                }
                            }
                        } else {
                            if (!directoryChooser.isAdded()) {
                                directoryChooser.show(getFragmentManager(), "Directory Chooser");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        String msg;
        // A cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            String[] split = Uri.decode(treeUri.toString()).split(":");
            int length = split.length;
            // Checked first because a primary-storage URI also contains the externalstorage
            // authority. This case stores the tree URI with the copy flag false and builds the
            // path from getSdCard, for example sdCard + "/Music/Songs".
            if (StringUtils.containsIgnoreCase(split[1], "primary")) {
                String sdCard = fileUtils.getSdCard();
                if (sdCard != null) {
                    smartPreferences.updateTreeUri(treeUri.toString());
                    smartPreferences.updateCopyFile(false);
                    if (length == 2) {
                        savePath = sdCard;
                    } else {
                        savePath = sdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    msg = res.getString(R.string.general_error, "SdCard Null");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (StringUtils.containsIgnoreCase(split[1], "com.android.externalstorage.documents")) {
                String extSdCard = fileUtils.getExtSdCard();
                if (extSdCard != null) {
                    int takeFlags = resultData.getFlags();
                    // Keeps only the read and write grant bits from the result flags, then
                    // persists them so that access to the tree survives restarts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    smartPreferences.updateTreeUri(treeUri.toString());
                    smartPreferences.updateCopyFile(true);
                    if (length == 2) {
                        savePath = extSdCard;
                    } else {
                        savePath = extSdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    msg = res.getString(R.string.general_error, "extSdCard Null");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // For an unrecognised URI, the toast is shown and the picker opens again so that
                // the user can choose another location.
                msg = res.getString(R.string.general_error, "Unknow result " + treeUri.toString());
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                Intent intent = null;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                }
                if (intent != null) {
                    startActivityForResult(intent, 42);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button simply closes the screen.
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
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, in place of the default handling.
        finish();
    }

    @Override
    public void onDirSelected(String path) {
        // The dialog is dismissed before the path is applied. A null or empty path still closes it
        // but keeps the previous save folder.
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
        if (path != null && !path.isEmpty()) {
            savePath = path;
            smartPreferences.updateSavePath(savePath);
            pathsave.setText(savePath);
        }
    }

    @Override
    public void onDirCancel() {
        // Cancel only closes the chooser; the save folder is unchanged.
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
    }
}
