package com.downloader.smule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.SmartBitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio counterpart of MoviePlayer: extras "audioUrl", "audioTitle", "audioThumb", or
 * "playlist" ({"list":[{"audioUrl","audioThumb","audioTitle"}]}) with "position".
 */
public class MusicPlayer extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaController.MediaPlayerControl {

    private MediaController controller;
    private Context context;
    private MediaPlayer mediaPlayer;
    private ProgressBar progressBar;
    private boolean isPlaylist = false, isPrepared = false;
    private LinearLayout mediaController;
    private String audioUrl, playlist;
    private int bufferupdate = 0, playCount = 0, playNow;
    private Resources res;
    private ImageView cover;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        context = this;
        res = getResources();

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        cover = (ImageView) findViewById(R.id.cover);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mediaController = (LinearLayout) findViewById(R.id.mediaController);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    finishPlaying();
                    MusicPlayer.this.finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        GoogleLibs googleLibs = MainActivity.googleLibs;
        if (googleLibs != null) {
            googleLibs.admob((LinearLayout) findViewById(R.id.adView));
            googleLibs.analistycs();
        }

        Intent in = getIntent();
        String thumb, title;
        playlist = in.getStringExtra("playlist");
        if (playlist != null) {
            try {
                isPlaylist = true;
                JSONArray array = new JSONObject(playlist).getJSONArray("list");
                playCount = array.length();
                playNow = in.getIntExtra("position", 0);
                JSONObject json = array.getJSONObject(playNow);
                audioUrl = json.getString("audioUrl");
                thumb = json.getString("audioThumb");
                title = json.getString("audioTitle");
            } catch (JSONException e) {
                playerError(res.getString(R.string.general_error, e.toString()));
                return;
            }
            // Next closes after the last item, previous before the first one.
            controller.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAt(playNow + 1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAt(playNow - 1);
                }
            });
        } else {
            audioUrl = in.getStringExtra("audioUrl");
            thumb = in.getStringExtra("audioThumb");
            title = in.getStringExtra("audioTitle");
        }

        if (audioUrl == null || audioUrl.isEmpty()) {
            playerError(res.getString(R.string.general_error, "audioUrl null"));
        } else {
            if (title != null && !title.isEmpty() && actionBar != null) {
                actionBar.setTitle(title);
            }
            setThumb(thumb);
            try {
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                playerError(res.getString(R.string.general_error, e.getMessage()));
            }
        }
    }

    /**
     * Restarts this activity at another playlist position, or closes when it is outside the list.
     */
    private void playAt(int position) {
        finishPlaying();
        finish();
        if (position >= 0 && position < playCount) {
            Intent intent = getIntent();
            intent.putExtra("playlist", playlist);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    private void setThumb(String url) {
        // The layout shows default_background until the cover loads.
        if (url != null && !url.isEmpty()) {
            new SmartBitmap(context, url, new SmartBitmap.onBitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        cover.setImageBitmap(bitmap);
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                if (actionBar != null) {
                                    actionBar.setBackgroundDrawable(new ColorDrawable(palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black))));
                                }
                            }
                        });
                    }
                }
            }).execute();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPrepared && !controller.isShowing() && !isFinishing()) {
            controller.show(0);
        }
        return false;
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferupdate;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferupdate = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A playlist advances and closes after its last item; a single file closes.
        playAt(isPlaylist ? playNow + 1 : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String causa = null;

        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            causa = res.getString(R.string.media_error_io);
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            causa = res.getString(R.string.media_error_malformed);
        } else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            causa = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            causa = res.getString(R.string.media_error_server_died);
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            causa = res.getString(R.string.media_error_timed_out);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            causa = res.getString(R.string.media_error_unsupported);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            causa = res.getString(R.string.media_error_unknown);
        } else if (extra == Integer.MIN_VALUE) {
            causa = res.getString(R.string.media_error_2147483648);
        }

        // As in MoviePlayer: a failing playlist item is skipped and the last one shows the error;
        // a single file shows it only for a known code. Returning true keeps onCompletion from
        // advancing again.
        if (isPlaylist && playCount != playNow + 1) {
            playAt(playNow + 1);
        } else if (isPlaylist || causa != null) {
            playerError(causa);
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        isPrepared = true;

        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaController);
        controller.setEnabled(true);

        mp.start();
        if (!isFinishing()) {
            controller.show(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishPlaying();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finishPlaying();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishPlaying();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void playerError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        finishPlaying();
        finish();
    }

    private void finishPlaying() {
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        // The system may destroy the screen without a finish path, which releases the player too.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
