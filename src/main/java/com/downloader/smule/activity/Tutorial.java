/*
 * Walks a first-time or repeat user through tutorial pages taken from a string array shown in a
 * ViewPager with a circle page indicator. Each page change recolors the background and, on
 * Lollipop and later, the status bar from a fixed palette, and rebinds the Done button. Done moves
 * to the next page, and on the last page it clears the first-tutorial flag and opens MainActivity.
 * While the first-tutorial flag is set, neither Skip nor Back can leave the screen.
 */
package com.downloader.smule.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.adapter.TutorialAdapter;
import com.downloader.smule.utils.CirclePageIndicator;
import com.downloader.smule.utils.SmartPreferences;

public class Tutorial extends AppCompatActivity {

	private Tutorial context;
	private Resources res;
	/**
	 * Read once in onCreate; onBackPressed also uses it to decide whether Back may close the
	 * screen.
	 */
	private boolean firstTutorial;
	private ViewPager tutorialPager;
	private RelativeLayout relativelayoutTutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		context = this;
		res = getResources();

		final SmartPreferences smartPreferences = new SmartPreferences(this);
		// Indexed by page position in onPageSelected, so page i gets primaryColor[i]; entry 0 is
		// used before any page change.
		final String[] primaryColor = new String[]{"#009688", "#2196F3", "#F44336", "#9C27B0", "#4CAF50", "#3F51B5", "#00BCD4", "#E91E63", "#8BC34A", "#FF5722"};

		final Window windows = getWindow();

		// Status bar color can only be set from Lollipop on; older devices keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			windows.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			windows.setStatusBarColor(Color.parseColor(primaryColor[0]));
		}

		relativelayoutTutorial = (RelativeLayout) findViewById(R.id.relativelayoutTutorial);
		relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[0]));

		tutorialPager = (ViewPager) findViewById(R.id.tutorialPager);
		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);

		Button skip = (Button) findViewById(R.id.skip);
		final Button done = (Button) findViewById(R.id.done);

		firstTutorial = smartPreferences.getFirstTutorial();
		// First run: Skip shows no text and ignores clicks, so Done is the only way to leave.
		if (firstTutorial) {
			skip.setText("");
			skip.setClickable(false);
		} else {
			if (skip != null) {
				skip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			}
		}

		done.setText(res.getString(R.string.tutorial_next));

		final String[] pages = res.getStringArray(R.array.tutorial);
		TutorialAdapter adapter = new TutorialAdapter(this, pages, res);
		tutorialPager.setAdapter(adapter);
		// First Done handler: it only advances. With 3 pages on item 1 it moves to item 2; on the
		// last item it does nothing. onPageSelected replaces it after the first page change.
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int item = (tutorialPager.getCurrentItem());
				if ((item + 1) < pages.length) {
					int page = item + 1;
					tutorialPager.setCurrentItem(page);
				}
			}
		});

		final float density = getResources().getDisplayMetrics().density;

		// Colors are #AARRGGBB, so the fill and the page dots are translucent white.
		pageIndicator.setFillColor(Color.parseColor("#41FFFFFF"));
		pageIndicator.setPageColor(Color.parseColor("#14FFFFFF"));
		// Radius is 4dp turned into pixels; density 2.0 gives 8px.
		pageIndicator.setRadius(4 * density);
		pageIndicator.setStrokeColor(Color.parseColor("#E0E0E0"));
		pageIndicator.setStrokeWidth(1);
		pageIndicator.setViewPager(tutorialPager);
		// Page changes reach this listener through the indicator, which is bound to the pager on
		// the line above.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[position]));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					windows.setStatusBarColor(Color.parseColor(primaryColor[position]));
				}

				// On the last page, Done clears the first-tutorial flag, opens MainActivity with
				// "ignoreUser" set and closes the tutorial.
				if (position == (pages.length - 1)) {
					done.setText(res.getString(R.string.tutorial_done));
					done.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							smartPreferences.updateFirstTutorial(false);
							Intent i = new Intent(context, MainActivity.class);
							i.putExtra("ignoreUser", true);
							startActivity(i);
							overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
							finish();

						}
					});
				} else {
					done.setText(res.getString(R.string.tutorial_next));
					done.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int item = (tutorialPager.getCurrentItem());
							if ((item + 1) < pages.length) {
								int page = item + 1;
								tutorialPager.setCurrentItem(page);
							}
						}
					});
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// During the first tutorial, Back only shows a notice and the screen stays open.
		if (firstTutorial) {
			Toast.makeText(this, res.getString(R.string.tutorial_notif), Toast.LENGTH_LONG).show();
		} else {
			finish();
		}
	}

}
