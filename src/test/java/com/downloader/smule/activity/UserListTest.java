/*
 * Tests UserList in two parts: the saved-accounts list backed by UsersDB with its open and delete
 * actions, and the version check that runs as a screen comes up. The check's answer is steered
 * through the standin.versionCode and standin.forceupdate system properties, set before an
 * activity is built and cleared after each test. The helpers prep, update, text, start, launch and
 * menuOn come from the static import of MainActivityTest.
 */
package com.downloader.smule.activity;

import static com.downloader.smule.activity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    /**
     * Returned by prep(false), and used to open UsersDB on the same storage the screen reads.
     */
    Application app;

    @Before
    public void setUp() {
        app = prep(false);
    }

    @After
    public void tearDown() {
        // Cleared after every test so the version values do not reach other test classes running
        // in the same JVM.
        System.clearProperty("standin.versionCode");
        System.clearProperty("standin.forceupdate");
    }

    /**
     * Sets the version the server reports, and whether it is forced, before UserList is built,
     * because the check runs while the screen comes up. Both properties stay set until tearDown.
     */
    UserList open(String version, boolean force) {
        System.setProperty("standin.versionCode", version);
        System.setProperty("standin.forceupdate", "" + force);
        return Robolectric.buildActivity(UserList.class).setup().get();
    }

    @Test
    public void savedUsers() {
        // Both accounts are saved before the screen opens, so its first load lists them in
        // insertion order: alice_sings at 0 and bob.duets at 1.
        UsersDB db = new UsersDB(app);
        db.add("1001", "", "alice_sings");
        db.add("1002", "", "bob.duets");
        UserList a = open("1", false);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertTrue(Wait.until(() -> rv.getChildCount() == 2, 2000));
        View row = rv.getChildAt(1);
        assertEquals("bob.duets", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Account Id : 1002", ((TextView) row.findViewById(R.id.info)).getText().toString());
        // A row tap starts PerformList with that row's accountId. The wait gives the posted start
        // time to happen.
        row.findViewById(R.id.rippleview).performClick();
        assertTrue(Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null, 2000));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PerformList.class.getName(), i.getComponent().getClassName());
        assertEquals("1002", i.getStringExtra("accountId"));

        // Deleting row 0 removes 1001 from UsersDB at once. The list then redraws with bob.duets
        // as its only row.
        rv.getChildAt(0).findViewById(R.id.deleteuser).performClick();
        assertFalse(db.isExists("1001"));
        assertEquals(1, db.count());
        assertTrue(Wait.until(() -> rv.getChildCount() == 1, 2000));
        assertEquals("bob.duets", ((TextView) rv.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /** Job 23: a newer version shows UpdateApp; a forced one puts MainActivity in its forced-update state. */
    @Test
    public void updateCheck() {
        UserList a = open("2", false);
        // update(a) returns the dialog that is showing. Its update button starts a store intent
        // for the app's package, and its close button dismisses it.
        Dialog d = update(a);
        assertEquals("A new version is out: faster downloads.", text(d, R.id.updateMsg));
        d.findViewById(R.id.buttonUpdate).performClick();
        assertEquals("market://details?id=com.droid.singdownloader", shadowOf(a).getNextStartedActivity().getDataString());
        d.findViewById(R.id.buttonClose).performClick();
        assertTrue(Wait.until(() -> !d.isShowing(), 1000));

        // When the update is forced, UserList finishes and starts MainActivity with forceUpdate
        // true. Building that intent gives a screen with its content hidden, its info panel and
        // message shown, its menu off and the update dialog up again.
        UserList b = open("2", true);
        assertTrue(Wait.until(b::isFinishing, 3000));
        Intent i = shadowOf(b).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("forceUpdate", false));
        MainActivity m = start(i);
        assertEquals(View.GONE, m.findViewById(R.id.nestedScroll).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.info).getVisibility());
        assertEquals("This version is too old: please update the app", ((TextView) m.findViewById(R.id.textinfo)).getText().toString());
        assertFalse(menuOn(m));
        assertEquals("A new version is out: faster downloads.", text(update(m), R.id.updateMsg));
    }

    /** Only a higher versionCode counts (forced or not); MainActivity's own check restarts it forced. */
    @Test
    public void versionRule() {
        // A server version of 1 triggers nothing: both a forced UserList and a plain MainActivity
        // launch keep running and add no Update Info fragment. The 1500 ms idle gives their checks
        // time to finish.
        Menu[] s = {open("1", true), launch()};
        Wait.idle(1500);
        for (Menu a : s) {
            assertNull(a.getFragmentManager().findFragmentByTag("Update Info"));
            assertFalse(a.isFinishing());
        }
        // Raising the server version to 2 makes MainActivity's own check finish it and start
        // MainActivity again with forceUpdate and the update message. standin.forceupdate is still
        // true from the earlier open.
        System.setProperty("standin.versionCode", "2");
        MainActivity m = launch();
        assertTrue(Wait.until(m::isFinishing, 3000));
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("forceUpdate", false));
        assertEquals("A new version is out: faster downloads.", i.getStringExtra("updateMsg"));
    }
}
