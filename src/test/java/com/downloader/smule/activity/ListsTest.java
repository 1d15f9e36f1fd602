package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideReset;
import com.downloader.smule.R;
import com.downloader.smule.db.FavoriteDB;
import com.downloader.smule.db.HistoryDB;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** Jobs 16-18 (favorites, history, recent) and the rules of FavoriteDB, HistoryDB and UsersDB. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private Context ctx;

    @Before
    public void setUp() {
        StandIn.start();
        ctx = RuntimeEnvironment.getApplication();
        new SmartPreferences(ctx).updateFirstTutorial(false);
    }

    @After
    public void tearDown() {
        GlideReset.tearDown();
    }

    static <T extends Activity> T open(Class<T> c, Intent in) {
        return Robolectric.buildActivity(c, in).setup().visible().get();
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    static String name(Activity a, int i) {
        Wait.until(() -> list(a).findViewHolderForAdapterPosition(i) != null, 500);
        return ((TextView) list(a).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString();
    }

    /** Taps a view and returns the screen it opens. */
    static Intent tap(Activity a, View v) {
        v.performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null, 2000);
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent tapRow(Activity a, int i) {
        return tap(a, list(a).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rippleview));
    }

    static void assertOpens(Intent in, Class<?> c, String key) {
        assertEquals(c.getName(), in.getComponent().getClassName());
        assertEquals(key, in.getStringExtra("performanceKey"));
    }

    /** Opens ViewPerform for a key until it has loaded (its history entry is written then). */
    static void view(String key) {
        ViewPerform v = open(ViewPerform.class, new Intent().putExtra("performanceKey", key));
        assertTrue(Wait.until(() -> v.findViewById(R.id.cardview).getVisibility() == View.VISIBLE, 5000));
    }

    /** A history row as ViewPerform leaves it, at a given date. */
    static void hist(HistoryDB db, long date, String key, String title) {
        db.add(key, title, "", "", "", "01-01-2017", 0);
        db.getWritableDatabase().execSQL("UPDATE history SET date = ? WHERE performanceKey = ?", new Object[]{String.valueOf(date), key});
    }

    @Test
    public void favoritesNewestFirstOpenViewPerform() {
        FavoriteDB db = new FavoriteDB(ctx);
        db.add("a03", "Paper Planes Home", "Northbound", "", "", 1560918960L, 0);
        db.add("a01", "Morning Light", "The Lanterns", "", "", 1561493700L, 1);
        Favorite f = open(Favorite.class, new Intent());
        assertEquals(2, list(f).getAdapter().getItemCount());
        assertEquals("Morning Light", name(f, 0));
        assertEquals("Paper Planes Home", name(f, 1));
        assertOpens(tapRow(f, 1), ViewPerform.class, "a03");
    }

    @Test
    public void historyNewestFirstOpenViewPerform() {
        HistoryDB db = new HistoryDB(ctx);
        hist(db, 1500000000L, "a01", "Morning Light");
        hist(db, 1500000060L, "a03", "Paper Planes Home");
        HistoryList h = open(HistoryList.class, new Intent());
        assertEquals(2, list(h).getAdapter().getItemCount());
        assertEquals("Paper Planes Home", name(h, 0));
        assertEquals("Morning Light", name(h, 1));
        assertOpens(tapRow(h, 1), ViewPerform.class, "a01");
    }

    @Test
    public void recentListOpensViewPerformAndJoins() {
        RecentList r = open(RecentList.class, new Intent());
        assertTrue(Wait.until(() -> list(r).getAdapter().getItemCount() > 0, 5000));
        assertEquals("Morning Light", name(r, 0));
        assertEquals("Paper Planes Home", name(r, 2));
        assertEquals(View.GONE, list(r).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.join).getVisibility());
        assertOpens(tapRow(r, 0), ViewPerform.class, "a01");
        Intent j = tap(r, list(r).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.join));
        assertOpens(j, JoinList.class, "a03");
        assertEquals("Paper Planes Home", j.getStringExtra("title"));
        assertTrue(j.getStringExtra("jsondata").contains("\"childCount\":3"));
    }

    @Test
    public void historyRevisitMovesUpAndOldestDropsOver100() throws Exception {
        HistoryDB db = new HistoryDB(ctx);
        // 100 entries a day apart, the oldest first; a01 is the 50th
        for (int i = 0; i < 100; i++) hist(db, 1500000000L + i * 86400L, i == 49 ? "a01" : "old" + i, "t");
        view("a01");
        assertEquals(100, db.count());
        assertEquals("a01", db.list().get(0).get("performanceKey"));
        Thread.sleep(1000); // the date has whole seconds of the real clock
        view("a03");
        ArrayList<HashMap<String, String>> l = db.list();
        assertEquals(100, l.size());
        assertEquals("a03", l.get(0).get("performanceKey"));
        assertEquals("a01", l.get(1).get("performanceKey"));
        assertFalse(db.isExists("old0"));
        assertTrue(db.isExists("old1"));
    }

    @Test
    public void savedUserRefreshedByPerformList() {
        UsersDB db = new UsersDB(ctx);
        db.add("1002", "https://media.smule.com/pic/old.png", "bob_old");
        db.add("1001", "https://media.smule.com/pic/alice_sings.png", "alice_sings");
        PerformList p = open(PerformList.class, new Intent().putExtra("accountId", "1002"));
        assertTrue(Wait.until(() -> !"https://media.smule.com/pic/old.png".equals(db.getPicUrl("1002")), 5000));
        ArrayList<HashMap<String, String>> l = db.list();
        assertEquals(2, l.size());
        assertEquals("1002", l.get(0).get("accountId"));
        assertEquals("bob.duets", l.get(0).get("handle"));
        assertEquals("https://media.smule.com/pic/bob.duets.png", l.get(0).get("picUrl"));
        assertEquals(View.GONE, p.findViewById(R.id.addusersbutton).getVisibility());
    }
}
