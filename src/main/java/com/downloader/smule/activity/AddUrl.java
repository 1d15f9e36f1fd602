package com.downloader.smule.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.utils.Facebook;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.facebook.ads.AdSize;

import org.apache.commons.lang3.StringUtils;

public class AddUrl extends Menu {

	private Resources res;
	private GlobalUtils globalUtils;
	private EditText editTextAddUrl;
	private Button buttonAdd;
	private CharSequence pasteLink;
	private String performUrl;
	private String performanceKey;
	
	//Facebook
	private Facebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_url);
		
		res = getResources();
		globalUtils = new GlobalUtils(this);
		
		/* Toolbar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(res.getString(R.string.addurl_title));
		}
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
        
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        editTextAddUrl = (EditText) findViewById(R.id.editTextAddUrl);
        ImageView clear_txt = (ImageView) findViewById(R.id.clear_txt);
        LinearLayout fblayout = (LinearLayout) findViewById(R.id.fblayout);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        
        facebook = new Facebook(this);

        // When offline, no listeners are set and an incoming "uriData" link is not processed.
        if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
			nestedScroll.setVisibility(View.GONE);
        }
        else {
            // The ads helper is a static field on MainActivity and may not have been created yet.
            if (MainActivity.googleLibs != null) {
                GoogleLibs googleLibs = MainActivity.googleLibs;
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            
            //Facebook:
            facebook.setBanner(fblayout, AdSize.BANNER_HEIGHT_50);
            
            if (clear_txt != null) {
                clear_txt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editTextAddUrl.setText("");
					}
                });
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null
                    && clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClipDescription().hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // Only the first clipboard item is read.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                if (item != null) {
                    pasteLink = item.getText();
                }
            }

            // The clipboard text is used only if it mentions "smule.com"; otherwise the field
            // stays empty.
            if (pasteLink != null && StringUtils.contains(pasteLink, "smule.com")) {
                editTextAddUrl.setText(pasteLink);
                // The watcher is attached below, after this setText, so it does not fire here and
                // the button must be enabled by hand.
                buttonAdd.setEnabled(true);
            }

            if (editTextAddUrl != null) {
                editTextAddUrl.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// This is only a loose check to enable the button; ValidateId applies the
						// strict prefix rules.
						if (StringUtils.contains(String.valueOf(s), "smule.com")) {
                            buttonAdd.setEnabled(true);
                        } else {
                            buttonAdd.setEnabled(false);
                        }
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
                });
            }

            buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    globalUtils.HideKeyboard(view);
                    performUrl = editTextAddUrl.getText().toString();
                    ValidateId();
				}
            });

            Intent intent = getIntent();
            // A link handed to this activity is checked at once, without waiting for the button.
            if (intent != null) {
                performUrl = intent.getStringExtra("uriData");
                ValidateId();
            }
        }
	}
	
	private void ValidateId() {
        // A null or empty URL, such as a launch without the "uriData" extra, does nothing and
        // shows no message.
        if (performUrl != null && !performUrl.isEmpty()) {
            // Forget the key of a previously checked URL
            performanceKey = null;
            if (StringUtils.startsWith(performUrl, "http://www.smule.com/")
                    || StringUtils.startsWith(performUrl, "http://smule.com/")
                    || StringUtils.startsWith(performUrl, "https://www.smule.com/")
                    || StringUtils.startsWith(performUrl, "https://smule.com/")) {
                if (StringUtils.contains(performUrl, "smule.com/p/")) {
                    String[] strings = performUrl.split("smule.com/p/");
                    if (strings.length == 2)
                        performanceKey = strings[1];
                }

                if (StringUtils.contains(performUrl, "smule.com/c/")) {
                    String[] strings = performUrl.split("smule.com/c/");
                    if (strings.length == 2)
                        performanceKey = strings[1];
                }

                if (StringUtils.contains(performUrl, "smule.com/recording/")) {
                    String[] strings = performUrl.split("smule.com/recording/");
                    if (strings.length == 2) {
                        String[] ids = strings[1].split("/");
                        if (ids.length >=2)
                            performanceKey = ids[1];
                    }
                }

                // A prefix that matches but yields no key gets the same "not smule" message as a
                // foreign URL.
                if (performanceKey != null && !performanceKey.isEmpty()) {
                    Intent intent = new Intent(AddUrl.this, ViewPerform.class);
                    intent.putExtra("performanceKey", performanceKey);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Toast.makeText(this, res.getString(R.string.addurl_not_smule, performUrl), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, res.getString(R.string.addurl_not_smule, performUrl), Toast.LENGTH_LONG).show();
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
    public void onDestroy() {
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		finish();
	}
}
