/*
 * Exercises the profile screen (PerformList), the follower and following lists, the join list and
 * an unknown account, against the server started by StandIn.start() in setUp. The tests work as
 * chains: alice() opens account 1001 and waits for its first 9 rows. Clicks are then checked
 * through next(), which waits for and removes the next started intent, and open() turns those
 * intents into new activities. The helpers are static and package-visible, and SearchTest reuses
 * them by static import. Glide is reset after each test.
 */
package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideReset;
import com.downloader.smule.R;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PerformListTest {
    @Before public void setUp() {
        StandIn.start();
        // Marks the tutorial as already done, the same state Tutorial leaves after Done, so no
        // screen here is sent to it.
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateFirstTutorial(false);
    }

    @After public void tearDown() { GlideReset.tearDown(); }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

    static Intent with(Class<?> c, String... kv) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        // kv holds key, value pairs in turn, so an odd count throws on the last key when kv[n + 1]
        // is read.
        for (int n = 0; n < kv.length; n += 2) i.putExtra(kv[n], kv[n + 1]);
        return i;
    }

    static RecyclerView list(Activity a, int rows) {
        RecyclerView r = a.findViewById(R.id.recyclerView);
        // Waits up to 10 s for at least rows items; "at least" lets a list that has already grown
        // further pass too.
        assertTrue(Wait.until(() -> r.getAdapter().getItemCount() >= rows, 10000));
        r.requestLayout(); // an ad row is added without a notify: lay out all rows
        Wait.idle(100);
        return r;
    }

    /**
     * Only positions with a bound view holder work; an unbound position gives null, and this line
     * then throws.
     */
    static View row(RecyclerView r, int pos, int id) { return r.findViewHolderForAdapterPosition(pos).itemView.findViewById(id); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static Intent next(Activity a) {
        // Starts can be posted later, so this polls for up to 3 s; peek leaves the intent in the
        // queue, and get then removes it.
        assertTrue(Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null, 3000));
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent click(Activity a, View v) {
        v.performClick();
        return next(a);
    }

    static void bottom(Activity a) {
        NestedScrollView s = a.findViewById(R.id.nestedScroll);
        // Scrolling by the content's full height reaches the end, which is what makes the screen
        // load its next page (9 rows grow to 19 below).
        s.scrollTo(0, s.getChildAt(0).getHeight());
    }

    /** The reload dialog showing, or null. */
    static AlertDialog alert() {
        Dialog d = null;
        // The last showing AlertDialog in shown order wins, so a newer dialog takes the place of
        // an older one that is still open.
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof AlertDialog && x.isShowing()) d = x;
        return (AlertDialog) d;
    }

    static PerformList alice() {
        PerformList a = open(PerformList.class, with(PerformList.class, "accountId", "1001"));
        list(a, 9);
        return a;
    }

    @Test public void performListShowsProfilePagesAndPlaysAll() throws Exception {
        PerformList a = alice();
        assertEquals("alice_sings", ((CollapsingToolbarLayout) a.findViewById(R.id.collapsingToolbarLayout)).getTitle());
        assertEquals("3 followers", text(a, R.id.userFollow));
        assertEquals("3 following", text(a, R.id.userFollowing));
        assertEquals("Singing every weekend.", text(a, R.id.userBlurb));
        RecyclerView r = list(a, 9);
        // The exact count proves the first page carries no extra rows beyond the 9 waited for.
        assertEquals(9, r.getAdapter().getItemCount());
        assertEquals("Morning Light", ((TextView) row(r, 0, R.id.name)).getText());
        a.findViewById(R.id.addusersbutton).performClick();
        // Adding the user stores account 1001, hides the add button and shows the toast checked
        // below.
        assertTrue(new UsersDB(a).isExists("1001"));
        assertEquals(View.GONE, a.findViewById(R.id.addusersbutton).getVisibility());
        assertEquals("alice_sings added to your users", ShadowToast.getTextOfLatestToast());
        Wait.idle(300);
        bottom(a);
        // Two pages give 19 rows, and row 10 is an ad row with its fbads view shown.
        list(a, 19);
        assertEquals(19, r.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(r, 10, R.id.fbads).getVisibility());
        a.findViewById(R.id.menuOption).performClick();
        // The options menu is a dialog that is kept alive; its views are used again after the
        // second menu click.
        Dialog menu = ShadowDialog.getLatestDialog();
        Intent v = click(a, menu.findViewById(R.id.contentVideo));
        assertEquals(MoviePlayer.class.getName(), v.getComponent().getClassName());
        // The "playlist" extra is JSON text whose "list" array holds one object per item.
        JSONArray vl = new JSONObject(v.getStringExtra("playlist")).getJSONArray("list");
        // Only 4 items go into the video playlist, while the audio list below gets 18: the 19 rows
        // less the ad row.
        assertEquals(4, vl.length());
        assertEquals("Morning Light", vl.getJSONObject(0).getString("videoTitle"));
        assertEquals("https://media.smule.com/media/a05.mp4", vl.getJSONObject(1).getString("videoUrl"));
        a.findViewById(R.id.menuOption).performClick();
        // The audio checkbox is ticked before the audio action is taken.
        menu.findViewById(R.id.checkbox_audio).performClick();
        Intent m = click(a, menu.findViewById(R.id.contentAudio));
        assertEquals(MusicPlayer.class.getName(), m.getComponent().getClassName());
        // Position 0 means the audio player starts at the first item of its list.
        assertEquals(0, m.getIntExtra("position", -1));
        JSONArray ml = new JSONObject(m.getStringExtra("playlist")).getJSONArray("list");
        assertEquals(18, ml.length());
    }

    @Test public void followListsAddsAndOpensUser() {
        PerformList p = alice();
        Intent i = click(p, p.findViewById(R.id.userFollow));
        // Tapping the follower count opens Follow with followType "follower".
        assertEquals("follower", i.getStringExtra("followType"));
        Follow a = open(Follow.class, i);
        RecyclerView r = list(a, 3);
        assertEquals(3, r.getAdapter().getItemCount());
        assertEquals("bob.duets", ((TextView) row(r, 0, R.id.name)).getText());
        // Adding from row 1 stores account 1003 and hides that row's add button.
        row(r, 1, R.id.adduser).performClick();
        assertTrue(new UsersDB(a).isExists("1003"));
        assertEquals(View.GONE, row(r, 1, R.id.adduser).getVisibility());
        // Tapping a row's body opens that user's profile, here account 1005.
        assertEquals("1005", click(a, row(r, 2, R.id.rippleview)).getStringExtra("accountId"));
        // A following list for an account with nobody in it shows the empty text instead of rows.
        Follow e = open(Follow.class, with(Follow.class, "accountId", "1004", "handle", "dave99", "followType", "following"));
        Wait.until(() -> e.findViewById(R.id.info).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Nobody here yet", text(e, R.id.textinfo));
    }

    @Test public void joinListShowsHeaderDuetsAndOpensThem() {
        PerformList p = alice();
        RecyclerView pr = list(p, 9);
        // Row 0 has no join button; row 2 has one, and it opens the JoinList.
        assertEquals(View.GONE, row(pr, 0, R.id.join).getVisibility());
        Intent i = click(p, row(pr, 2, R.id.join));
        JoinList a = open(JoinList.class, i);
        assertEquals("Paper Planes Home", ((CollapsingToolbarLayout) a.findViewById(R.id.collapsingToolbarLayout)).getTitle());
        assertEquals("Join me on this one!", text(a, R.id.messege));
        assertTrue(text(a, R.id.performinfo).contains("Joins: 3"));
        RecyclerView r = list(a, 3);
        assertEquals(3, r.getAdapter().getItemCount());
        assertEquals("dave99 + alice_sings", ((TextView) row(r, 0, R.id.name)).getText());
        // Each part of a row opens something different: the body gives a performanceKey, thumb the
        // owner's account and thumbJoiner the joiner's.
        assertEquals("d01", click(a, row(r, 0, R.id.rippleview)).getStringExtra("performanceKey"));
        assertEquals("1004", click(a, row(r, 0, R.id.thumb)).getStringExtra("accountId"));
        assertEquals("1001", click(a, row(r, 1, R.id.thumbJoiner)).getStringExtra("accountId"));
        Intent v = click(a, a.findViewById(R.id.viewperform));
        assertEquals(ViewPerform.class.getName(), v.getComponent().getClassName());
        assertEquals("a03", v.getStringExtra("performanceKey"));
        assertEquals("1001", click(a, a.findViewById(R.id.viewuser)).getStringExtra("accountId"));
        // putExtra changes i in place, so the same intent is reused for performance a01, which has
        // no joins.
        JoinList e = open(JoinList.class, i.putExtra("performanceKey", "a01"));
        // When there are no joins, a dialog shows along with the info text.
        assertTrue(Wait.until(() -> alert() != null, 5000));
        assertEquals("No joins for a01", text(e, R.id.textinfo));
    }

    @Test public void unknownProfileShowsErrorAndReloads() {
        PerformList a = open(PerformList.class, with(PerformList.class, "accountId", "999"));
        Wait.until(() -> a.findViewById(R.id.info).getVisibility() == View.VISIBLE, 5000);
        // For an unknown account the info text ends with the HTTP status.
        assertTrue(text(a, R.id.textinfo).endsWith("httpCode 404"));
        // The positive button reloads: the activity finishes and restarts itself with the same
        // accountId.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(a::isFinishing, 2000));
        assertEquals("999", next(a).getStringExtra("accountId"));
    }
}
