/*
 * Exercises ViewPerform, the screen for one performance. Each test opens it with a performanceKey
 * and waits until either its card or its info panel is visible. The first test follows an audio
 * performance through its text, history entry, favorite toggle, the four screens it links to and
 * the start of an audio download. The second covers a video performance and a key that leads to
 * the error panel and its reload dialog.
 */
package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.db.FavoriteDB;
import com.downloader.smule.db.HistoryDB;
import com.downloader.smule.dm.DownloadService;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPerformTest {
    Application app;

    @Before
    public void setUp() {
        // StandIn runs before the tutorial flag is set and before any screen is built.
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        new SmartPreferences(app).updateFirstTutorial(false);
    }

    ViewPerform open(String key) {
        // The wait's result is ignored, so a screen that shows neither the card nor the info panel
        // within five seconds is still returned, and the asserts that follow catch it.
        ViewPerform a = Robolectric.buildActivity(ViewPerform.class, new Intent(app, ViewPerform.class).putExtra("performanceKey", key)).setup().get();
        Wait.until(() -> a.findViewById(R.id.cardview).getVisibility() == View.VISIBLE || a.findViewById(R.id.info).getVisibility() == View.VISIBLE, 5000);
        return a;
    }

    /**
     * Returns the next activity the shadow recorded as started, or null if the click started none.
     * Each call consumes that intent, so later calls see only newer starts.
     */
    Intent click(ViewPerform a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void viewPerformance() {
        ViewPerform a = open("a03");
        String info = ((TextView) a.findViewById(R.id.performinfo)).getText().toString();
        // Only the start and end of the text are pinned, so lines between them can change without
        // breaking the test.
        assertTrue(info, info.startsWith("Paper Planes Home\nArtist: Northbound\nLoves: 24 · Listens: 673"));
        assertTrue(info, info.endsWith("Type: Audio · Joins: 3"));
        assertEquals("Join me on this one!", ((TextView) a.findViewById(R.id.messege)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.downloadVideo).getVisibility());
        // Opening the screen adds a history entry titled with the performance's name; get(0) is
        // that entry.
        assertEquals("Paper Planes Home", new HistoryDB(a).list().get(0).get("dataTitle"));

        // The button toggles: the first click stores a03 in FavoriteDB and relabels the button,
        // and the second click removes it.
        Button fav = a.findViewById(R.id.favorite);
        fav.performClick();
        assertTrue(new FavoriteDB(a).isExists("a03"));
        assertEquals("Remove from favorites", fav.getText().toString());
        fav.performClick();
        assertFalse(new FavoriteDB(a).isExists("a03"));

        Intent i = click(a, R.id.viewuser);
        assertEquals(PerformList.class.getName(), i.getComponent().getClassName());
        assertEquals("1001", i.getStringExtra("accountId"));
        i = click(a, R.id.viewjoin);
        assertEquals(JoinList.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("jsondata").contains("\"childCount\":3"));
        i = click(a, R.id.viewsong);
        assertEquals(SongList.class.getName(), i.getComponent().getClassName());
        assertEquals("s3", i.getStringExtra("key"));
        i = click(a, R.id.play);
        assertEquals(MusicPlayer.class.getName(), i.getComponent().getClassName());
        assertEquals("https://media.smule.com/media/a03.m4a", i.getStringExtra("audioUrl"));

        // The audio download starts DownloadService with DOWNLOAD_START and a fileid made of the
        // key plus "audio". It marks that row DOWNLOADING, opens DownloadProgress, and relabels
        // the button.
        a.findViewById(R.id.downloadAudio).performClick();
        i = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.DOWNLOAD_START, i.getAction());
        assertEquals("a03audio", i.getStringExtra("fileid"));
        assertEquals("DOWNLOADING", new DownloadDB(a).getState("a03audio"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgress);
        assertEquals("Audio download progress", ((Button) a.findViewById(R.id.downloadAudio)).getText().toString());
    }

    @Test
    public void videoAndErrors() {
        // A video performance shows the video download button, and play goes to MoviePlayer with
        // videoUrl instead of MusicPlayer with audioUrl.
        ViewPerform a = open("a05");
        assertEquals(View.VISIBLE, a.findViewById(R.id.downloadVideo).getVisibility());
        Intent i = click(a, R.id.play);
        assertEquals(MoviePlayer.class.getName(), i.getComponent().getClassName());
        assertEquals("https://media.smule.com/media/a05.mp4", i.getStringExtra("videoUrl"));

        // zz9 ends on the info panel and an AlertDialog. The dialog's positive button finishes the
        // screen and starts ViewPerform again for the same key.
        ViewPerform b = open("zz9");
        assertEquals(View.VISIBLE, b.findViewById(R.id.info).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(b::isFinishing, 1000));
        assertEquals("zz9", shadowOf(b).getNextStartedActivity().getStringExtra("performanceKey"));
    }
}
