/*
 * Runs MoviePlayer and MusicPlayer over Robolectric's ShadowMediaPlayer, where setUp gives every
 * source a length of 1000 ms and makes BAD fail 100 ms in. play() builds the intent for either one
 * url or a JSON playlist with a start position, then waits until the player is playing or
 * finishing. A player moves through its playlist by finishing and starting itself again with a new
 * position. next() therefore reads that restart intent, and -1 means the player closed without
 * restarting. tearDown clears the shadow's static media table, so registered sources don't carry
 * into the next test.
 */
package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import androidx.test.platform.app.InstrumentationRegistry;

import com.downloader.smule.R;
import com.downloader.smule.standin.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14 and 15: MoviePlayer and MusicPlayer on a single file and on a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String BAD = "https://media.smule.com/media/bad.mp4";

    @Before
    public void setUp() throws Exception {
        // the host's decoder: every file lasts a second; BAD fails with an I/O error after 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A separate MediaInfo is made for BAD so the scheduled error applies to that source
        // alone.
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        bad.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD), bad);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    static String url(int i) {
        // Only indexes 1 to 3 are used, and each url gets the default one-second info from the
        // provider.
        return "https://media.smule.com/media/a0" + i + ".mp4";
    }

    /** Starts a player as Download and ViewPerform do: kind "video" or "audio", one url or a playlist. */
    static AppCompatActivity play(String kind, int position, String... urls) throws Exception {
        Intent in = new Intent();
        // A single url goes in flat extras named by kind, e.g. "videoUrl", "videoTitle" and
        // "videoThumb" for kind "video".
        if (urls.length == 1) {
            in.putExtra(kind + "Url", urls[0]).putExtra(kind + "Title", "Song 0").putExtra(kind + "Thumb", "");
        } else {
            JSONArray list = new JSONArray();
            for (int i = 0; i < urls.length; i++)
                list.put(new JSONObject().put(kind + "Url", urls[i]).put(kind + "Title", "Song " + i).put(kind + "Thumb", ""));
            // Playlist titles are "Song i" by index, so the action bar title shows which index is
            // playing.
            in.putExtra("playlist", new JSONObject().put("list", list).toString()).putExtra("position", position);
        }
        Class<? extends AppCompatActivity> c = kind.equals("video") ? MoviePlayer.class : MusicPlayer.class;
        // visible() attaches the window, so the surface and the media controller have a view tree
        // to work in.
        AppCompatActivity a = Robolectric.buildActivity(c, in).setup().visible().get();
        if (a instanceof MoviePlayer) {
            SurfaceView v = a.findViewById(R.id.surfView);
            ((MoviePlayer) a).surfaceCreated(v.getHolder()); // the host's call once the surface exists
        }
        // The wait's result is ignored; a failing source ends in finishing rather than playing,
        // and callers assert what they need.
        Wait.until(() -> a.isFinishing() || ((MediaController.MediaPlayerControl) a).isPlaying(), 500);
        return a;
    }

    /** Taps the controller's next or previous button. */
    static void button(AppCompatActivity a, String name) {
        // The controller is read from the activity field named "controller" by reflection, so
        // renaming that field breaks this helper.
        MediaController c = ReflectionHelpers.getField(a, "controller");
        // The next and previous buttons carry framework ids, looked up by name in the system
        // "android" package.
        c.findViewById(Resources.getSystem().getIdentifier(name, "id", "android")).performClick();
    }

    /** The position the player restarted itself at, or -1 when it just closed. */
    static int next(AppCompatActivity a) {
        // 300 ms gives the finish and any restart time to be posted.
        Wait.idle(300);
        assertTrue(a.isFinishing());
        Intent in = shadowOf(a).getNextStartedActivity();
        // At most one start may be queued; a second restart intent fails the test.
        assertNull(shadowOf(a).getNextStartedActivity());
        return in == null ? -1 : in.getIntExtra("position", -1);
    }

    static void playerJob(String kind) throws Exception {
        AppCompatActivity one = play(kind, 0, url(1));
        assertTrue(((MediaController.MediaPlayerControl) one).isPlaying());
        assertEquals("Song 0", one.getSupportActionBar().getTitle());
        // 1100 ms runs past the 1000 ms length, so the single item completes; with no playlist the
        // player just closes, giving -1.
        Wait.idle(1100);
        assertEquals(-1, next(one));

        AppCompatActivity mid = play(kind, 1, url(1), url(2), url(3));
        assertEquals("Song 1", mid.getSupportActionBar().getTitle());
        Wait.idle(1100);
        // Completing position 1 of 3 restarts the player at position 2.
        assertEquals(2, next(mid));
        button(mid = play(kind, 1, url(1), url(2), url(3)), "next");
        // Next from position 1 gives 2, and previous from 1 gives 0.
        assertEquals(2, next(mid));
        button(mid = play(kind, 1, url(1), url(2), url(3)), "prev");
        assertEquals(0, next(mid));

        AppCompatActivity err = play(kind, 0, BAD);
        assertEquals(-1, next(err));
        // BAD's scheduled I/O error closes the single-file player and shows this toast.
        assertEquals("Media error: file or network error", ShadowToast.getTextOfLatestToast());

        // a player that the system destroys releases its media
        AppCompatActivity gone = play(kind, 0, url(1));
        MediaPlayer mp = ReflectionHelpers.getField(gone, "mediaPlayer");
        // Destroying through instrumentation stands for the system destroying the activity, with
        // no finish() call from the test.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gone);
        // The END state of the shadow means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    static void playlistBounds(String kind) throws Exception {
        AppCompatActivity a = play(kind, 0, url(1), url(2), url(3));
        // Previous on the first item closes rather than wrapping; next on the last item and
        // completing the last item both do the same.
        button(a, "prev");
        assertEquals(-1, next(a));
        button(a = play(kind, 2, url(1), url(2), url(3)), "next");
        assertEquals(-1, next(a));
        a = play(kind, 2, url(1), url(2), url(3));
        Wait.idle(1100);
        assertEquals(-1, next(a));
        // a failing item is skipped; the last one failing shows the error
        assertEquals(1, next(play(kind, 0, BAD, url(2), url(3))));
        // Reset so the toast checked below can only come from the run where the last item fails.
        ShadowToast.reset();
        assertEquals(-1, next(play(kind, 2, url(1), url(2), BAD)));
        assertEquals("Media error: file or network error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moviePlayer() throws Exception {
        playerJob("video");
        // back from the background, the new surface resumes the same source
        MoviePlayer a = (MoviePlayer) play("video", 0, url(1));
        SurfaceHolder h = ((SurfaceView) a.findViewById(R.id.surfView)).getHolder();
        // Losing the surface pauses playback, and a new surface on the same holder resumes it.
        a.surfaceDestroyed(h);
        assertFalse(a.isPlaying());
        a.surfaceCreated(h);
        assertTrue(a.isPlaying());
    }

    @Test
    public void musicPlayer() throws Exception {
        playerJob("audio");
    }

    @Test
    public void moviePlaylistBounds() throws Exception {
        playlistBounds("video");
    }

    @Test
    public void musicPlaylistBounds() throws Exception {
        playlistBounds("audio");
    }
}
