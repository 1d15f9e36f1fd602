/*
 * Drives the main screen's toolbar menu and the tutorial screen under Robolectric. It checks which
 * activity each menu item starts, what the two search dialogs do with blank and real queries, and
 * how the tutorial behaves on the first start and on later ones. pick() is the shared step: it
 * lets the looper settle, fires one menu item, settles again and takes the next started intent off
 * the shadow queue, so each call consumes at most one queued start. prep(), launch() and start()
 * come from MainActivityTest by static import, and prep(true) is what makes launch open the
 * tutorial.
 */
package com.downloader.smule.activity;

import static com.downloader.smule.activity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.downloader.smule.R;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Picks a toolbar menu item as a person does; returns the screen it opened (or null). */
    static Intent pick(Menu a, int id) {
        // Settling first lets queued work from launch or an earlier pick finish, so its starts
        // can't be mistaken for this item's.
        Wait.idle(60);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Wait.idle(60);
        // getNextStartedActivity removes the intent it returns; an item that only opens a dialog
        // gives null here.
        return shadowOf(a).getNextStartedActivity();
    }

    static String name(Intent i) {
        // An intent without a component makes this throw, so callers pass only intents that an
        // item or click actually started.
        return i.getComponent().getClassName();
    }

    String search(Menu a, int id, String query) {
        // Clearing toasts means a null result below can only mean the query was accepted without
        // any toast.
        ShadowToast.reset();
        // A search item must open a dialog and start nothing by itself.
        assertNull(pick(a, id));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText(query);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.idle(60);
        // The dialog has to close whether the query was turned away or accepted.
        assertFalse(d.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menu() {
        prep(false);
        MainActivity a = launch();
        int[] ids = {R.id.menu_userlist, R.id.menu_addurl, R.id.menu_recentlist, R.id.menu_favorite, R.id.menu_historylist,
                R.id.menu_download, R.id.menu_setting, R.id.menu_tutorial};
        Class<?>[] to = {UserList.class, AddUrl.class, RecentList.class, Favorite.class, HistoryList.class, Download.class,
                Setting.class, Tutorial.class};
        // ids and to are parallel arrays: item n must open class n, so both arrays must always
        // change together.
        for (int n = 0; n < ids.length; n++) assertEquals(to[n].getName(), name(pick(a, ids[n])));

        // A query of only spaces counts as empty: it gets this toast and starts no activity.
        assertEquals("Please type something to search for", search(a, R.id.menu_searchsong, "  "));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An accepted query shows no toast and passes the text on as the "query" extra.
        assertNull(search(a, R.id.menu_searchsong, "river"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchSong.class.getName(), name(i));
        assertEquals("river", i.getStringExtra("query"));
        assertNull(search(a, R.id.menu_searchusers, "bob"));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchUsers.class.getName(), name(i));
        assertEquals("bob", i.getStringExtra("query"));

        // The exit item starts nothing; it only finishes the main activity.
        pick(a, R.id.menu_exit);
        assertTrue(a.isFinishing());
    }

    /** Job 2: the first start opens the tutorial; its pages, colours, blocked Back, and Done. */
    @Test
    public void firstRunTutorial() {
        prep(true);
        // With prep(true), launching the main screen immediately queues a start of Tutorial.
        Intent i = shadowOf(launch()).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), name(i));
        // The captured intent is replayed into a fresh Tutorial, as the system would do.
        Tutorial t = Robolectric.buildActivity(Tutorial.class, i).setup().get();
        ViewPager p = t.findViewById(R.id.tutorialPager);
        Button done = t.findViewById(R.id.done);
        // On the first run the skip button carries no text.
        assertEquals("", ((Button) t.findViewById(R.id.skip)).getText().toString());
        // One expected background colour per page; its length also fixes the page count checked on
        // the next line.
        int[] colour = {0xFF009688, 0xFF2196F3, 0xFFF44336, 0xFF9C27B0, 0xFF4CAF50};
        assertEquals(colour.length, p.getAdapter().getCount());
        for (int n = 0; n < colour.length; n++) {
            // Page 0 is checked before any click, and each later pass clicks the button once to
            // move forward one page.
            if (n > 0) done.performClick();
            assertEquals(n, p.getCurrentItem());
            assertEquals(colour[n], ((ColorDrawable) t.findViewById(R.id.relativelayoutTutorial).getBackground()).getColor());
            assertEquals(colour[n], t.getWindow().getStatusBarColor());
            // Only the last page, index 4, labels the button Done; every earlier page shows Next.
            assertEquals(n < 4 ? "Next" : "Done", done.getText().toString());
        }
        t.onBackPressed();
        // On the first run Back neither closes the tutorial nor starts anything; it only shows the
        // toast below.
        assertFalse(t.isFinishing());
        assertEquals("Please finish the tutorial first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(t).getNextStartedActivity());

        // A user is saved before Done, so the restarted main screen is checked with a user
        // present.
        new UsersDB(t).add("1002", "", "bob.duets");
        done.performClick();
        assertTrue(t.isFinishing());
        assertFalse(new SmartPreferences(t).getFirstTutorial());
        i = shadowOf(t).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), name(i));
        // Done restarts the main screen with ignoreUser set to true, and the first-run flag is
        // cleared.
        assertTrue(i.getBooleanExtra("ignoreUser", false));
        MainActivity m = start(i);
        // The longer settle gives the main screen time to queue any start before the queue is
        // checked empty.
        Wait.idle(200);
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    /** Later runs: Skip and Back close the tutorial. */
    @Test
    public void laterTutorial() {
        prep(false);
        // Pass 0 leaves by Skip and pass 1 by Back; after the first run both must finish the
        // tutorial.
        for (int n = 0; n < 2; n++) {
            Tutorial t = Robolectric.buildActivity(Tutorial.class).setup().get();
            if (n == 0) t.findViewById(R.id.skip).performClick();
            else t.onBackPressed();
            assertTrue(t.isFinishing());
        }
    }
}
