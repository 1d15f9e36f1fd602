/*
 * Drives the SongList screen under Robolectric. Each test opens the activity with a song key,
 * cover and name in its intent, waits for the ViewPager's two tabs to fill their RecyclerViews,
 * and checks row text, loading more rows on scroll, and the screens that row taps open. The static
 * helpers open, tab, rows and handle are shared by both tests and reach each tab through the
 * pager's FragmentPagerAdapter. The second test opens the screen with no stored session, then with
 * a refused one, then with the server unreachable, and checks the error text, the reload dialog
 * and that no dialog is left showing.
 */
package com.downloader.smule.activity;

import static com.downloader.smule.activity.ListsTest.assertOpens;
import static com.downloader.smule.activity.ListsTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideReset;
import com.downloader.smule.R;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartAuth;
import com.downloader.smule.utils.SmartPreferences;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: a song's performances in the tabs all/video, and its session error path. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    /**
     * Read to see when SmartAuth has stored a session token through get_oauth, and written to
     * plant a token by hand.
     */
    private SmartPreferences prefs;

    @Before
    public void setUp() {
        // Started before the preferences are touched or any screen is built, so every test opens
        // SongList with StandIn running.
        StandIn.start();
        prefs = new SmartPreferences(RuntimeEnvironment.getApplication());
        // The first-tutorial flag is set before any screen is built, so both tests start from the
        // same flag.
        prefs.updateFirstTutorial(false);
    }

    @After
    public void tearDown() {
        // Glide keeps process-wide state, and the cover image loads go through it, so it is reset
        // after each test.
        GlideReset.tearDown();
    }

    /**
     * Builds SongList with the three extras that the reload intent in sessionErrors carries back.
     * setup() runs create, start and resume, and visible() attaches the window so the lists can
     * lay out rows.
     */
    static SongList open(String key) {
        return Robolectric.buildActivity(SongList.class, new Intent().putExtra("key", key)
                .putExtra("coverUrl", "https://media.smule.com/pic/a03.png").putExtra("name", "Paper Planes Home")).setup().visible().get();
    }

    /**
     * Gets a tab's root view by asking the pager's adapter for the fragment at position i. The
     * cast means any other adapter type throws ClassCastException.
     */
    static View tab(SongList s, int i) {
        ViewPager vp = s.findViewById(R.id.viewPager);
        return ((android.support.v4.app.FragmentPagerAdapter) vp.getAdapter()).getItem(i).getView();
    }

    static RecyclerView rows(SongList s, int i) {
        return tab(s, i).findViewById(R.id.recyclerView);
    }

    /**
     * Waits up to one second for the holder at position i to be bound. If the wait runs out, the
     * second lookup returns null and the read throws NullPointerException, which fails the test.
     */
    static String handle(SongList s, int t, int i) {
        Wait.until(() -> rows(s, t).findViewHolderForAdapterPosition(i) != null, 1000);
        return ((TextView) rows(s, t).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h360dp") // a short screen: five rows fill it and can be scrolled
    public void tabsPageAndOpen() {
        // setDefault changes the zone for the whole JVM and nothing here resets it, so later tests
        // in the same JVM also run in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the rows show their times in the device zone
        new SmartAuth(RuntimeEnvironment.getApplication(), false); // as MainActivity's start does
        // SmartAuth stores its token in the background, so the test waits up to five seconds for
        // it. Opening the screen earlier would take the sessionToken-null path that sessionErrors
        // covers.
        assertTrue(Wait.until(() -> prefs.get_oauth() != null, 5000));
        SongList s = open("s3");
        // Both tabs load together: the first page of tab 0 holds five rows and tab 1 holds one.
        assertTrue(Wait.until(() -> rows(s, 0).getAdapter().getItemCount() == 5 && rows(s, 1).getAdapter().getItemCount() == 1, 5000));
        assertEquals("dave99", handle(s, 0, 0));
        // The info line joins the performance time, formatted day-month-year in the default zone,
        // with the performance type.
        assertEquals("23-06-2019 19:45:00 · Audio", ((TextView) rows(s, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info)).getText().toString());
        assertEquals("alice_sings", handle(s, 0, 3));
        assertEquals("carol_k", handle(s, 1, 0));

        // Tab 0's root is a NestedScrollView. Scrolling until its child's bottom meets the view's
        // bottom loads the next page, which takes the count from five to seven.
        NestedScrollView scroll = (NestedScrollView) tab(s, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        assertTrue(Wait.until(() -> rows(s, 0).getAdapter().getItemCount() == 7, 5000));
        // alice_sings is at both position 3 and position 6, so a handle alone does not identify a
        // performance.
        assertEquals("alice_sings", handle(s, 0, 6));

        // Tapping a row's rippleview opens ViewPerform for that row's key. The join button opens
        // JoinList instead and passes the row's JSON under jsondata, which here carries three
        // joins.
        assertOpens(tap(s, rows(s, 0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rippleview)), ViewPerform.class, "c01");
        Intent j = tap(s, rows(s, 0).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.join));
        assertOpens(j, JoinList.class, "a03");
        assertTrue(j.getStringExtra("jsondata").contains("\"childCount\":3"));
    }

    @Test
    public void sessionErrors() {
        // none yet: SmartAuth fetches one, the reload dialog restarts the screen as it was
        SongList s = open("s3");
        assertTrue(Wait.until(() -> prefs.get_oauth() != null, 5000));
        // The same missing-token text appears in the activity's textinfo and as the message of the
        // latest AlertDialog.
        assertEquals("Error: SongList sessionToken null", ((TextView) s.findViewById(R.id.textinfo)).getText().toString());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error: SongList sessionToken null", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts SongList again with the key, name and coverUrl it was opened
        // with; by then the token is stored.
        Intent again = tap(s, d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("s3", again.getStringExtra("key"));
        assertEquals("Paper Planes Home", again.getStringExtra("name"));
        assertEquals("https://media.smule.com/pic/a03.png", again.getStringExtra("coverUrl"));

        // one the app server did not hand out: its error, no rows
        prefs.update_oauth("not-handed-out");
        // The error lands in tab 0's own textinfo rather than the activity's, and that tab's list
        // stays empty.
        SongList u = open("s3");
        TextView info = tab(u, 0).findViewById(R.id.textinfo);
        assertTrue(Wait.until(() -> info.getText().length() > 0, 5000));
        assertEquals("Error: session expired, sign in again", info.getText().toString());
        assertEquals(0, rows(u, 0).getAdapter().getItemCount());

        // the app server out of reach: its error, and no progress left showing
        String port = System.getProperty("standin.port");
        // Nothing listens on port 1, so the screen's request cannot connect. The old port is put
        // back before the asserts run, so a failing assert cannot leave the property changed.
        System.setProperty("standin.port", "1");
        SongList o = open("s3");
        TextView none = tab(o, 0).findViewById(R.id.textinfo);
        boolean shown = Wait.until(() -> none.getText().length() > 0, 5000);
        System.setProperty("standin.port", port);
        assertTrue(shown);
        assertEquals("Error: getDataServer smartContent null", none.getText().toString());
        // Every dialog shown during the test, progress dialogs included, must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }
}
