package com.downloader.smule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.utils.SmartPreferences;

/**
 * Base of the screens with the options menu. On the first run the task's first screen opens the
 * Tutorial on top.
 */
public class Menu extends AppCompatActivity {

	private boolean disableMenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot() && new SmartPreferences(this).getFirstTutorial()) {
			startActivity(new Intent(this, Tutorial.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	// Exit stays enabled; every other item is in menu_group.
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		menu.setGroupEnabled(R.id.menu_group, !disableMenu);
		return super.onPrepareOptionsMenu(menu);
	}

	public void setDisableMenu(boolean disable) {
		disableMenu = disable;
		invalidateOptionsMenu();
	}

	public void exitApps() {
		ActivityCompat.finishAffinity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_exit) {
			exitApps();
			return true;
		}
		if (id == R.id.menu_searchsong) {
			askQuery(SearchSong.class, R.string.searchsong_title);
			return true;
		}
		if (id == R.id.menu_searchusers) {
			askQuery(SearchUsers.class, R.string.searchusers_title);
			return true;
		}
		Class<?> screen = id == R.id.menu_userlist ? UserList.class
				: id == R.id.menu_addurl ? AddUrl.class
				: id == R.id.menu_recentlist ? RecentList.class
				: id == R.id.menu_favorite ? Favorite.class
				: id == R.id.menu_historylist ? HistoryList.class
				: id == R.id.menu_download ? Download.class
				: id == R.id.menu_setting ? Setting.class
				: id == R.id.menu_tutorial ? Tutorial.class : null;
		if (screen == null) {
			return super.onOptionsItemSelected(item);
		}
		openScreen(new Intent(this, screen));
		return true;
	}

	private void openScreen(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
	}

	/**
	 * Asks for the search text; an empty one is refused and the dialog closes.
	 */
	private void askQuery(final Class<?> screen, int title) {
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setTitle(getString(title));
		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.menu_search), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String query = editText.getText().toString().trim();
				dialog.dismiss();
				if (query.isEmpty()) {
					Toast.makeText(Menu.this, getString(R.string.menu_query_empty), Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Menu.this, screen);
					intent.putExtra("query", query);
					openScreen(intent);
				}
			}
		});
		builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!isFinishing()) {
			builder.create().show();
		}
	}
}
