/*
 * Plays one video, or one entry of a JSON playlist, at full screen width on a SurfaceView, and
 * drives a MediaController through the MediaPlayerControl methods. onCreate reads the URL, title
 * and thumbnail from the launching Intent. Once the surface exists, the player gets its data
 * source and prepares asynchronously, and onPrepared then sizes the surface, wires the controller
 * and starts playback. A playlist move never reuses the player: completion, errors and the
 * next/previous buttons release it, finish this screen and relaunch the same Intent with a new
 * position. The blurred thumbnail becomes the background, and its muted Palette colour tints the
 * action bar and system bars.
 */
package com.downloader.smule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.GoogleLibs;
import com.downloader.smule.utils.SmartBitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MoviePlayer extends AppCompatActivity
        implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaController.MediaPlayerControl {

    private MediaController controller;
    private Context context;
    private MediaPlayer mediaPlayer;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    private ProgressBar progressBar;
    /**
     * mediaPaused marks a player that surfaceDestroyed paused, so the next surfaceCreated resumes
     * it instead of setting the data source again. isPlaylist selects the playlist branches in
     * onCompletion and onError.
     */
    private boolean mediaPaused, isPlaylist = false;
    private LinearLayout mediaController;
    private String videoUrl,playlist;
    /**
     * screenWidth is the width onPrepared stretches the surface to, and bufferupdate holds the
     * last buffering percent for the controller. playCount is the playlist length and playNow the
     * zero-based index now playing, so playNow + 1 == playCount means the last entry.
     */
    private int screenWidth,
            bufferupdate = 0,
            playCount = 0,
            playNow;
    private Resources res;
    /**
     * Set only in onPrepared, it guards the pause in surfaceDestroyed and the stop/reset in
     * finishPlaying.
     */
    private boolean isPrepared = false;
    private ImageView backgroundImage;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);

        context = this;
        res = getResources();
        Window window = getWindow();

        GlobalUtils utils = new GlobalUtils(this);
        screenWidth = utils.getScreenWidth();

        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        if (null != vidSurface) {
            vidHolder = vidSurface.getHolder();
        }
        // Playback setup runs from surfaceCreated, so nothing is prepared until this callback
        // reports a ready surface.
        vidHolder.addCallback(this);

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        mediaController = (LinearLayout) findViewById(R.id.mediaController);

        // These listeners route preparation, buffering, completion and errors back to this
        // activity.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // While the controller is shown, it receives key events instead of the activity, so Back
        // is handled here as well: it stops the player and finishes, and the event still passes to
        // the superclass.
        controller = new MediaController(this){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    finishPlaying();
                    MoviePlayer.this.finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        GoogleLibs googleLibs = MainActivity.googleLibs;
        if (googleLibs != null){
            googleLibs.admob(adView);
            googleLibs.analistycs();
        }

        Intent in = getIntent();
        if (in != null){

            // A playlist extra takes priority over a single videoUrl extra. Its JSON is an object
            // whose list array holds items with videoUrl, videoThumb and videoTitle.
            playlist = in.getStringExtra("playlist");
            if (playlist != null){
                // Defaults to the first entry. An index outside the array throws JSONException,
                // which ends in playerError.
                int playPosition = in.getIntExtra("position",0);
                try {
                    isPlaylist = true;
                    JSONArray array = new JSONObject(playlist).getJSONArray("list");
                    playCount = array.length();
                    playNow = playPosition;
                    JSONObject json = array.getJSONObject(playPosition);
                    // A missing key throws JSONException and goes to the catch below, while an
                    // empty value goes to playerError.
                    videoUrl = json.getString("videoUrl");
                    if (videoUrl == null || videoUrl.isEmpty()) {
                        playerError(res.getString(R.string.general_error, "videoUrl null"));
                    } else {
                        String thumb = json.getString("videoThumb");
                        String titulo = json.getString("videoTitle");
                        setInfo(titulo);
                        setThumb(thumb);
                    }

                    // The first listener is next and the second is previous. Next on the last
                    // entry, for example playNow 4 with playCount 5, just closes the screen;
                    // otherwise the player is released and this activity restarts with the
                    // position moved by one.
                    controller.setPrevNextListeners(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (playCount == playNow + 1) {
                                finishPlaying();
                                finish();
                            } else {
                                finishPlaying();
                                playNow = playNow + 1;
                                // getIntent returns the Intent that launched this screen, so the
                                // relaunch keeps its other extras and only position changes.
                                Intent intent = getIntent();
                                intent.putExtra("playlist", playlist);
                                intent.putExtra("position", playNow);
                                finish();
                                startActivity(intent);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Previous at index 0 closes the player rather than wrapping to the
                            // end.
                            if (playNow <= 0) {
                                finishPlaying();
                                finish();
                            } else {
                                finishPlaying();
                                playNow = playNow - 1;
                                Intent intent = getIntent();
                                intent.putExtra("playlist", playlist);
                                intent.putExtra("position", playNow);
                                finish();
                                startActivity(intent);
                            }
                        }
                    });

                } catch (JSONException e) {
                    playerError(res.getString(R.string.general_error, e.toString()));
                }
            } else {

                // Without a playlist, the URL, thumbnail and title come directly from Intent
                // extras.
                videoUrl =  in.getStringExtra("videoUrl");
                if (videoUrl == null || videoUrl.isEmpty()) {
                    playerError(res.getString(R.string.general_error, "videoUrl null"));
                } else {
                    String thumb = in.getStringExtra("videoThumb");
                    String titulo = in.getStringExtra("videoTitle");
                    setInfo(titulo);
                    setThumb(thumb);
                }
            }
        }
    }

    private void setThumb(String url) {
        // The bundled default background shows at once and is replaced when the thumbnail loads. A
        // null bitmap from a failed load leaves the default in place.
        setUI(getBitmapLogo());
        if (url != null && !url.isEmpty()) {
            SmartBitmap bitmap = new SmartBitmap(context,url, new SmartBitmap.onBitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap thumbBitmap, String error) {
                    if (thumbBitmap != null) {
                        setUI(thumbBitmap);
                    }
                }
            });
            bitmap.execute();
        }
    }

    private void setInfo(String titulo) {
        // A null or empty title leaves the action bar title unchanged.
        if (titulo != null && !titulo.isEmpty()){
            actionBar.setTitle(titulo);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity reopens the controller with timeout 0, which keeps
        // it shown until hidden. Returning false leaves the event unconsumed.
        if(!controller.isShowing() && !isFinishing()){
            controller.show(0);
        }
        return false;
    }

    /**
     * Runs for each new surface and attaches the holder again. A player paused by surfaceDestroyed
     * resumes, while a fresh one gets the URL and prepares asynchronously, ending in onPrepared or
     * onError.
     */
    private void mediaPlayer(){
        try {
            mediaPlayer.setDisplay(vidHolder);
            if (mediaPaused) {
                mediaPlayer.start();
                mediaPaused = false;
            } else {
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
            }
        } catch (IOException e){
            // An IOException from setDataSource goes through the same onError path as a
            // player-reported I/O failure, with extra set to MEDIA_ERROR_IO.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes with the screen to the background: a prepared player pauses, and the
        // next surface resumes it in mediaPlayer(). A finishing screen has released its player.
        if (isPrepared && !isFinishing()) {
            mediaPlayer.pause();
            mediaPaused = true;
        }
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
        // Returns the last percent reported to onBufferingUpdate, or 0 before any update.
        return bufferupdate;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions always report true, so the controller enables every
        // button.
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
        // In a playlist, the end of an entry that is not the last relaunches at the next index;
        // for example, playNow 1 of playCount 3 restarts at 2. The last entry, or a single video,
        // closes the screen.
        if (isPlaylist){
            if (playCount == playNow + 1){
                finishPlaying();
                MoviePlayer.this.finish();
            } else {
                playNow = playNow+1;
                finishPlaying();
                Intent in = getIntent();
                in.putExtra("playlist",playlist);
                in.putExtra("position",playNow);
                finish();
                startActivity(in);
            }
        } else {
            finishPlaying();
            MoviePlayer.this.finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // The extra code selects the message, and a code not listed below leaves causa null.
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

        // In a playlist, a failing entry is skipped to the next one without a message, unless it
        // is the last entry, which shows causa and closes. A single video closes with a message
        // only when causa was matched.
        if (isPlaylist) {
            if (playCount == playNow +1 ){
                playerError(causa);
            } else {
                playNow = playNow + 1;
                finishPlaying();
                Intent in = getIntent();
                in.putExtra("playlist", playlist);
                in.putExtra("position", playNow);
                finish();
                startActivity(in);
            }
        } else {
            if (causa != null) {
                playerError(causa);
            }
        }
        // Returning true keeps MediaPlayer from also calling onCompletion, which would advance
        // the playlist a second time.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);

        isPrepared = true;

        // The surface fills the screen width and keeps the video's aspect ratio. For example, a
        // 1280x720 video on a 1080-pixel-wide screen gets height (720/1280)*1080 = 607.5,
        // truncated to 607.
        int aWidth = mp.getVideoWidth();
        int aHeight = mp.getVideoHeight();
        ViewGroup.LayoutParams layoutParams = vidSurface.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = (int)((aHeight/(float)aWidth) * screenWidth);
        vidSurface.setLayoutParams(layoutParams);

        // The controller is bound only here, once duration and position can be queried, and it is
        // anchored to the mediaController layout.
        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaController);
        controller.setEnabled(true);

        mp.start();
        // show(0) keeps the controller visible with no timeout, and this is skipped once the
        // screen is finishing.
        if (!isFinishing()) {
            controller.show(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, the up button and onBackPressed all stop the player through finishPlaying before
        // finishing.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finishPlaying();
            MoviePlayer.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finishPlaying();
        MoviePlayer.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finishPlaying();
                MoviePlayer.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the message as a long toast, then stops playback and closes. Used for bad input in
     * onCreate and for player errors that end playback.
     */
    private void playerError(String message){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
        finishPlaying();
        finish();
    }

    private void setUI(Bitmap bitmap){
        // The blur uses radius 25, the largest ScriptIntrinsicBlur accepts. The one-second fade
        // from full to half opacity stays at half because fillAfter is set.
        Bitmap blurBitmap = blurImage(bitmap, 25f);
        backgroundImage.setImageBitmap(blurBitmap);
        AlphaAnimation alpha = new AlphaAnimation(1f, 0.5f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        // Palette generates asynchronously, and the muted swatch, or black if there is none,
        // colours the action bar. A copy with alpha scaled by 0.9 (255 becomes round(229.5) = 230)
        // colours the status and navigation bars on Lollipop and later, where those setters exist.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int defColor = ContextCompat.getColor(context, android.R.color.black);
                int color = palette.getMutedColor(defColor);

                float val = 0.9f;
                int a = Math.round(Color.alpha(color) * val);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int aColor =  Color.argb(a, r, g, b);

                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(aColor);
                    getWindow().setNavigationBarColor(aColor);
                }
            }
        });
    }

    private Bitmap getBitmapLogo(){
        return  BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    private Bitmap blurImage(Bitmap bitmap, float r){

        // The output goes into a new ARGB_8888 bitmap of the same size, and U8_4 matches its four
        // 8-bit channels.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(this);
        Allocation aIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation aOut = Allocation.createFromBitmap(rs, mutableBitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        blur.setInput(aIn);
        blur.setRadius(r);
        blur.forEach(aOut);

        // copyTo moves the blurred pixels from the allocation into the bitmap before the
        // RenderScript context is destroyed.
        aOut.copyTo(mutableBitmap);

        rs.destroy();

        return mutableBitmap;
    }

    /**
     * Hides the controller, stops and resets a prepared player that is still playing, then
     * releases the player in every case. A released MediaPlayer cannot be used again, so each
     * playlist move gets a fresh one by relaunching the activity.
     */
    private void finishPlaying(){

        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null && isPrepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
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
