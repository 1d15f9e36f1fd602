/*
 * Checks the song and user search screens, their paging and error handling, and a row-insertion
 * rule shared by seven list adapters. setUp starts the StandIn server and keeps its port.
 * down(true) points the "standin.port" system property at port 1 so requests fail, and tearDown
 * always restores the saved port, so a failing test can't leave later tests offline. The screen
 * tests reuse PerformListTest's open, list, row, click, bottom and alert helpers. The adapter test
 * feeds 23 items through insertItem and counts the insertions each adapter reports to a data
 * observer.
 */
package com.downloader.smule.activity;

import static com.downloader.smule.activity.PerformListTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideReset;
import com.downloader.smule.R;
import com.downloader.smule.adapter.*;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    String port;

    @Before public void setUp() {
        // start() returns the port it listens on, kept as text for System.setProperty.
        port = String.valueOf(StandIn.start());
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateFirstTutorial(false);
    }

    @After public void tearDown() {
        System.setProperty("standin.port", port);
        GlideReset.tearDown();
    }

    /** Sends every request of the stand-in route to a closed port: the site is unreachable. */
    void down(boolean d) { System.setProperty("standin.port", d ? "1" : port); }

    static <T extends Activity> T search(Class<T> c, String q) { return open(c, with(c, "query", q)); }

    static String notFound(Class<? extends Activity> c) {
        // "zzz" matches nothing, so the screen shows its info panel instead of rows.
        Activity a = search(c, "zzz");
        assertTrue(Wait.until(() -> a.findViewById(R.id.info).getVisibility() == View.VISIBLE, 5000));
        return text(a, R.id.textinfo);
    }

    static int count(RecyclerView r) { return r.getAdapter().getItemCount(); }

    @Test public void searchSongPagesAndOpensRecording() {
        SearchSong a = search(SearchSong.class, "mara");
        // The first page gives 11 rows here, and the second page adds just one, taking it to 12.
        RecyclerView r = list(a, 11);
        assertEquals(11, count(r));
        assertEquals("River Song", ((TextView) row(r, 0, R.id.name)).getText());
        bottom(a);
        list(a, 12);
        assertEquals(12, count(r));
        // Tapping row 9 opens the recording with key a20.
        assertEquals("a20", click(a, row(r, 9, R.id.rippleview)).getStringExtra("performanceKey"));
        assertEquals("Nothing found for zzz", notFound(SearchSong.class));
    }

    @Test public void searchUsersAddsAndOpensUser() {
        SearchUsers a = search(SearchUsers.class, "e");
        RecyclerView r = list(a, 4);
        assertEquals(4, count(r));
        // The infoadd view is shown once user results are listed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoadd).getVisibility());
        assertEquals("dave99", ((TextView) row(r, 2, R.id.name)).getText());
        // Adding row 2 stores account 1004 and hides that row's add button.
        row(r, 2, R.id.adduser).performClick();
        assertTrue(new UsersDB(a).isExists("1004"));
        assertEquals(View.GONE, row(r, 2, R.id.adduser).getVisibility());
        assertEquals("1005", click(a, row(r, 3, R.id.rippleview)).getStringExtra("accountId"));
        assertEquals("Nothing found for zzz", notFound(SearchUsers.class));
    }

    @Test public void pagingErrorsAndLastPage() {
        // The site is unreachable from the very first request, so the screen shows only the error.
        down(true);
        SearchSong e = search(SearchSong.class, "a");
        assertTrue(Wait.until(() -> e.findViewById(R.id.info).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Error: getDataSmule smuleContent null", text(e, R.id.textinfo));
        // The neutral button closes the error dialog without a reload.
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        down(false);
        SearchSong a = search(SearchSong.class, "a");
        RecyclerView r = list(a, 11);
        // A first page that loads without trouble shows no dialog.
        assertNull(alert());
        // A later page that fails while rows are already shown brings no dialog and no info panel,
        // and the 11 rows stay.
        down(true);
        bottom(a);
        Wait.idle(1000);
        down(false);
        assertNull(alert());
        assertEquals(11, count(r));
        assertEquals(View.GONE, a.findViewById(R.id.info).getVisibility());
        // Each pass scrolls to the top and back to the bottom so the end is reached again; counts
        // go 22, then 36, and a second 36 shows nothing more loads after the last page.
        for (int n : new int[]{22, 36, 36}) {
            a.findViewById(R.id.nestedScroll).scrollTo(0, 0);
            bottom(a);
            list(a, n);
            Wait.idle(500);
            assertEquals(n, count(r));
        }
        // In the full list, ad rows sit at indexes 10, 20 and 30.
        for (int n : new int[]{10, 20, 30}) assertEquals(View.VISIBLE, row(r, n, R.id.fbads).getVisibility());
        // In the ad row at index 30, the normal row content is hidden.
        assertEquals(View.GONE, row(r, 30, R.id.rippleview).getVisibility());
    }

    @Test public void listAdaptersAddAnAdRowAfterEveryTenthAndSkipRepeatedKeys() {
        // A plain Activity is enough as a context; the other constructor arguments are null
        // because insertItem is the only call made.
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        ArrayList<ArrayList<HashMap<String, String>>> ls = new ArrayList<>();
        // Each adapter gets its own list, so counts and positions don't mix.
        for (int i = 0; i < 7; i++) ls.add(new ArrayList<>());
        // seen() runs before check(), when the method reference is bound; it resets the shared
        // counter, so each check counts only its own adapter.
        check(ls.get(0), seen(new PerformListAdapter(a, ls.get(0), null, null, null))::insertItem);
        check(ls.get(1), seen(new FollowAdapter(a, ls.get(1), null, null, null, null))::insertItem);
        check(ls.get(2), seen(new JoinListAdapter(a, ls.get(2), null, null, null))::insertItem);
        check(ls.get(3), seen(new SearchSongAdapter(a, ls.get(3), null, null, null))::insertItem);
        check(ls.get(4), seen(new SearchUsersAdapter(a, ls.get(4), null, null, null, null))::insertItem);
        check(ls.get(5), seen(new RecentListAdapter(a, ls.get(5), null, null, null))::insertItem);
        check(ls.get(6), seen(new SongListAdapter(a, ls.get(6), null, null, null))::insertItem);
    }

    /**
     * Shared by seen and check, so adapters must be checked one at a time, as the test does.
     */
    static int inserted;

    /** Counts the rows that the adapter reports inserted. */
    static <A extends RecyclerView.Adapter<?>> A seen(A adapter) {
        inserted = 0;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only range insertions are counted, and every row must be reported, ad rows included.
            @Override public void onItemRangeInserted(int start, int count) { inserted += count; }
        });
        return adapter;
    }

    static void check(ArrayList<HashMap<String, String>> l, BiConsumer<HashMap<String, String>, String> insert) {
        // 21 keys: k0 to k19, with k3 repeated after k9.
        for (String k : "k0 k1 k2 k3 k4 k5 k6 k7 k8 k9 k3 k10 k11 k12 k13 k14 k15 k16 k17 k18 k19".split(" ")) {
            HashMap<String, String> m = new HashMap<>();
            m.put("key", k);
            insert.accept(m, k);
        }
        // A null key and an empty key follow; neither may add a row.
        insert.accept(new HashMap<>(), null);
        insert.accept(new HashMap<>(), "");
        // 23 calls give 22 rows: the 20 distinct keys plus 2 ad rows, with the repeated k3, the
        // null key and the empty key all skipped.
        assertEquals(22, l.size());
        // k0 to k9 fill indexes 0 to 9 and an ad row follows at 10; k10 to k18 fill 11 to 19, the
        // next ad row is at 20, and k19 lands at 21.
        assertEquals("adcontent", l.get(10).get("dataType"));
        assertEquals("k10", l.get(11).get("key"));
        assertEquals("adcontent", l.get(20).get("dataType"));
        assertEquals("k19", l.get(21).get("key"));
        assertEquals(l.size(), inserted);
    }
}
